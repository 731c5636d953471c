// Stand-in for the legacy service-order rule failure TempoExcedidoException (the time foreseen for a service was exceeded).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the time spent exceeds the time foreseen for a service, an order or a stage.
 */
public class TempoExcedidoException extends AppException {

	private static final long serialVersionUID = 1L;

	private int minutosExcedidos;
	private boolean tempoRestante;
	private boolean tempoEtapaFalhou;

	public TempoExcedidoException(String message) {
		super(message);
	}

	/**
	 * @param minutosExcedidos minutes spent beyond the time foreseen
	 */
	public TempoExcedidoException(String message, int minutosExcedidos) {
		super(message);
		this.minutosExcedidos = minutosExcedidos;
	}

	/** Marks whether some of the time foreseen was still left when the item was registered. */
	public void setTempoRestante(boolean tempoRestante) {
		this.tempoRestante = tempoRestante;
	}

	/** Marks the failure as coming from the stage's time rather than the order's. */
	public void setTempoEtapaFalhou(boolean tempoEtapaFalhou) {
		this.tempoEtapaFalhou = tempoEtapaFalhou;
	}

	public String toString() {
		return super.toString() + (minutosExcedidos != 0 ? " [" + minutosExcedidos + " min" + (tempoRestante ? ", com tempo restante" : "")
				+ (tempoEtapaFalhou ? ", etapa" : "") + "]" : "");
	}
}
