/*
 * Stand-in for the host server's actions (com.drabenix.server.action), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;

/**
 * Runs an action with system rights. This stand-in has no users' rights to lift, so it runs the
 * action as it is.
 */
public class SystemAction extends Action {

    private final Action m_action;

    public SystemAction(Action action) {
        this(action, false);
    }

    /**
     * @param action the action to run
     * @param isStartupAction set by the plug-in's startup; this stand-in does not use it
     */
    public SystemAction(Action action, boolean isStartupAction) {
        m_action = action;
    }

    public void doExecute() throws TLException {
        m_action.doExecute();
    }
}
