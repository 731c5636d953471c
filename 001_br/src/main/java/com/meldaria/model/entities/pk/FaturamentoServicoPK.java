package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto FaturamentoServico.
 */
public class FaturamentoServicoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número da ordem de serviço.
	 */
	public int numos;

	/**
	 * Campo que identifica o número do item.
	 */
	public int numItem;

	/**
	 * Construtor vazio.
	 */
	public FaturamentoServicoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public FaturamentoServicoPK(int numos, int numItem) {
		this.numos = numos;
		this.numItem = numItem;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static FaturamentoServicoPK getInstance(int numos, int numItem) {
		return new FaturamentoServicoPK(numos, numItem);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FaturamentoServicoPK) {
			FaturamentoServicoPK other = (FaturamentoServicoPK) obj;
			return numos == other.numos
					&& numItem == other.numItem;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + numos;
		h = 31 * h + numItem;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("numos=").append(numos).append(", numitem=").append(numItem).append("]").toString();
	}
}
