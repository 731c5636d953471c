package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Contrato.
 */
public class ContratoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número do contrato.
	 */
	public int numContrato;

	/**
	 * Construtor vazio.
	 */
	public ContratoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public ContratoPK(int numContrato) {
		this.numContrato = numContrato;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static ContratoPK getInstance(int numContrato) {
		return new ContratoPK(numContrato);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ContratoPK) {
			ContratoPK other = (ContratoPK) obj;
			return numContrato == other.numContrato;
		}
		return false;
	}

	public int hashCode() {
		return numContrato;
	}

	public String toString() {
		return new StringBuffer("[").append("numcontrato=").append(numContrato).append("]").toString();
	}
}
