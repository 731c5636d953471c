// Stand-in for the ERP platform's pre-sale negotiation rules (none registered here).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

/**
 * Rules restricting which pre-sale negotiations a user sees. No such rules are registered in this
 * installation, so finders are left as they are.
 */
public class NegociacaoPreVendaUtils {

	/** Adds the user's negotiation rules to the finder: there are none. */
	public static void buildRegrasFinderNegociacao(FinderWrapper finder) {
	}
}
