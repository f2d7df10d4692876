/*
 * Stand-in for the host server's start (com.drabenix.bootstrap.Bootstrap), which no registry
 * serves: it loads the settings, binds them into the naming context, creates the logs and starts
 * the connection manager plug-in.
 */
package com.drabenix.bootstrap;

import com.drabenix.connector.manager.log.PrintWriterLogContext;
import com.drabenix.connector.manager.log.PrintWriterLogManager;
import com.drabenix.connector.manager.log.PrintWriterXMLLogLayout;
import com.drabenix.connector.plugin.ConnectionManagerPlugin;
import com.drabenix.error.TLException;
import com.drabenix.server.SystemStartup;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.event.EventContext;

/**
 * Starts the server in this JVM: {@code java com.drabenix.bootstrap.Bootstrap [settings]} runs it
 * until it is shut down (default settings: conf/server.properties).
 */
public final class Bootstrap implements SystemStartup {

    public static final String DEFAULT_SETTINGS = "conf/server.properties";

    private static final String LISTENERS = "ConnectionManager.Server";
    private static final String THREAD_POOLING = "ServerConfiguration.Globals.ThreadPooling";
    private static final String TIMEOUT = "ServerConfiguration.Globals.Timeout";
    private static final String PRIMARY = "Primary";

    private static final Object LOCK = new Object();
    private static ConnectionManagerPlugin m_plugin;

    private final String m_settingsPath;

    public Bootstrap() {
        this(DEFAULT_SETTINGS);
    }

    public Bootstrap(String settingsPath) {
        m_settingsPath = settingsPath;
    }

    /**
     * Starts the server and waits until it is shut down (ServerShutdown, or the plug-in's shutdown).
     */
    public static void main(String[] args) throws Exception {
        new Bootstrap(args.length > 0 ? args[0] : DEFAULT_SETTINGS).startServer();
        Home.awaitShutdown();
        System.out.println("The server has stopped.");
        // The connection manager's reader threads are not daemons and outlive its shutdown.
        System.exit(0);
    }

    /**
     * True when the server was started in this JVM and has not been shut down since.
     */
    public boolean hasServerBeenStarted() {
        synchronized (LOCK) {
            return m_plugin != null && !Home.isShutdown();
        }
    }

    /**
     * Loads the settings, binds them, creates the logs "ConnectionLog" and "TraceLog" and starts
     * the connection manager plug-in. Does nothing while the server runs.
     */
    public void startServer() throws IOException, NamingException {
        synchronized (LOCK) {
            if (hasServerBeenStarted()) {
                return;
            }
            Properties settings = Home.loadSettings(m_settingsPath);
            // the work units keep request data over 16 KiB in files under <home>/cache
            new File(Home.resolvePathName(Home.getWorkingDirectory(), "cache")).mkdirs();
            List<ConfigurationProperties> listeners = bindSettings(settings);
            createLogs(settings);
            ConnectionManagerPlugin plugin = new ConnectionManagerPlugin();
            plugin.startup();
            m_plugin = plugin;
            StringBuilder ports = new StringBuilder();
            for (ConfigurationProperties listener : listeners) {
                ports.append(' ').append(listener.getInstanceId()).append('=').append(listener.getProperty("port"));
            }
            System.out.println("Server started with " + m_settingsPath + "; listeners:" + ports);
        }
    }

    /**
     * Stops the server started in this JVM through the plug-in's shutdown.
     */
    public static void stopServer() throws TLException {
        ConnectionManagerPlugin plugin;
        synchronized (LOCK) {
            plugin = m_plugin;
            m_plugin = null;
        }
        if (plugin != null) {
            plugin.shutdown();
        }
        Home.shutdown();
    }

    /**
     * Binds what the connection manager looks up: the listener sets (Primary first) under
     * "ConnectionManager.Server" and each under its composite id, and the thread pooling and
     * timeout settings.
     */
    private static List<ConfigurationProperties> bindSettings(Properties settings) throws IOException, NamingException {
        Map<String, ConfigurationProperties> sets = new TreeMap<String, ConfigurationProperties>();
        String prefix = LISTENERS + '.';
        for (String key : settings.stringPropertyNames()) {
            int dot = key.indexOf('.', prefix.length());
            if (key.startsWith(prefix) && dot > prefix.length()) {
                String id = key.substring(prefix.length(), dot);
                sets.computeIfAbsent(id, i -> new ConfigurationProperties(i, prefix + i))
                    .setProperty(key.substring(dot + 1), settings.getProperty(key).trim());
            }
        }
        ConfigurationProperties primary = sets.remove(PRIMARY);
        if (primary == null) {
            throw new IOException("No listener " + prefix + PRIMARY + ".port in the settings.");
        }
        List<ConfigurationProperties> listeners = new ArrayList<ConfigurationProperties>();
        listeners.add(primary);
        listeners.addAll(sets.values());

        EventContext context = (EventContext) Home.getInitialContext();
        context.rebind(LISTENERS, listeners);
        for (ConfigurationProperties listener : listeners) {
            context.rebind(listener.getCompositeId(), listener);
        }
        context.rebind(THREAD_POOLING, section(settings, THREAD_POOLING + '.'));
        context.rebind(TIMEOUT, section(settings, TIMEOUT + '.'));
        return listeners;
    }

    private static Properties section(Properties settings, String prefix) {
        Properties section = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                section.setProperty(key.substring(prefix.length()), settings.getProperty(key).trim());
            }
        }
        return section;
    }

    /**
     * The logs go to the settings' "Log.file" (standard error when empty), from "Log.priority" up.
     */
    private static void createLogs(Properties settings) throws IOException {
        String file = settings.getProperty("Log.file", "").trim();
        String priority = settings.getProperty("Log.priority", "INFO").trim();
        PrintWriter writer;
        if (file.length() == 0) {
            writer = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);
        }
        else {
            File logFile = new File(Home.resolvePathName(new File(".").getAbsolutePath(), file));
            File directory = logFile.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create the log directory " + directory);
            }
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8), true);
        }
        try {
            LogManager.createInstance(new DefaultLogManagerContext(PrintWriterLogManager.class.getName(), "", true));
            for (String log : new String[] {"ConnectionLog", "TraceLog"}) {
                LogManager.getInstance().createLogListener(new PrintWriterLogContext(log, priority, writer, new PrintWriterXMLLogLayout()));
            }
        }
        catch (Exception e) {
            throw new IOException("Cannot create the logs.", e);
        }
    }
}
