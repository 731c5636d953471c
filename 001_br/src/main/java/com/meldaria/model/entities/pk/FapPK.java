package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Fap.
 */
public class FapPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número da FAP.
	 */
	public int nuFap;

	/**
	 * Construtor vazio.
	 */
	public FapPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public FapPK(int nuFap) {
		this.nuFap = nuFap;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static FapPK getInstance(int nuFap) {
		return new FapPK(nuFap);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FapPK) {
			FapPK other = (FapPK) obj;
			return nuFap == other.nuFap;
		}
		return false;
	}

	public int hashCode() {
		return nuFap;
	}

	public String toString() {
		return new StringBuffer("[").append("nufap=").append(nuFap).append("]").toString();
	}
}
