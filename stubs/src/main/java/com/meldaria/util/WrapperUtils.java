// Stand-in for the ERP platform's wrapper-value helper.
package com.meldaria.util;

public class WrapperUtils {

    private WrapperUtils() {
    }

    /** A Boolean as is; "S", "true" or "1" texts as true; anything else, null included, false. */
    public static boolean getBooleanOrFalse(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
