// Stand-in for the ERP platform's other taxes of a note (PIS, COFINS, CSLL, monthly withholdings): not computed here.
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Other taxes of a note (PIS, COFINS, CSLL) and the monthly withheld taxes. Their rules are not
 * available here, so nothing is computed and the values stay zero.
 */
public class OutrosImpostosNotaHelpper {

	/** Other taxes cannot be computed here: the note is left as it is. */
	public void calcular(DynamicVO cabVO) {
	}

	/**
	 * @return the monthly tax withheld from the note: not computed here, so zero.
	 */
	public double reterImpostoMensalNota(DynamicVO cabVO) {
		return 0.0D;
	}
}
