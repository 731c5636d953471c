package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Anexo.
 */
public class AnexoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do anexo.
	 */
	public int codAta;

	/**
	 * Campo que identifica o tipo do anexo.
	 */
	public String tipo;

	/**
	 * Campo que identifica o descrição do anexo.
	 */
	public String descricao;

	/**
	 * Construtor vazio.
	 */
	public AnexoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public AnexoPK(int codAta, String tipo, String descricao) {
		this.codAta = codAta;
		this.tipo = tipo;
		this.descricao = descricao;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static AnexoPK getInstance(int codAta, String tipo, String descricao) {
		return new AnexoPK(codAta, tipo, descricao);
	}

	/**
	 * Retorna o código do anexo.
	 */
	public int getCodAta() {
		return codAta;
	}

	/**
	 * Retorna o tipo do anexo.
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * Retorna o descrição do anexo.
	 */
	public String getDescricao() {
		return descricao;
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AnexoPK) {
			AnexoPK other = (AnexoPK) obj;
			return codAta == other.codAta
					&& (tipo == null ? other.tipo == null : tipo.equals(other.tipo))
					&& (descricao == null ? other.descricao == null : descricao.equals(other.descricao));
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + codAta;
		h = 31 * h + (tipo == null ? 0 : tipo.hashCode());
		h = 31 * h + (descricao == null ? 0 : descricao.hashCode());
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("codata=").append(codAta).append(", tipo=").append(tipo).append(", descricao=").append(descricao).append("]").toString();
	}
}
