// Stand-in for the legacy service-order rule failure SemServicoException (the service is not foreseen for the contract or order).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the service is not foreseen for the contract or order.
 */
public class SemServicoException extends AppException {

	private static final long serialVersionUID = 1L;

	public SemServicoException(String message) {
		super(message);
	}
}
