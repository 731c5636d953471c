// Stand-in for the ERP platform's scheduling conflict error (an executor already busy at that time).
package br.com.meldaria.modelcore.util;

/**
 * Raised when a service order item is planned for an executor who already has another item at
 * that time.
 */
public class ConflitoAgendamentoException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConflitoAgendamentoException(String message) {
		super(message);
	}
}
