// Stand-in for the ERP platform's per-user restrictions of operation types (TGFRTO; no per-user exceptions here).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AcessoBanco;

import java.math.BigDecimal;

/**
 * Checks the exceptions a user has to the restrictions of an operation type. The restrictions are
 * the rows of TGFRTO (entity RestricaoTop) with RESTRICAO 'S'; no per-user exceptions are kept
 * here, so a note whose operation type is restricted is refused.
 */
public class RestricaoTopUtil {

	/**
	 * @throws Exception when the note's operation type carries a restriction (TGFRTO.RESTRICAO 'S'),
	 *         since the user holds no exception to it.
	 */
	public static void validarRestricaoExcecao(DynamicVO cabVO, BigDecimal codUsu) throws Exception {
		if (cabVO == null) {
			throw new IllegalArgumentException("Nota não informada.");
		}
		BigDecimal codTipOper = cabVO.asBigDecimal("CODTIPOPER");
		if (codTipOper != null && AcessoBanco.valor("SELECT 1 FROM TGFRTO WHERE CODTIPOPER = ? AND RESTRICAO = 'S'", codTipOper) != null) {
			throw new Exception("A TOP " + codTipOper + " possui restrições e o usuário " + codUsu + " não tem exceção cadastrada para ela.");
		}
	}
}
