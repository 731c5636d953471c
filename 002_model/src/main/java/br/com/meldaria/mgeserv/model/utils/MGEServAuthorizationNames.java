/*
 * Declares one string constant, a dotted resource identifier.
 */
package br.com.meldaria.mgeserv.model.utils;

public interface MGEServAuthorizationNames {
	public static final String RESOURCEID_NOVO_PROJETO = "br.com.meldaria.os.cad.novoProjeto";
}
