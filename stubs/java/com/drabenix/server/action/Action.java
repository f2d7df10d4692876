/*
 * Stand-in for the host server's actions (com.drabenix.server.action), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;

/**
 * A piece of work the server runs on request.
 */
public abstract class Action {

    public Action() {
    }

    public abstract void doExecute() throws TLException;
}
