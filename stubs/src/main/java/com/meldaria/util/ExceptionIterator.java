// Stand-in for the ERP platform's exception chain helper (cause lookup).
package com.meldaria.util;

public class ExceptionIterator {

    private ExceptionIterator() {
    }

    /** True when the exception or any cause in its chain is of the given class. */
    public static boolean isCausedBy(Throwable t, Class type) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (type.isInstance(c)) {
                return true;
            }
        }
        return false;
    }
}
