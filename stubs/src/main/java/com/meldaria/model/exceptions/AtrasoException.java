// Stand-in for the legacy service-order rule failure AtrasoException (the partner has overdue payments).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the partner has overdue payments.
 */
public class AtrasoException extends AppException {

	private static final long serialVersionUID = 1L;

	public AtrasoException(String message) {
		super(message);
	}
}
