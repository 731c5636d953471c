package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária do objeto Log.
 */
public class LogPK implements Serializable, GenericPK {

	/**
	 * Campo que identifica o código do usuário.
	 */
	public int codUsu;

	/**
	 * Campo que identifica o data e hora do evento.
	 */
	public java.sql.Timestamp dhEvento;

	/**
	 * Construtor vazio.
	 */
	public LogPK() {
	}

	/**
	 * Construtor que recebe os atributos da chave primária.
	 */
	public LogPK(int codUsu, java.sql.Timestamp dhEvento) {
		this.codUsu = codUsu;
		this.dhEvento = dhEvento;
	}

	/**
	 * Retorna uma nova instância da chave baseada nos atributos que a compõem.
	 */
	public static LogPK getInstance(int codUsu, java.sql.Timestamp dhEvento) {
		return new LogPK(codUsu, dhEvento);
	}

	/**
	 * Two keys are equal when every key attribute is equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof LogPK) {
			LogPK other = (LogPK) obj;
			return codUsu == other.codUsu
					&& (dhEvento == null ? other.dhEvento == null : dhEvento.equals(other.dhEvento));
		}
		return false;
	}

	public int hashCode() {
		int h = 17;
		h = 31 * h + codUsu;
		h = 31 * h + (dhEvento == null ? 0 : dhEvento.hashCode());
		return h;
	}

	public String toString() {
		return new StringBuffer("[").append("codusu=").append(codUsu).append(", dhevento=").append(dhEvento).append("]").toString();
	}
}
