/*
 * Stand-in for the maker's util library (com.drabenix.util.config), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.config;

import java.util.Properties;

/**
 * One configured instance's settings: the instance id (e.g. "Primary") and the composite id,
 * the naming name its changes are bound under. clone() keeps both (Hashtable.clone copies the
 * object as it is).
 */
@SuppressWarnings("serial")
public class ConfigurationProperties extends Properties {

    private final String m_instanceId;
    private final String m_compositeId;

    public ConfigurationProperties(String instanceId, String compositeId) {
        m_instanceId = instanceId;
        m_compositeId = compositeId;
    }

    public String getInstanceId() {
        return m_instanceId;
    }

    public String getCompositeId() {
        return m_compositeId;
    }
}
