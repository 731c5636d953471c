package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Item (Ordem de Serviço).
 */
public class ItemPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número da ordem de serviço.
	 */
	public int numos;

	/**
	 * Campo que identifica o número do item.
	 */
	public int numitem;

	/**
	 * Construtor vazio.
	 */
	public ItemPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public ItemPK(int numos, int numitem) {
		this.numos = numos;
		this.numitem = numitem;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static ItemPK getInstance(int numos, int numitem) {
		return new ItemPK(numos, numitem);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ItemPK) {
			ItemPK other = (ItemPK) obj;
			return numos == other.numos
					&& numitem == other.numitem;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + numos;
		h = 31 * h + numitem;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("numos=").append(numos).append(", numitem=").append(numitem).append("]").toString();
	}
}
