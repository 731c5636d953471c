// Stand-in for the ERP platform's system notices (importance levels of a notice).
package br.com.meldaria.modelcore.facades.avisossistema;

import java.math.BigDecimal;

/**
 * A notice the system shows to users.
 */
public interface IAvisoSistema {

	/**
	 * Importance of a notice, stored as its value.
	 */
	enum Importancia {

		BAIXA(0), MEDIA(1), ALTA(2);

		private final int value;

		Importancia(int value) {
			this.value = value;
		}

		public BigDecimal getValue() {
			return BigDecimal.valueOf(value);
		}
	}
}
