/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.framework.deployment;

/**
 * Receives the deployment properties whose names start with its prefix.
 */
public interface DeploymentListener {

    /**
     * @param name the property name without the prefix.
     */
    void onProperty(String name, String value);

    String getPrefix();
}
