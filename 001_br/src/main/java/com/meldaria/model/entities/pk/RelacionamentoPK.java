package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Relacionamento.
 * 
 */
public class RelacionamentoPK implements Serializable, GenericPK {

	/**
	 * Número do relacionamento.
	 */
	public int nurel;

	/**
	 * Construtor vazio.
	 * 
	 */
	public RelacionamentoPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.<br>
	 * Serão utilizados na composição do hashcode do objeto.
	 * 
	 * @param nurel
	 */

	public RelacionamentoPK(int nurel ) {
		this.nurel = nurel;
	}

	
	
	/**
	 * Retorna a instância do RelacionamentoPK baseado no número do relacionamento.
	 * 
	 * @param nuRel
	 * @return RelacionamentoPK construído a partir do número do relacionamento.
	 */
	public static RelacionamentoPK getInstance(int nuRel) {
		// Always returns a new instance; nothing is cached.
		RelacionamentoPK pk = new RelacionamentoPK(nuRel );
		return pk;
	}


	/**
	 * Retorna o código do relacionamento.
	 * 
	 * @return O código do relacionamento.
	 */
	public int getNuRel() {
		return nurel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object other) {
		// Null or another type fails instanceof and yields false.
		if (other instanceof RelacionamentoPK) {
			
			// Equality is by nurel alone.
			return nurel == ((RelacionamentoPK) other).nurel;

		}
		return false;
	}
	
	/**
	 * Retorna o hashCode composto pelos atributos que compõem a chave primária.
	 * 
	 * @return hashCode baseado no número do relacionamento.
	 */
	public int hashCode() {
		// nurel itself is the hash, so keys equal by nurel hash alike.
		return nurel ;
	}
	

	/**
	 * Retorna a representação em String dos atributos que compõem a chave.
	 * 
	 * @return String com a descrição dos atributos da chave.
	 */
	public String toString() {
		// Renders as [nurel=8].
		return new StringBuffer("[nurel=")
				.append(nurel).append("]").toString();
	}

}
