/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.xml;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * XML text helpers.
 */
public final class XMLConstants {

    private XMLConstants() {
    }

    /**
     * Appends text with the XML markup characters (&, <, >) escaped, so it is safe both as
     * element content and inside a CDATA section ("]]>" cannot occur). Null appends nothing.
     */
    public static void encodeCDATASection(UnsyncStringBuffer buf, String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                default:
                    buf.append(c);
            }
        }
    }
}
