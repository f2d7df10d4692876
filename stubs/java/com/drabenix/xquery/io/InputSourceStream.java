/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.io;

import java.io.InputStream;

/**
 * An input over a stream, which may be null.
 */
public final class InputSourceStream implements InputSource {

    private final InputStream m_inputStream;

    public InputSourceStream(InputStream inputStream) {
        m_inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return m_inputStream;
    }
}
