package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Cidade.
 */
public class CidadePK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código da cidade.
	 */
	public int codCid;

	/**
	 * Construtor vazio.
	 */
	public CidadePK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public CidadePK(int codCid) {
		this.codCid = codCid;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static CidadePK getInstance(int codCid) {
		return new CidadePK(codCid);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CidadePK) {
			CidadePK other = (CidadePK) obj;
			return codCid == other.codCid;
		}
		return false;
	}

	public int hashCode() {
		return codCid;
	}

	public String toString() {
		return new StringBuffer("[").append("codcid=").append(codCid).append("]").toString();
	}
}
