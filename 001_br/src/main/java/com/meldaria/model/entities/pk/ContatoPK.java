package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Contato.
 */
public class ContatoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do parceiro.
	 */
	public int codParc;

	/**
	 * Campo que identifica o código do contato.
	 */
	public int codContato;

	/**
	 * Construtor vazio.
	 */
	public ContatoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public ContatoPK(int codParc, int codContato) {
		this.codParc = codParc;
		this.codContato = codContato;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static ContatoPK getInstance(int codParc, int codContato) {
		return new ContatoPK(codParc, codContato);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ContatoPK) {
			ContatoPK other = (ContatoPK) obj;
			return codParc == other.codParc
					&& codContato == other.codContato;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + codParc;
		h = 31 * h + codContato;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("codparc=").append(codParc).append(", codcontato=").append(codContato).append("]").toString();
	}
}
