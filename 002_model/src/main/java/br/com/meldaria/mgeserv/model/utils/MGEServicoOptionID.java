/*
 * Declares two numeric-string option identifiers: one for project, one for project template.
 */
package br.com.meldaria.mgeserv.model.utils;

public interface MGEServicoOptionID {
	/**
	 * Projeto</BR>
	 */
	public static final String PROJETO = "589014";
	/** Modelo de Projeto */
	public static final String MODELO_PROJETO = "589024";
}
