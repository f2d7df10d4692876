/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error;

import java.io.IOException;

/**
 * IOException that carries a TLException (or another cause) through IOException-only methods.
 */
@SuppressWarnings("serial")
public class TLIOException extends IOException {

    public TLIOException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }

    public TLIOException(String message, Exception cause) {
        super(message, cause);
    }

    public TLIOException(String message, TLException cause) {
        super(message, cause);
    }
}
