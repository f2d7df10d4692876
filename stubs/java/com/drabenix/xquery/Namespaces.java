/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery;

/**
 * Namespace URIs of the engine's own names.
 */
public final class Namespaces {

    /**
     * The namespace of the engine's query options (the one Message.java writes in its option keys).
     */
    public static final String TIG_URI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

    private Namespaces() {
    }
}
