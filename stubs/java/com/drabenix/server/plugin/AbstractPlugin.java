/*
 * Stand-in for the host server's plug-in base (com.drabenix.server.plugin), which no registry
 * serves: only the members the project calls.
 */
package com.drabenix.server.plugin;

import com.drabenix.error.TLException;

/**
 * A part the server starts and stops (the stand-in's Bootstrap does).
 */
public abstract class AbstractPlugin {

    public AbstractPlugin() {
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract void startup();

    public abstract void shutdown() throws TLException;
}
