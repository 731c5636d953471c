// Stand-in for the ERP maker's licence generator (always refuses: licences are not generated here).
package com.meldaria.model.util;

import java.math.BigDecimal;

/**
 * Licence file generator. The stand-in platform holds no licence keys, so it generates nothing.
 */
public class LicencaMeldariaUtil {

	/**
	 * Refuses: no licence can be generated.
	 */
	public static String getLicenca(BigDecimal codParc, BigDecimal codUsu) throws Exception {
		throw new UnsupportedOperationException("Geração de licença não disponível neste ambiente (parceiro " + codParc
				+ ", usuário " + codUsu + ").");
	}
}
