/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.io.IOException;

/**
 * The action run when a running unit of work is cancelled.
 */
public interface CancellationRequest {

    void doCancelRequest() throws IOException;
}
