/*
 * Application-level connection handle bound to one ManagedConnectionImpl until it is closed or
 * re-associated. A handle can hold its own AuthenticationObject: getSession prefers that object's
 * session id and otherwise asks the managed connection, and getLocalTransaction requires such a
 * session. Closing or invalidating clears all three fields. After that the checked methods throw
 * IllegalStateException, and close throws a wrapped ConnectionClosedException.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.error.eis.AnonymousTransactionAttemptException;
import com.drabenix.error.eis.ConnectionClosedException;
import com.drabenix.util.AuthenticationObject;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ConnectionImpl implements EISConnection {

    private ManagedConnectionImpl m_managedConnection;
    private AuthenticationObject  m_authenticationObject;
    private LocalTransactionImpl  m_localTransaction;

    static final String CLASS_NAME = ConnectionImpl.class.getName();

    protected ConnectionImpl(ManagedConnectionImpl managedConnection) {

        this(managedConnection, null /*AuthenticationObject */);
    }

    protected ConnectionImpl(ManagedConnectionImpl managedConnection,
                             AuthenticationObject authenticationObject) {

        assert managedConnection != null
                : "ConnectionImpl::<init>: managedConnection is null.";


        m_managedConnection = managedConnection;
        // The managed connection receives the handle's authentication object at construction, null
        // included.
        m_managedConnection.setAuthenticationObject(authenticationObject);

        m_authenticationObject = authenticationObject;
        m_localTransaction = null;



    }
    public ManagedConnectionImpl getManagedConnection() {

        return m_managedConnection;
    }

    public Interaction createInteraction() throws ResourceException {

        checkIfValid();

        return new InteractionImpl(this);
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {

        checkIfValid();

        // A transaction needs a session id from either the handle or its managed connection;
        // without one the request is rejected as anonymous.
        if (this.getSession() == null) {
          throw new EISResourceException(new
              AnonymousTransactionAttemptException());
        }

        LocalTransactionImpl transaction = null;

        if (m_localTransaction == null) {
            // Created lazily and reused afterwards.
            transaction = m_localTransaction = new LocalTransactionImpl(this);
        }
        else {
            transaction = m_localTransaction;
        }

        return transaction;
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {

        // Validity is checked first, so a closed handle reports IllegalStateException instead of
        // NotSupportedException.
        checkIfValid();

        throw new NotSupportedException("getResultSetInfo is not supported.");
    }

    public void close() throws ResourceException {
        if (m_managedConnection == null) {
           throw new EISResourceException(new ConnectionClosedException());
        }


        // invalidate runs in finally so the handle is dropped even when the managed connection
        // fails to close it.
        try {
            m_managedConnection.closeConnection(this);
        }
        finally {
            invalidate();
        }
    }

    public boolean isClosed() {

       return m_managedConnection == null;
    }


    public ConnectionMetaData getMetaData() throws ResourceException {

        checkIfValid();

        return new ConnectionMetaDataImpl(m_managedConnection);
    }

    public void associateConnection(ManagedConnectionImpl newManagedConnection) throws ResourceException {

        checkIfValid();

        // The handle leaves the old managed connection before joining the new one, and its own
        // authentication and transaction are dropped. Afterward the session comes from the new
        // managed connection.
        m_managedConnection.removeConnection(this);

        // Add the connection to the new managed connection.
        newManagedConnection.addConnection(this);

        m_managedConnection = newManagedConnection;

        m_authenticationObject = null;
        m_localTransaction = null;

    }

    public final void invalidate() {

        m_managedConnection = null;

        m_authenticationObject = null;

        m_localTransaction = null;
    }

    /**
     * For example, setSessionID("abc") makes getSession return "abc" through a new
     * AuthenticationObject with zero and empty strings for its other fields. Passing null or ""
     * removes that object, and the managed connection's session is used again.
     */
    public void setSessionID(String sessionID) throws ResourceException {

      // Empty session should be null, it's invalid.
      if ( (sessionID == null) || (sessionID.length() == 0) ) {
        m_authenticationObject = null;
      }
      else {
        // Act as logged in by reassigning the
        // AuthenticationObject with the new session id.
        m_authenticationObject = new AuthenticationObject(sessionID, 0L, "", "");
      }
    }

    public String getSessionID() throws ResourceException {
      return getSession();
    }

    final String getSession() {
      return m_authenticationObject == null ? m_managedConnection.getSessionID() :
          m_authenticationObject.getSessionID();
    }

    private void checkIfValid() {

        if (null == m_managedConnection) {
            // IllegalStateException is unchecked, so callers see it even though the methods
            // declare only ResourceException.
            throw new IllegalStateException("The connection is invalid.");
        }
    }

}
