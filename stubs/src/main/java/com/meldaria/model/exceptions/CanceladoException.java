// Stand-in for the legacy service-order rule failure CanceladoException (the contract is cancelled).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the contract is cancelled.
 */
public class CanceladoException extends AppException {

	private static final long serialVersionUID = 1L;

	public CanceladoException(String message) {
		super(message);
	}
}
