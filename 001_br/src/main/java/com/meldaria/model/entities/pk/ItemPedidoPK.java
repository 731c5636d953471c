package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto ItemPedido.
 */
public class ItemPedidoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número único da nota.
	 */
	public int nuNota;

	/**
	 * Campo que identifica o sequência do item.
	 */
	public int sequencia;

	/**
	 * Construtor vazio.
	 */
	public ItemPedidoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public ItemPedidoPK(int nuNota, int sequencia) {
		this.nuNota = nuNota;
		this.sequencia = sequencia;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static ItemPedidoPK getInstance(int nuNota, int sequencia) {
		return new ItemPedidoPK(nuNota, sequencia);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ItemPedidoPK) {
			ItemPedidoPK other = (ItemPedidoPK) obj;
			return nuNota == other.nuNota
					&& sequencia == other.sequencia;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + nuNota;
		h = 31 * h + sequencia;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("nunota=").append(nuNota).append(", sequencia=").append(sequencia).append("]").toString();
	}
}
