// Stand-in for the legacy service-order rule failure FaturadoException (the service order or item is already invoiced).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the service order or item is already invoiced.
 */
public class FaturadoException extends AppException {

	private static final long serialVersionUID = 1L;

	public FaturadoException(String message) {
		super(message);
	}
}
