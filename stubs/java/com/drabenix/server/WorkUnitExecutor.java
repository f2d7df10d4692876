/*
 * Stand-in for the host server's work-unit execution (com.drabenix.server). Placeholder so the
 * tree compiles until the real stand-in replaces this file.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.WorkUnit;

public final class WorkUnitExecutor {

    private WorkUnitExecutor() {
    }

    public static void execute(HostServerFacade facade, WorkUnit workUnit) throws TLException {
        throw new TLException("not yet");
    }
}
