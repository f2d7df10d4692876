/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything to the wrapped stream and, when enabled with a file, appends a copy of the
 * bytes to that file. If the file cannot be opened, monitoring is off (noted on System.err).
 */
public class MonitorOutputStream extends OutputStream {

    private final OutputStream m_outputStream;
    private OutputStream m_monitor;

    public MonitorOutputStream(String file, OutputStream outputStream, boolean enabled) {
        m_outputStream = outputStream;
        if (enabled && file != null) {
            try {
                m_monitor = new FileOutputStream(file, true);
            } catch (IOException e) {
                System.err.println("Unable to open the monitor file " + file + ": " + e);
            }
        }
    }

    /**
     * The wrapped stream.
     */
    public OutputStream getOutputStream() {
        return m_outputStream;
    }

    public void write(int b) throws IOException {
        m_outputStream.write(b);
        if (m_monitor != null) {
            m_monitor.write(b);
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        m_outputStream.write(data, offset, length);
        if (m_monitor != null) {
            m_monitor.write(data, offset, length);
        }
    }

    public void flush() throws IOException {
        m_outputStream.flush();
        if (m_monitor != null) {
            m_monitor.flush();
        }
    }

    /**
     * Closes the wrapped stream, then the monitor file.
     */
    public void close() throws IOException {
        try {
            m_outputStream.close();
        } finally {
            if (m_monitor != null) {
                OutputStream monitor = m_monitor;
                m_monitor = null;
                monitor.close();
            }
        }
    }
}
