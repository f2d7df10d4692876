/*
 * Stand-in for the host server's facade (com.drabenix.server), which no registry serves: only the
 * members the project calls.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.WorkUnit;

/**
 * The server as the connection manager sees it: it runs work units.
 */
public interface ServerFacade {

    /**
     * Runs the work unit and writes its response into the work unit's response document.
     */
    void execute(WorkUnit workUnit) throws TLException;
}
