package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Endereco.
 */
public class EnderecoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do endereço.
	 */
	public int codEnd;

	/**
	 * Construtor vazio.
	 */
	public EnderecoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public EnderecoPK(int codEnd) {
		this.codEnd = codEnd;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static EnderecoPK getInstance(int codEnd) {
		return new EnderecoPK(codEnd);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof EnderecoPK) {
			EnderecoPK other = (EnderecoPK) obj;
			return codEnd == other.codEnd;
		}
		return false;
	}

	public int hashCode() {
		return codEnd;
	}

	public String toString() {
		return new StringBuffer("[").append("codend=").append(codEnd).append("]").toString();
	}
}
