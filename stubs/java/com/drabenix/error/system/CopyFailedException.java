/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Copying a stream failed; argument: the reason.
 */
@SuppressWarnings("serial")
public class CopyFailedException extends TLException {

    private static final String CODE = "sys-CopyFailed";
    private static final String TEXT = "Copying the stream failed: {0}";

    public CopyFailedException() {
        super(CODE, TEXT);
    }
}
