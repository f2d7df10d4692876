/*
 * Identifies a remote endpoint by remote host, remote port and listen port, joined with ":" into
 * one string that serves as its text form and as the only basis for equality and hashing.
 */
package com.drabenix.connector.manager;

import java.io.Serializable;

public final class NameSpace implements Serializable {    
    private static final String SEPARATOR = ":";

    private final String m_remoteHost;
    private final String m_remotePort;
    private final String m_listenPort;
    private final String m_fullNameSpace;

    NameSpace(final String remoteHost, final String remotePort, final String listenPort){
        m_remoteHost = remoteHost;
        m_remotePort = remotePort;
        m_listenPort = listenPort;
        // Built once because all three parts are final; for example "host", "80" and "9000" give
        // "host:80:9000".
        m_fullNameSpace = m_remoteHost + SEPARATOR + m_remotePort + SEPARATOR + m_listenPort;
    }

    public final String getRemoteHost(){
        return m_remoteHost;
    }

    public final String getRemotePort(){
        return m_remotePort;
    }

    public final String getListenPort(){
        return m_listenPort;
    }

    public final String toString(){
        return m_fullNameSpace;
    }

    /**
     * Compares text forms only, so any object whose toString matches is equal; a null argument
     * throws NullPointerException.
     */
    public final boolean equals(final Object compareObj){
        return this.toString().equals(compareObj.toString());
    }

    public final int hashCode(){
        return toString().hashCode();
    }
}
