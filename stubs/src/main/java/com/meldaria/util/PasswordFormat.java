// Stand-in for the ERP platform's stored-password format for SMTP passwords (reversible Base64 form).
package com.meldaria.util;

import java.nio.charset.StandardCharsets;

public class PasswordFormat {

    private PasswordFormat() {
    }

    /** The stored form of the plain password; null stays null. */
    public static String cryptSmtpPassword(String plain) {
        return plain == null ? null : Base64Impl.encode(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** The plain password from its stored form; null stays null. */
    public static String decryptSmtpPassword(String stored) {
        return stored == null ? null : new String(Base64Impl.decode(stored), StandardCharsets.UTF_8);
    }
}
