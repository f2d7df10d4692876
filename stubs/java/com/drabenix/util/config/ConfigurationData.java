/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

import java.util.Properties;

/**
 * The settings of one element of a configuration document.
 */
public class ConfigurationData extends Configuration {

    public ConfigurationData(String element, Properties properties) {
        super(element, properties);
    }
}
