// Stand-in for the legacy service-order rule failure FechamentoException (the service order would be closed incorrectly).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the service order would be closed incorrectly.
 */
public class FechamentoException extends AppException {

	private static final long serialVersionUID = 1L;

	public FechamentoException(String message) {
		super(message);
	}
}
