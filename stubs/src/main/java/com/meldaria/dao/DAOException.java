// Stand-in for the ERP platform's legacy DAO failure (SQL or mapping error of an entity bean).
package com.meldaria.dao;

/**
 * Failure of a legacy DAO operation.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
