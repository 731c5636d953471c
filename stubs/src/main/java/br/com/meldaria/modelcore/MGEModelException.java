// Stand-in for the ERP platform's business (model) exception.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public MGEModelException(String message) {
        super(message);
    }

    /** Wraps the cause, keeping its message (or its class name when it has none). */
    public MGEModelException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }

    public MGEModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Rethrows an MGEModelException as is; wraps anything else. */
    public static void throwMe(Throwable t) throws MGEModelException {
        if (t instanceof MGEModelException) {
            throw (MGEModelException) t;
        }
        throw new MGEModelException(t);
    }
}
