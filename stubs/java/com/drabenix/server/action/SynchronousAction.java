/*
 * Stand-in for the host server's actions (com.drabenix.server.action), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;

/**
 * Runs a system action and returns when it has finished.
 */
public class SynchronousAction {

    private final SystemAction m_action;

    public SynchronousAction(SystemAction action) {
        m_action = action;
    }

    /**
     * Runs the action in the calling thread.
     *
     * @throws TLRuntimeException carrying the action's TLException
     */
    public void execute() {
        try {
            m_action.doExecute();
        }
        catch (TLException e) {
            throw new TLRuntimeException(e);
        }
    }
}
