/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that discards everything written to it.
 */
public class EmptyPrintWriter extends PrintWriter {

    public EmptyPrintWriter() {
        super(Writer.nullWriter());
    }
}
