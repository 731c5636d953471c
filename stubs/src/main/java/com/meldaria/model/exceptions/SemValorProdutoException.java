// Stand-in for the legacy service-order rule failure SemValorProdutoException (the contract has no value for its products).
package com.meldaria.model.exceptions;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

/**
 * Raised when the contract has no value for its products.
 */
public class SemValorProdutoException extends AppException {

	private static final long serialVersionUID = 1L;

	public SemValorProdutoException(String message) {
		super(message);
	}
}
