/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.io;

import java.io.InputStream;

/**
 * An input a query reads.
 */
public interface InputSource {

    /**
     * @return the input's bytes, or null when there is no input.
     */
    InputStream getInputStream();
}
