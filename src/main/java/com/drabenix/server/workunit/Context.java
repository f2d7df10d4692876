package com.drabenix.server.workunit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds named context values that can be exchanged between
 * a plug-in and the code using it.
 */
public final class Context implements Serializable {
    /**
     * Fixed serialVersionUID for workunit serialization
     */
    static final long serialVersionUID = 6044459550495421882L;
    
    public static final String NAMESPACE = "namespace";
    
    /**
     * holds our attributes
     */
    private final Map m_map = new HashMap();

    /**
     * retrieves the attribute from the context
     */
    public Object getContext(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return m_map.get(key);
    }

    /**
     * retrieves a copy of the complete context map we maintain
     */
    public Map getContextAsMap() {
        // The copy is shallow: adding or removing keys on it leaves this context unchanged, but
        // the values are shared.
        return (Map) ((HashMap) m_map).clone();
    }

    /**
     * clears all contents of the context
     */
    public void removeAll() {
        m_map.clear();
    }

    /**
     * removes any contextual value
     */
    public Object removeContext(String key) {
        return m_map.remove(key);
    }

    public void setContext(String key, Object value) {
        m_map.put(key, value);
    }


    public String toString() {
        return this.getClass().getName() + "@" + hashCode() + "||" +
            m_map.toString();
    }
}
