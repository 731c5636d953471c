// Stand-in for the ERP platform's unique id generator.
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

    private UIDGenerator() {
    }

    /** A new unique id: 32 hexadecimal characters. */
    public static String getNextID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
