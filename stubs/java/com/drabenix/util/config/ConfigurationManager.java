/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

public final class ConfigurationManager {

    private ConfigurationManager() {
    }

    /**
     * The stand-in host keeps its data in the file system, so this is always true.
     */
    public static boolean fileSystemDatabaseMode() {
        return true;
    }
}
