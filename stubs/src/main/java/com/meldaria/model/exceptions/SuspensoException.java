// Stand-in for the legacy service-order rule failure SuspensoException (the contract is suspended).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the contract is suspended.
 */
public class SuspensoException extends AppException {

	private static final long serialVersionUID = 1L;

	public SuspensoException(String message) {
		super(message);
	}
}
