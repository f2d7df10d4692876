/*
 * Stand-in for the host server's home (com.drabenix.util.Home), which no registry serves: only the
 * members the project calls, plus the settings loading the stand-in's Bootstrap needs.
 */
package com.drabenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * The server's home: its settings, its directory and its naming context. The server runs from
 * loadSettings until shutdown.
 */
public final class Home {

    /**
     * System property naming the home directory; the connection manager reads its keystore under it.
     */
    private static final String HOME_PROPERTY = "tigerlogic.home";

    private static final Object LOCK = new Object();
    private static final SettingsContext CONTEXT = new SettingsContext();
    private static Properties m_settings = new Properties();
    private static String m_workingDirectory = new File(".").getAbsoluteFile().toPath().normalize().toString();
    private static boolean m_isShutdown = true;

    private Home() {
    }

    /**
     * Reads a settings file (java.util.Properties format) and makes it the running server's
     * settings; "Home.directory" (default ".") becomes the working directory.
     */
    public static Properties loadSettings(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        String directory = resolvePathName(new File(".").getAbsolutePath(), settings.getProperty("Home.directory", ".").trim());
        synchronized (LOCK) {
            m_settings = settings;
            m_workingDirectory = directory;
            m_isShutdown = false;
        }
        System.setProperty(HOME_PROPERTY, directory);
        return settings;
    }

    /**
     * The settings last loaded (empty before loadSettings).
     */
    public static Properties getSettings() {
        synchronized (LOCK) {
            return m_settings;
        }
    }

    /**
     * The one naming context of the server. It is an EventContext.
     */
    public static Context getInitialContext() {
        return CONTEXT;
    }

    /**
     * The home directory, absolute.
     */
    public static String getWorkingDirectory() {
        synchronized (LOCK) {
            return m_workingDirectory;
        }
    }

    /**
     * A path resolved against a directory, unless it is absolute.
     */
    public static String resolvePathName(String directory, String path) {
        return Paths.get(directory).resolve(path).normalize().toString();
    }

    /**
     * Ends the server: the naming listeners are dropped and awaitShutdown returns. Calls after the
     * first do nothing.
     */
    public static void shutdown() {
        synchronized (LOCK) {
            if (m_isShutdown) {
                return;
            }
            m_isShutdown = true;
            CONTEXT.removeAllListeners();
            LOCK.notifyAll();
        }
    }

    public static boolean isShutdown() {
        synchronized (LOCK) {
            return m_isShutdown;
        }
    }

    /**
     * Waits until shutdown has been called.
     */
    public static void awaitShutdown() throws InterruptedException {
        synchronized (LOCK) {
            while (!m_isShutdown) {
                LOCK.wait();
            }
        }
    }

    /**
     * A flat naming context over a map. A rebind tells the ObjectChangeListeners registered for
     * that name, in the rebinding thread.
     */
    private static final class SettingsContext implements EventContext {

        private final Map<String, Object> m_bindings = new HashMap<String, Object>();
        private final Map<String, List<NamingListener>> m_listeners = new HashMap<String, List<NamingListener>>();

        /**
         * Unlike the javax.naming.Context contract, where looking up an empty name gives a new
         * instance of the context, an empty name here throws NameNotFoundException unless
         * something is bound under "".
         */
        public synchronized Object lookup(String name) throws NamingException {
            if (!m_bindings.containsKey(name)) {
                throw new NameNotFoundException(name);
            }
            return m_bindings.get(name);
        }

        /**
         * A Name with several components is flattened to its string form and looked up as one key,
         * not resolved through subcontexts as JNDI does.
         */
        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        /**
         * bind tells no listener, while a JNDI event context reports a new binding to its
         * NamespaceChangeListeners as OBJECT_ADDED.
         */
        public synchronized void bind(String name, Object object) throws NamingException {
            if (m_bindings.containsKey(name)) {
                throw new NameAlreadyBoundException(name);
            }
            m_bindings.put(name, object);
        }

        public void bind(Name name, Object object) throws NamingException {
            bind(name.toString(), object);
        }

        public void rebind(String name, Object object) throws NamingException {
            Object old;
            List<NamingListener> listeners;
            synchronized (this) {
                old = m_bindings.put(name, object);
                listeners = new ArrayList<NamingListener>(m_listeners.getOrDefault(name, new ArrayList<NamingListener>()));
            }
            // Rebinding a name that was not bound still sends OBJECT_CHANGED, with a null old
            // binding, where JNDI reports OBJECT_ADDED. Only ObjectChangeListeners hear it, so a
            // NamespaceChangeListener registered here never gets an event.
            NamingEvent event = new NamingEvent(this, NamingEvent.OBJECT_CHANGED, new Binding(name, object),
                    old == null ? null : new Binding(name, old), null);
            for (NamingListener listener : listeners) {
                if (listener instanceof ObjectChangeListener) {
                    ((ObjectChangeListener) listener).objectChanged(event);
                }
            }
        }

        public void rebind(Name name, Object object) throws NamingException {
            rebind(name.toString(), object);
        }

        /**
         * Registers a listener for one name; the scope is not looked at (names are flat).
         */
        public synchronized void addNamingListener(String target, int scope, NamingListener listener) {
            m_listeners.computeIfAbsent(target, k -> new ArrayList<NamingListener>()).add(listener);
        }

        public void addNamingListener(Name target, int scope, NamingListener listener) {
            addNamingListener(target.toString(), scope, listener);
        }

        public synchronized void removeNamingListener(NamingListener listener) {
            for (List<NamingListener> listeners : m_listeners.values()) {
                listeners.remove(listener);
            }
        }

        public boolean targetMustExist() {
            return false;
        }

        synchronized void removeAllListeners() {
            m_listeners.clear();
        }

        public void unbind(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void unbind(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void rename(String oldName, String newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Object lookupLink(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Object lookupLink(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NameParser getNameParser(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NameParser getNameParser(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public String composeName(String name, String prefix) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Hashtable<?, ?> getEnvironment() throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void close() throws NamingException {
            throw new OperationNotSupportedException();
        }

        public String getNameInNamespace() throws NamingException {
            throw new OperationNotSupportedException();
        }
    }
}
