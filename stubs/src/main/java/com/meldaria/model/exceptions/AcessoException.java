// Stand-in for the legacy service-order rule failure AcessoException (the user has no access to the operation).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the user has no access to the operation.
 */
public class AcessoException extends AppException {

	private static final long serialVersionUID = 1L;

	public AcessoException(String message) {
		super(message);
	}
}
