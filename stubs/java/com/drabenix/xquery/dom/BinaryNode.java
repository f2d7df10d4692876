/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.dom;

import com.drabenix.util.UnsyncByteBuffer;

/**
 * A node holding binary data.
 */
public final class BinaryNode {

    private final String m_name;
    private final UnsyncByteBuffer m_data;

    public BinaryNode(String name, UnsyncByteBuffer data) {
        m_name = name;
        m_data = data;
    }

    public UnsyncByteBuffer getData() {
        return m_data;
    }
}
