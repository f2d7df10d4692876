/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

import java.util.Properties;

/**
 * The settings of one configuration element.
 */
public class Configuration {

    private final String m_element;
    private final Properties m_properties;

    public Configuration(String element, Properties properties) {
        m_element = element;
        m_properties = properties;
    }

    public Properties getProperties() {
        return m_properties;
    }

    public String toString() {
        return m_element + m_properties;
    }
}
