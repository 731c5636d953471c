package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto EtapaFap.
 */
public class EtapaFapPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número da FAP.
	 */
	public int nuFap;

	/**
	 * Campo que identifica o número da etapa.
	 */
	public int numEtapa;

	/**
	 * Construtor vazio.
	 */
	public EtapaFapPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public EtapaFapPK(int nuFap, int numEtapa) {
		this.nuFap = nuFap;
		this.numEtapa = numEtapa;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static EtapaFapPK getInstance(int nuFap, int numEtapa) {
		return new EtapaFapPK(nuFap, numEtapa);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof EtapaFapPK) {
			EtapaFapPK other = (EtapaFapPK) obj;
			return nuFap == other.nuFap
					&& numEtapa == other.numEtapa;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + nuFap;
		h = 31 * h + numEtapa;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("nufap=").append(nuFap).append(", numetapa=").append(numEtapa).append("]").toString();
	}
}
