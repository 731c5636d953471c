// Stand-in for the ERP platform's exception chain helper.
package com.meldaria.util;

public class ExceptionNavigator {

    private ExceptionNavigator() {
    }

    /** The message of the deepest exception in the cause chain that has a non-empty one; else the exception's text. */
    public static String getLastNotEmptyMessage(Throwable t) {
        String last = null;
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            String m = c.getMessage();
            if (m != null && m.trim().length() > 0) {
                last = m;
            }
        }
        return last != null ? last : String.valueOf(t);
    }
}
