package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Usuário.
 * 
 */
public class UsuarioPK implements Serializable, GenericPK {

	/**
	 * Código do usuário, identificador.
	 */
	public int codusu;

	/**
	 * Construtor vazio.
	 * 
	 */
	public UsuarioPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.<br>
	 * Serão utilizados na composição do hashcode do objeto.
	 * 
	 * @param usuario
	 */

	public UsuarioPK(int usuario) {
		this.codusu = usuario;
	}

	/**
	 * Retorna o código do usuário.
	 * 
	 * @return O código do usuário.
	 */
	public int getCodusu() {
		return codusu;
	}

	/**
	 * Retorna a instância do UsuarioPK baseado no código do usuário.
	 * 
	 * @param codusu
	 * @return UsuarioPK UsuarioPK construído a partir do código do usuário.
	 */
	public static UsuarioPK getInstance(int codusu) {
		// Always returns a new instance; nothing is cached.
		UsuarioPK pk = new UsuarioPK(codusu);
		return pk;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object other) {
		// Null or another type fails instanceof and yields false.
		if (other instanceof UsuarioPK) {
			// Equality is by codusu alone.
			return codusu == ((UsuarioPK) other).codusu;

		}
		return false;
	}

	/**
	 * Retorna o hashCode composto pelos atributos que compõem a chave primária.
	 * 
	 * @return hashCode baseado no código do usuário.
	 */
	public int hashCode() {
		// codusu itself is the hash, which is consistent with equals.
		return codusu;
	}

	/**
	 * Retorna a representação em String dos atributos que compõem a chave.
	 * 
	 * @return String com a descrição dos atributos da chave.
	 */
	public String toString() {
		// Renders as [codusu=5].
		return new StringBuffer("[codusu=")
				.append(codusu).append("]").toString();
	}

}
