/*
 * Records an exception on a work unit through addStatus, which reports it at fatal priority.
 */
package com.drabenix.server.workunit;

import com.drabenix.error.TLException;

public class WorkUnitOperations
{

    static public void addStatusToWorkUnitFromExceptionChain(WorkUnit workUnit, TLException ex)
    {
        workUnit.addStatus(ex);
    }

}
