// Stand-in for the ERP platform's persistence exception (raised by listeners and the persistence stand-in).
package br.com.meldaria.jape;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException() {
		super();
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause == null ? null : (cause.getMessage() == null ? cause.toString() : cause.getMessage()), cause);
	}

	/** Rethrows the exception as a PersistenceException (itself when it already is one). */
	public static void throwMe(Throwable e) throws PersistenceException {
		if (e instanceof PersistenceException) {
			throw (PersistenceException) e;
		}
		throw new PersistenceException(e);
	}
}
