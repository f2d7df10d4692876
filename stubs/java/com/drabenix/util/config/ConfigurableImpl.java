/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Subscribes a target to one configuration element: subscribe() calls the target's public
 * callback method (taking a Configuration) with the element's settings. This stand-in has no
 * configuration store: the settings are the system properties named "element.key".
 */
public class ConfigurableImpl {

    private final Object m_target;
    private final String m_element;
    private final String m_callbackMethod;
    private final boolean m_notifyOnSubscribe;

    /**
     * @param notifyOnSubscribe whether subscribe() delivers the current settings at once
     * @param shared not used: this stand-in delivers no later changes
     */
    public ConfigurableImpl(Object target, String element, String callbackMethod, boolean notifyOnSubscribe,
            boolean shared) {
        m_target = target;
        m_element = element;
        m_callbackMethod = callbackMethod;
        m_notifyOnSubscribe = notifyOnSubscribe;
    }

    public void subscribe() {
        if (!m_notifyOnSubscribe) {
            return;
        }
        String prefix = m_element + ".";
        Properties properties = new Properties();
        Properties system = System.getProperties();
        for (String name : system.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                properties.setProperty(name.substring(prefix.length()), system.getProperty(name));
            }
        }
        try {
            Method method = m_target.getClass().getMethod(m_callbackMethod, Configuration.class);
            method.invoke(m_target, new Configuration(m_element, properties));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Configuration callback " + m_callbackMethod + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No callback " + m_callbackMethod + "(Configuration) on "
                    + m_target.getClass().getName(), e);
        }
    }
}
