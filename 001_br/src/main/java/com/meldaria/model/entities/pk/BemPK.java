package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Bem.
 */
public class BemPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do bem.
	 */
	public String codBem;

	/**
	 * Campo que identifica o código do produto.
	 */
	public int codProd;

	/**
	 * Construtor vazio.
	 */
	public BemPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public BemPK(String codBem, int codProd) {
		this.codBem = codBem;
		this.codProd = codProd;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static BemPK getInstance(String codBem, int codProd) {
		return new BemPK(codBem, codProd);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof BemPK) {
			BemPK other = (BemPK) obj;
			return (codBem == null ? other.codBem == null : codBem.equals(other.codBem))
					&& codProd == other.codProd;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + (codBem == null ? 0 : codBem.hashCode());
		h = 31 * h + codProd;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("codbem=").append(codBem).append(", codprod=").append(codProd).append("]").toString();
	}
}
