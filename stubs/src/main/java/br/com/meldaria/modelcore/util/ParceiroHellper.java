// Stand-in for the ERP platform's partner helper (overdue receivables of a partner, from TGFFIN).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.meldaria.util.TimeUtils;

/**
 * Partner checks.
 */
public class ParceiroHellper {

	/**
	 * Looks for the partner's overdue receivables: real (PROVISAO "N"), open (no DHBAIXA) receivable
	 * titles (RECDESP 1) due before today.
	 *
	 * @param numContrato the contract the check is made for (the partner's titles of every contract
	 *            count)
	 * @return empty when nothing is overdue; otherwise "data" (the oldest due date, "dd/MM/yyyy") and
	 *         "valor" (the overdue total, Double).
	 */
	public Map validarAtrasoParceiro(int codParc, int numContrato) throws Exception {
		List<Map<String, Object>> rows = AcessoBanco.consulta("SELECT MIN(DTVENC) DTVENC, SUM(VLRDESDOB) VALOR FROM TGFFIN WHERE CODPARC = ? AND RECDESP = 1"
				+ " AND DHBAIXA IS NULL AND COALESCE(PROVISAO, 'N') = 'N' AND DTVENC < ?", BigDecimal.valueOf(codParc), new Timestamp(TimeUtils.getToday()));
		Map<String, Object> atraso = new HashMap<String, Object>();
		Map<String, Object> row = rows.get(0);
		if (row.get("DTVENC") != null) {
			atraso.put("data", new SimpleDateFormat("dd/MM/yyyy").format((java.util.Date) row.get("DTVENC")));
			atraso.put("valor", Double.valueOf(row.get("VALOR") == null ? 0D : ((BigDecimal) row.get("VALOR")).doubleValue()));
		}
		return atraso;
	}
}
