package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto GrupoUsuario.
 */
public class GrupoUsuarioPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do grupo.
	 */
	public int codGrupo;

	/**
	 * Construtor vazio.
	 */
	public GrupoUsuarioPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public GrupoUsuarioPK(int codGrupo) {
		this.codGrupo = codGrupo;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static GrupoUsuarioPK getInstance(int codGrupo) {
		return new GrupoUsuarioPK(codGrupo);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof GrupoUsuarioPK) {
			GrupoUsuarioPK other = (GrupoUsuarioPK) obj;
			return codGrupo == other.codGrupo;
		}
		return false;
	}

	public int hashCode() {
		return codGrupo;
	}

	public String toString() {
		return new StringBuffer("[").append("codgrupo=").append(codGrupo).append("]").toString();
	}
}
