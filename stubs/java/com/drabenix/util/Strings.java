/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * The UTF-8 bytes of the text; null for null.
     */
    public static byte[] getBytes(CharArrayReference text) {
        return text == null ? null : text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
