/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery;

import com.drabenix.util.Home;
import com.drabenix.xquery.framework.deployment.DeploymentListener;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Hands on the server's deployment properties (settings "Deployment.&lt;name&gt;").
 */
public final class XQueryEngine {

    private static final String DEPLOYMENT_PREFIX = "Deployment.";

    private XQueryEngine() {
    }

    /**
     * Tells the listener each deployment property whose name starts with the listener's prefix,
     * by name order, with the prefix taken off the name ("connector.port" gives "port").
     */
    public static void getDeploymentProperties(DeploymentListener listener) {
        Properties settings = Home.getSettings();
        String prefix = DEPLOYMENT_PREFIX + listener.getPrefix();
        for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                listener.onProperty(key.substring(prefix.length()), settings.getProperty(key).trim());
            }
        }
    }
}
