// Stand-in for the ERP platform's licence check (always refuses: no licence server here).
package br.com.meldaria.modelcore.util;

/**
 * Checks with the licence server that a product may be used. This installation has no licence
 * server, so every check is refused.
 */
public class SASUtil {

	/**
	 * @throws Exception always: no licence can be confirmed.
	 */
	public static void checarLicencaDeUso(String codigoProduto, Object contexto) throws Exception {
		throw new Exception("Licença de uso do produto " + codigoProduto + " não pode ser confirmada: esta instalação não possui servidor de licenças.");
	}
}
