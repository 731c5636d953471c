// Stand-in for the ERP platform's per-user restrictions of operation types (none configured here).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Checks the exceptions a user has to the restrictions of an operation type. No operation type
 * restrictions are configured in this installation, so no note is refused.
 */
public class RestricaoTopUtil {

	/**
	 * @throws Exception when the note's operation type carries a restriction the user is not exempt
	 *         from (never here: no restrictions are configured).
	 */
	public static void validarRestricaoExcecao(DynamicVO cabVO, BigDecimal codUsu) throws Exception {
		if (cabVO == null) {
			throw new IllegalArgumentException("Nota não informada.");
		}
	}
}
