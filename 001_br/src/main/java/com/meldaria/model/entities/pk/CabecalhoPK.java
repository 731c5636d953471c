package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Cabecalho (Ordem de Serviço).
 */
public class CabecalhoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o número da ordem de serviço.
	 */
	public int numos;

	/**
	 * Construtor vazio.
	 */
	public CabecalhoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public CabecalhoPK(int numos) {
		this.numos = numos;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static CabecalhoPK getInstance(int numos) {
		return new CabecalhoPK(numos);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CabecalhoPK) {
			CabecalhoPK other = (CabecalhoPK) obj;
			return numos == other.numos;
		}
		return false;
	}

	public int hashCode() {
		return numos;
	}

	public String toString() {
		return new StringBuffer("[").append("numos=").append(numos).append("]").toString();
	}
}
