/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * A qualified name: a namespace and a local part. toString() gives "namespace,local", or just
 * "local" when there is no namespace; option keys are stored in that form.
 */
public final class QName {

    private final String m_namespace;
    private final String m_localPart;

    public QName(String namespace, CharArrayReference localPart) {
        m_namespace = namespace;
        m_localPart = localPart.toString();
    }

    public String toString() {
        if (m_namespace == null || m_namespace.isEmpty()) {
            return m_localPart;
        }
        return m_namespace + "," + m_localPart;
    }
}
