/*
 * Immutable holder of the user name, password and optional default database URI that
 * ConnectionFactoryImpl.getConnection(ConnectionSpec) copies into a ConnectionRequestInfoImpl.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.ConnectionSpec;

public final class ConnectionSpecImpl implements ConnectionSpec {

    final String m_userName;
    final String m_password;

    final String m_dbURI;

    public ConnectionSpecImpl(String userName, String password) {

        // Leaves the database URI null.
        this(userName, password, null);
    }

    public ConnectionSpecImpl(String userName, String password,
    String dbURI) {

        m_userName = userName;
        m_password = password;
        m_dbURI    = dbURI;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getPassword() {
        return m_password;
    }

    public String getDefaultDatabaseURI() {
        return m_dbURI;
    }
}
