/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A file does not exist; argument: its path.
 */
@SuppressWarnings("serial")
public class FileNotExistException extends TLException {

    private static final String CODE = "sys-FileNotExist";
    private static final String TEXT = "The file {0} does not exist.";

    public FileNotExistException() {
        super(CODE, TEXT);
    }
}
