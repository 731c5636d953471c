package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Historico.
 */
public class HistoricoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do histórico.
	 */
	public int codHist;

	/**
	 * Construtor vazio.
	 */
	public HistoricoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public HistoricoPK(int codHist) {
		this.codHist = codHist;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static HistoricoPK getInstance(int codHist) {
		return new HistoricoPK(codHist);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof HistoricoPK) {
			HistoricoPK other = (HistoricoPK) obj;
			return codHist == other.codHist;
		}
		return false;
	}

	public int hashCode() {
		return codHist;
	}

	public String toString() {
		return new StringBuffer("[").append("codhist=").append(codHist).append("]").toString();
	}
}
