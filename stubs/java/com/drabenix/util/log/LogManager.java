/*
 * Stand-in for the maker's util library (com.drabenix.util.log), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

/**
 * Hands out one trace log per name; every trace log has the level ERROR.
 */
public final class LogManager {

    private static final Map<String, TraceLog> m_traceLogs = new ConcurrentHashMap<String, TraceLog>();

    private LogManager() {
    }

    public static TraceLog getTraceLog(String name) {
        return m_traceLogs.computeIfAbsent(name, n -> new TraceLog(n, Level.ERROR));
    }
}
