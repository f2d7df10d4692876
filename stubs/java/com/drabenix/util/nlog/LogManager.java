/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide log manager: a subclass, named in a LogManagerContext, builds the listeners,
 * which are kept by log name.
 */
public abstract class LogManager {

    private static volatile LogManager m_instance;

    protected LogManagerContext m_context;

    private final Map<String, LogListener> m_listeners = new ConcurrentHashMap<String, LogListener>();

    public LogManager() {
    }

    /**
     * Builds the listener for a context.
     */
    protected abstract LogListener constructLogListener(LogContext context);

    /**
     * Instantiates the class the context names, gives it the context and makes it the instance
     * getInstance() returns, in place of any earlier one, whose listeners it takes over.
     */
    public static synchronized void createInstance(LogManagerContext context) throws LogException {
        if (context == null || context.getLogManagerClassName() == null) {
            throw new LogException("No log manager class given.");
        }
        String className = context.getLogManagerClassName();
        LogManager manager;
        try {
            Class<?> type = Class.forName(className);
            manager = (LogManager) type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LogException("Unable to create the log manager " + className, e);
        }
        manager.m_context = context;
        if (m_instance != null) {
            manager.m_listeners.putAll(m_instance.m_listeners);
        }
        m_instance = manager;
    }

    /**
     * The current instance, or null before createInstance.
     */
    public static LogManager getInstance() {
        return m_instance;
    }

    /**
     * The listener registered under the name, or null.
     */
    public LogListener getLog(String logName) {
        return (logName == null) ? null : m_listeners.get(logName);
    }

    /**
     * The listener registered under the name; throws when there is none.
     */
    public LogListener getLogListener(String logName) throws LogException {
        LogListener listener = getLog(logName);
        if (listener == null) {
            throw new LogException("No such log: " + logName);
        }
        return listener;
    }

    /**
     * Builds a listener for the context and registers it under the context's log name,
     * replacing any listener of that name.
     */
    public LogListener createLogListener(LogContext context) throws LogException {
        if (context == null || context.getLogName() == null) {
            throw new LogException("A log context with a log name is required.");
        }
        LogListener listener;
        try {
            listener = constructLogListener(context);
        } catch (RuntimeException e) {
            throw new LogException("Unable to create the log " + context.getLogName(), e);
        }
        if (listener == null) {
            throw new LogException("No listener built for the log " + context.getLogName());
        }
        m_listeners.put(context.getLogName(), listener);
        return listener;
    }
}
