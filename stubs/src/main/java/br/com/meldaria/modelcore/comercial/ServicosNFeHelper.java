// Stand-in for the ERP platform's electronic invoice (NF-e) services: grouping of notes per company.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the electronic invoice services.
 */
public class ServicosNFeHelper {

	/**
	 * Groups notes by company (CODEMP) into packages to send; each company gets one package with all
	 * its notes.
	 *
	 * @return NUNOTA packages by company, in the order the companies first appear.
	 */
	public static Map<BigDecimal, List<Collection<BigDecimal>>> agrupaNotasPorEmpresa(Collection<DynamicVO> notas) throws Exception {
		Map<BigDecimal, List<Collection<BigDecimal>>> porEmpresa = new LinkedHashMap<BigDecimal, List<Collection<BigDecimal>>>();
		for (DynamicVO cabVO : notas) {
			BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
			List<Collection<BigDecimal>> pacotes = porEmpresa.get(codEmp);
			if (pacotes == null) {
				pacotes = new ArrayList<Collection<BigDecimal>>();
				pacotes.add(new ArrayList<BigDecimal>());
				porEmpresa.put(codEmp, pacotes);
			}
			pacotes.get(0).add(cabVO.asBigDecimal("NUNOTA"));
		}
		return porEmpresa;
	}
}
