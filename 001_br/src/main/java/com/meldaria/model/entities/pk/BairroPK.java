package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Bairro.
 */
public class BairroPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do bairro.
	 */
	public int codBai;

	/**
	 * Construtor vazio.
	 */
	public BairroPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public BairroPK(int codBai) {
		this.codBai = codBai;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static BairroPK getInstance(int codBai) {
		return new BairroPK(codBai);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof BairroPK) {
			BairroPK other = (BairroPK) obj;
			return codBai == other.codBai;
		}
		return false;
	}

	public int hashCode() {
		return codBai;
	}

	public String toString() {
		return new StringBuffer("[").append("codbai=").append(codBai).append("]").toString();
	}
}
