// Stand-in for the ERP platform's note header centre: apportionment by criterion (refuses: no criteria here).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/**
 * Apportions a note ("E") or a financial entry ("F") over natures, cost centres and projects
 * following an apportionment criterion. No criteria are registered in this installation, so an
 * apportionment by criterion is refused; without a criterion there is nothing to apportion.
 */
public class CentralCabecalhoNota {

	/**
	 * @param origem "E" for a note (nuChave is NUNOTA), "F" for a financial entry (nuChave is NUFIN)
	 * @throws Exception when a criterion is given: criteria are not available here.
	 */
	public void ratear(String origem, BigDecimal nuChave, BigDecimal codCriterio) throws Exception {
		if (codCriterio != null && codCriterio.signum() != 0) {
			throw new Exception("Rateio pelo critério " + codCriterio + " (" + ("F".equals(origem) ? "financeiro " : "nota ") + nuChave
					+ ") não está disponível: esta instalação não possui critérios de rateio.");
		}
	}
}
