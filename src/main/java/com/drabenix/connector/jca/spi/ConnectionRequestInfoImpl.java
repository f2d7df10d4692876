package com.drabenix.connector.jca.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * An implementation of the <tt>javax.resource.spi.ConnectionRequestInfo</tt>
 * interface.
 */
public class ConnectionRequestInfoImpl implements ConnectionRequestInfo {
    
    // The information about Server Socket and RDTA User Credentials
    private final String m_user;
    private final String m_password;
    private final String m_dbURI ;
    private final String m_remoteHost; 
    private final int m_remotePort ;
    private final int m_listenPort ;
    /**
     * This string is the sole basis of equals and hashCode, which keeps the two consistent.
     */
    private final String m_key;
    
    /**
     * Constructs a <code>ConnectionRequestInfoImpl</code> instance.
     *
     * @param remoteHost the remote hostname
     * @param remotePort the remote port
     * @param listenPort the listening port for any callbacks from the server
     */
    public ConnectionRequestInfoImpl(String remoteHost, 
                                     int remotePort, 
                                     int listenPort) {
        this.m_remotePort = remotePort;
        this.m_remoteHost = remoteHost;
        this.m_listenPort = listenPort;
        
        // null UserCredentials.
        this.m_user = null;
        this.m_password = null;
        this.m_dbURI = null;
        
        // Example: host alpha, listen port 80 and remote port 90 give alpha8090. The user fields
        // are left null.
        this.m_key = this.m_remoteHost + this.m_listenPort + this.m_remotePort;
    }
    
    /**
     * Constructs a <code>ConnectionRequestInfoImpl</code> instance.
     *
     * @param user the user name
     * @param password the password of the user
     */
    public ConnectionRequestInfoImpl(String user, String password) {
        // Delegates with a null database URI.
        this( user, password, null );
    }
    
    /**
     * Constructs a <code>ConnectionRequestInfoImpl</code> instance.
     *
     * @param user the user name
     * @param password the password of the user
     * @param dbURI the default database uri
     */
    public ConnectionRequestInfoImpl(String user, String password, String dbURI ) {
        this.m_user = user;
        this.m_password = password;
        this.m_dbURI = dbURI;
        
        // invalid Server Socket information
        this.m_remotePort = -1;
        this.m_remoteHost = ""; 
        this.m_listenPort = -1 ;
        // Example: user u1 and password pw give u1pw, and a null user contributes the text null.
        // The database URI is not part of the key, so two instances that differ only in their URI
        // are equal.
        this.m_key = this.m_user + password;
    }
    
    
    /**
     * Get the user name
     * @return the user name
     */
    public String getUser() {
        return m_user;
    }
    
    /**
     * Get the password
     * @return The password
     */
    public String getPassword() {
        return m_password;
    }
    
    /**
     * Get the DB URI.
     * @return The database URI or <code>null</code> if no URI is specified
     */
    public String getDefaultDatabaseURI() {
        return m_dbURI;
    }


    //
    // Server socket information
    //
    /**
     * Get the remote host name
     * @return The String representing the host name
     */
    public String getRemoteHost() {
        return m_remoteHost;
    }
    
    /**
     * Get the remote host port
     * @return The remote host port number
     */
    public int getRemotePort() {
        return m_remotePort;
    }
    
    /**
     * Get the local listen port
     * @return The local listen port number
     */
    public int getListenPort() {
        return m_listenPort;
    }
    
    /**
     * Implementation of equals based on the Server Socket information or the
     * User information this object was constructed with.
     * 
     * @param obj the connection info object
     * @return True if equal, false otherwise
     */
    public boolean equals(Object obj) {
        try {
            // A null argument or one of another type throws inside the try and yields false.
            ConnectionRequestInfoImpl info = (ConnectionRequestInfoImpl) obj;
            if (this.m_key.equals(info.m_key)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns a hashcode for this object.
     *
     */
    public int hashCode() {
        return m_key.hashCode();
    }
}
