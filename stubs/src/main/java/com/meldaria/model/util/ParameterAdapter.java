// Stand-in for the legacy access to the ERP platform's parameters (typed values of the parameter table).
package com.meldaria.model.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Reads system parameters for the legacy model classes.
 */
public class ParameterAdapter {

	/**
	 * The typed value of the parameter (BigDecimal, String, Boolean, Timestamp... as the
	 * parameter is defined).
	 */
	public static Object getParameter(String chave) throws Exception {
		return MGECoreParameter.getParameter(chave);
	}
}
