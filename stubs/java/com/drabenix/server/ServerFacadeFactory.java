/*
 * Stand-in for the host server's facade factory (com.drabenix.server), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server;

/**
 * Hands out the one server facade of this JVM.
 */
public final class ServerFacadeFactory {

    private static final HostServerFacade FACADE = new HostServerFacade();

    private ServerFacadeFactory() {
    }

    /**
     * The facade; it is also the AuthenticationHandler.
     */
    public static ServerFacade getServer() {
        return FACADE;
    }
}
