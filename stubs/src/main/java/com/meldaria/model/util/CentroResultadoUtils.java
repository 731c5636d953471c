// Stand-in for the ERP platform's result-centre hierarchy helper (ranges of a centre and its sub-centres).
package com.meldaria.model.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Result-centre codes are hierarchical: the mask in parameter {@value #PARAMETRO_MASCARA} (e.g.
 * "99.99.999") gives the digits of each level, and a centre's sub-centres are the codes from the
 * centre up to, not including, the next code of the same level.
 */
public class CentroResultadoUtils {

	/** Parameter holding the result-centre mask. */
	public static final String PARAMETRO_MASCARA = "mge.mascara.centroresultado";

	/**
	 * The next code at the same level as the given one: 10200 for 10100 with mask "9.99.99".
	 */
	public static BigDecimal getProximoNivelCR(BigDecimal codCenCus) throws Exception {
		Object mascara = MGECoreParameter.getParameter(PARAMETRO_MASCARA);
		if (mascara == null || mascara.toString().trim().length() == 0) {
			throw new IllegalStateException("Parâmetro " + PARAMETRO_MASCARA + " (máscara de centro de resultado) não informado.");
		}
		List<Integer> niveis = new ArrayList<Integer>();
		int digitos = 0;
		for (char ch : (mascara.toString().trim() + ".").toCharArray()) {
			if (Character.isLetterOrDigit(ch)) {
				digitos++;
			} else if (digitos > 0) {
				niveis.add(Integer.valueOf(digitos));
				digitos = 0;
			}
		}
		int total = 0;
		for (Integer n : niveis) {
			total += n.intValue();
		}
		long codigo = codCenCus.longValue();
		int abaixo = 0;
		for (int i = niveis.size() - 1; i >= 0; i--) {
			int tamanho = niveis.get(i).intValue();
			if ((codigo / pow10(abaixo)) % pow10(tamanho) != 0) {
				return BigDecimal.valueOf(codigo + pow10(abaixo));
			}
			abaixo += tamanho;
		}
		return BigDecimal.valueOf(pow10(total));
	}

	private static long pow10(int n) {
		long r = 1;
		for (int i = 0; i < n; i++) {
			r *= 10;
		}
		return r;
	}

	/**
	 * Restricts the finder to the result centre and its sub-centres (column CODCENCUS of the
	 * finder's entity); the range's two values are appended to the finder's arguments.
	 */
	public static void montaFiltro(FinderWrapper finder, BigDecimal codCenCus) throws Exception {
		String where = finder.getWhere();
		String filtro = "(this.CODCENCUS >= ? AND this.CODCENCUS < ?)";
		finder.setWhere(where == null || where.trim().length() == 0 ? filtro : "(" + where + ") AND " + filtro);
		Object[] valores = finder.getValues();
		int n = valores == null ? 0 : valores.length;
		Object[] novos = new Object[n + 2];
		if (n > 0) {
			System.arraycopy(valores, 0, novos, 0, n);
		}
		novos[n] = codCenCus;
		novos[n + 1] = getProximoNivelCR(codCenCus);
		finder.setFinderArguments(novos);
	}
}
