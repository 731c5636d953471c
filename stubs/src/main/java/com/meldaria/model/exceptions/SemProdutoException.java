// Stand-in for the legacy service-order rule failure SemProdutoException (the contract has no active products).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the contract has no active products.
 */
public class SemProdutoException extends AppException {

	private static final long serialVersionUID = 1L;

	public SemProdutoException(String message) {
		super(message);
	}
}
