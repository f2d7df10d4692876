/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.diagnostics;

/**
 * Diagnostic switches, read from system properties. The server IO monitor file is on when the
 * system property "diagnostic.server.io.monitor.file" names a file; it is off by default.
 */
public final class Diagnostic {

    private static final String SERVER_IO_MONITOR_FILE = "diagnostic.server.io.monitor.file";

    private Diagnostic() {
    }

    public static boolean isServerIOMonitorFileEnabled() {
        String file = getServerIOMonitorFile();
        return file != null && !file.isEmpty();
    }

    public static String getServerIOMonitorFile() {
        return System.getProperty(SERVER_IO_MONITOR_FILE);
    }
}
