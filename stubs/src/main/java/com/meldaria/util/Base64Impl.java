// Stand-in for the ERP platform's Base64 codec (delegates to java.util.Base64).
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

    private Base64Impl() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes, ignoring line breaks and other whitespace in the text. */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
