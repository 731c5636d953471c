// Stand-in for the legacy service-order rule failure CampoException (a field holds an invalid value).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when a field holds an invalid value.
 */
public class CampoException extends AppException {

	private static final long serialVersionUID = 1L;

	public CampoException(String message) {
		super(message);
	}
}
