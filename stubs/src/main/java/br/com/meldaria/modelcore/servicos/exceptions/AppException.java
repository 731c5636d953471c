// Stand-in for the ERP platform's application-service exception.
package br.com.meldaria.modelcore.servicos.exceptions;

public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }

    /** Wraps the cause, keeping its message (or its class name when it has none). */
    public AppException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Rethrows an AppException as is; wraps anything else. */
    public static void throwMe(Throwable t) throws AppException {
        if (t instanceof AppException) {
            throw (AppException) t;
        }
        throw new AppException(t);
    }
}
