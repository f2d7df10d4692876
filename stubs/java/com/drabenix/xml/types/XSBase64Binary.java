/*
 * Stand-in for the maker's XML library (com.drabenix.xml), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xml.types;

/**
 * An xs:base64Binary value: the decoded bytes.
 */
public class XSBase64Binary {

    private final byte[] m_bytes;

    public XSBase64Binary(byte[] bytes) {
        m_bytes = bytes;
    }

    public byte[] getBytes() {
        return m_bytes;
    }
}
