/*
 * Stand-in for the host server's startup (com.drabenix.server), which no registry serves: only the
 * members the project calls.
 */
package com.drabenix.server;

/**
 * Starts the server in this JVM (implemented by com.drabenix.bootstrap.Bootstrap).
 */
public interface SystemStartup {

    boolean hasServerBeenStarted();

    void startServer() throws Exception;
}
