package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Local.
 */
public class LocalPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do local.
	 */
	public int codLocal;

	/**
	 * Construtor vazio.
	 */
	public LocalPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public LocalPK(int codLocal) {
		this.codLocal = codLocal;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static LocalPK getInstance(int codLocal) {
		return new LocalPK(codLocal);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof LocalPK) {
			LocalPK other = (LocalPK) obj;
			return codLocal == other.codLocal;
		}
		return false;
	}

	public int hashCode() {
		return codLocal;
	}

	public String toString() {
		return new StringBuffer("[").append("codlocal=").append(codLocal).append("]").toString();
	}
}
