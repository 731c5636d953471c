package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Configuracao.
 */
public class ConfiguracaoPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o nome do formulário.
	 */
	public String form;

	/**
	 * Campo que identifica o código do usuário.
	 */
	public int codUsu;

	/**
	 * Construtor vazio.
	 */
	public ConfiguracaoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public ConfiguracaoPK(String form, int codUsu) {
		this.form = form;
		this.codUsu = codUsu;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static ConfiguracaoPK getInstance(String form, int codUsu) {
		return new ConfiguracaoPK(form, codUsu);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ConfiguracaoPK) {
			ConfiguracaoPK other = (ConfiguracaoPK) obj;
			return (form == null ? other.form == null : form.equals(other.form))
					&& codUsu == other.codUsu;
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + (form == null ? 0 : form.hashCode());
		h = 31 * h + codUsu;
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("form=").append(form).append(", codusu=").append(codUsu).append("]").toString();
	}
}
