// Stand-in for the ERP platform's e-mail address validator (delegates to javax.mail's RFC 822 parser).
package com.meldaria.util;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ValidadorEmail {

    private ValidadorEmail() {
    }

    /** True for one address with a user, an @ and a dotted domain. */
    public static boolean isValid(String email) {
        if (email == null || email.trim().length() == 0) {
            return false;
        }
        try {
            InternetAddress address = new InternetAddress(email.trim(), true);
            String a = address.getAddress();
            int at = a.indexOf('@');
            return at > 0 && a.indexOf('.', at) > at + 1 && !a.endsWith(".");
        } catch (AddressException e) {
            return false;
        }
    }
}
