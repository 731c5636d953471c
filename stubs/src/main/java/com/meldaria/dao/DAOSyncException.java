// Stand-in for the ERP platform's legacy DAO value-object synchronization failure.
package com.meldaria.dao;

/**
 * A value object could not be copied into the entity's columns.
 */
public class DAOSyncException extends DAOException {

	private static final long serialVersionUID = 1L;

	public DAOSyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
