package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Empresa.
 */
public class EmpresaPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código da empresa.
	 */
	public int codEmp;

	/**
	 * Construtor vazio.
	 */
	public EmpresaPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public EmpresaPK(int codEmp) {
		this.codEmp = codEmp;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static EmpresaPK getInstance(int codEmp) {
		return new EmpresaPK(codEmp);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof EmpresaPK) {
			EmpresaPK other = (EmpresaPK) obj;
			return codEmp == other.codEmp;
		}
		return false;
	}

	public int hashCode() {
		return codEmp;
	}

	public String toString() {
		return new StringBuffer("[").append("codemp=").append(codEmp).append("]").toString();
	}
}
