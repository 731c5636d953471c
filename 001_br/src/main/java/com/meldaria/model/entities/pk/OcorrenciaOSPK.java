package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto OcorrenciaOS.
 */
public class OcorrenciaOSPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código da ocorrência.
	 */
	public int codOcoros;

	/**
	 * Construtor vazio.
	 */
	public OcorrenciaOSPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public OcorrenciaOSPK(int codOcoros) {
		this.codOcoros = codOcoros;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static OcorrenciaOSPK getInstance(int codOcoros) {
		return new OcorrenciaOSPK(codOcoros);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof OcorrenciaOSPK) {
			OcorrenciaOSPK other = (OcorrenciaOSPK) obj;
			return codOcoros == other.codOcoros;
		}
		return false;
	}

	public int hashCode() {
		return codOcoros;
	}

	public String toString() {
		return new StringBuffer("[").append("codocoros=").append(codOcoros).append("]").toString();
	}
}
