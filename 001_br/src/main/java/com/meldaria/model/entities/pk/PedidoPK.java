package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa o objeto chave da entidade Pedido.
 * 
 */
public class PedidoPK implements Serializable, GenericPK {
	/**
	 * Campo de chave primária. Identifica o número único da nota.
	 */
	public int nuNota;

	/**
	 * Construtor vazio.
	 */
	public PedidoPK() {
	}

	/**
	 * Construtor que recebe o número único da nota.
	 * 
	 * @param nuNota
	 *            Inteiro com o nunota.
	 */
	public PedidoPK(int nuNota) {
		this.nuNota = nuNota;
	}

	/**
	 * Retorna uma nova instância de PedidoPK baseada no número único da
	 * <b>nuNota</b>.
	 * 
	 * @param nuNota
	 *            Inteiro com o número único da nota.
	 * @return Nova instância de PedidoPK.
	 */
	public static PedidoPK getInstance(int nuNota) {
		PedidoPK pk = new PedidoPK(nuNota);
		return pk;
	}

	/**
	 * Retorna o número único da nota.
	 * 
	 * @return Inteiro com o nunota.
	 */
	public int getNuNota() {
		return nuNota;
	}

	/**
	 * Two keys are equal when nuNota matches, since the key has no other field.
	 */
	public boolean equals(Object other) {
		if (other instanceof PedidoPK) {
			return nuNota == ((PedidoPK) other).nuNota;
		}
		return false;
	}

	public int hashCode() {
		// nuNota itself is the hash, so equal keys hash alike.
		return nuNota;
	}

	public String toString() {
		// Renders as [nunota=123].
		return new StringBuffer("[nunota=").append(nuNota).append("]")
				.toString();
	}
}
