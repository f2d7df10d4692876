/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.Closeable;
import java.io.IOException;

public final class IO {

    private IO() {
    }

    /**
     * Closes the stream, if any, ignoring a failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // nothing to do: the stream is given up either way
            }
        }
    }
}
