package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.server.workunit.documents.SessionResponse;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * An implementation of the <code>javax.resource.spi.LocalTransaction</code>
 * interface in support of the RDTA Connector Architecture 
 * (i.e. JCA). It provides a mechanism for the JCA <code>ResourceAdapter</code>
 * to create and manage local transactions. 
 */
public class LocalTransactionImpl implements LocalTransaction {
    
    //
    // Attributes
    //
    
    /**
     * The <code>com.drabenix.connector.jca.spi.ManagedConnectionImpl</code>
     * associated with this local transaction
     */
    protected final ManagedConnectionImpl m_managedConnection;
    
    /**
     * To track if transaction was started through a CCI call.
     */
    protected boolean m_cciTransaction;
    
    /**
     * Debugging flag
     */
    private static final boolean DEBUG = false;
    
    /**
     * The name of this class for debugging purposes
     */
    private static final String CLASS_NAME = LocalTransactionImpl.class.getName();
    
    //
    // Constructor
    //
    
    
    /**
     * Constructs a <code>LocalTransactionImpl</code> instance
     *
     * @param managedConnection the <tt>ManagedConnectionImpl</tt> instance
     */
    public LocalTransactionImpl(ManagedConnectionImpl managedConnection) 
                throws ResourceException {
     
        // Transactions start as non-CCI, and this flag is sent with every XA request.
        m_managedConnection = managedConnection;
        m_cciTransaction = false;
    }
    
    //
    // Interface
    //
    
    /**
     * Begin a local transaction. It is up to the application to manage concurrent
     * local transactions.
     *
     * @throws ResourceException if a problem occurs during transaction start
     **/ 
    public void begin() throws ResourceException {
        // Begin, commit and rollback share one request path. They differ only in the operation
        // type and the response reader.
        execute("begin");
    }
    
    /**
     * Commit the current local transaction
     *
     * @throws ResourceException if a problem occurs during transaction commit
     **/    
    public void commit() throws ResourceException {
        execute("commit");
    }
    
    /**
     * Rolls back the current local transaction
     *
     * @throws ResourceException if a problem occurs during transaction rollback
     **/
    public void rollback() throws ResourceException {
        execute("rollback");
    }

    //------------------------------------------------------------------------
    // Helper methods
    //------------------------------------------------------------------------
    
    /** 
     * Get the sessionID associated with connection
     * @return sessionID otherwise exception thrown
     */
    protected String getSessionID() throws ResourceException {
        return m_managedConnection.getSessionID();
    }
    
    /**
     * Begins, commits or rolls back the current transaction
     *
     * @param type the type of operation to be submitted to the
     *             manager facade
     * @throws ResourceException if an error occurs 
    */
    private void execute(String type) throws ResourceException {

        InputStream inputStream = null;
        
        try {
            SessionRequest request = new SessionRequest();
            // The session id is fetched inside the try, so its failure is wrapped like any other.
            request.setSessionToken( getSessionID() );
	
            // Type strings match case-insensitively. The operation set here and the response
            // reader below must be chosen for the same type, or the response is parsed with the
            // wrong reader.
            if (type.equalsIgnoreCase("commit")) {
                request.setOperationType(SessionRequest.COMMIT_OPERATION);
            } else if (type.equalsIgnoreCase("rollback")) {
                request.setOperationType(SessionRequest.ROLLBACK_OPERATION);
            } else if (type.equalsIgnoreCase("begin")) {
                request.setOperationType(SessionRequest.BEGIN_OPERATION);
            }
            
            inputStream = m_managedConnection.getManagerFacade().execute(request);
            
            if (type.equalsIgnoreCase("commit")) {
                SessionResponse.readCommitResponse(new DataInputStream(inputStream));
            } else if (type.equalsIgnoreCase("rollback")) {
                SessionResponse.readRollbackResponse(new DataInputStream(inputStream));
            } else if (type.equalsIgnoreCase("begin")) {
                SessionResponse.readBeginResponse(new DataInputStream(inputStream));
            }
        } catch (Exception e) {
            // Every failure is logged and rethrown as a TransactionExecuteFailedException that
            // names the type. If getLogWriter itself throws, that ResourceException leaves
            // instead.
            e.printStackTrace(m_managedConnection.getLogWriter());
            TransactionExecuteFailedException te = new TransactionExecuteFailedException(e);
            te.setArguments(type);
            throw new EISResourceException(te);
        } finally {
            //need to always close the input stream in order to free up the 
            //associated resources.
            if (inputStream != null) {
                // Closing runs on both success and failure. An exception from close itself is
                // logged rather than thrown.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace(m_managedConnection.getLogWriter());
                }
            }
        }
    }
    
    /**
     * Logs informational messages
     *
     * @param methodName
     * @param message
     */
    private void log(String methodName, String message) {
        String str = CLASS_NAME + "::" + methodName + "(): " + message + ".";
        try {
            m_managedConnection.getLogWriter().println(str);
        } catch (ResourceException re) {
            re.printStackTrace();
            System.out.println(str);
        }
    }
    
    // ------------------------------------------------------------------------
    // XA support
    // ------------------------------------------------------------------------
    
    
   /**
    * Used internally to send the manager facade the request
    * to execute the XA function name specified.
    * <p>
    * Failures are logged to the log writer and reach the caller as an
    * <code>XAException</code>.
    *
    * @param xid
    * @param requestedXAFunctionName the XA function to be executed
    * @param flags
    */
    public void execute(Xid xid, String requestedXAFunctionName, int flags) 
                throws XAException {
        
        // As in the local operations, every failure is wrapped; here it leaves as the cause of an
        // XAException. A null xid fails inside the try and is reported the same way.
        InputStream inputStream = null;
        
        try {
            SessionRequest request = new SessionRequest();
            request.setSessionToken( getSessionID() );
      
            // The CCI flag and the string form of the xid travel together with the XA function
            // name and flags.
            request.setOperationType(SessionRequest.XA_OPERATION);
	        request.setCci( m_cciTransaction );
            request.setXid( xid.toString() );
            
            request.setXaFunctionName(requestedXAFunctionName);
            request.setFlags(flags);
            
            inputStream = m_managedConnection.getManagerFacade().execute(request);
            
            SessionResponse.readXAResponse(new DataInputStream(inputStream));
        } catch (Exception e) {
            try {
                e.printStackTrace(m_managedConnection.getLogWriter());
                TransactionExecuteFailedException te = new TransactionExecuteFailedException(e);
                te.setArguments(requestedXAFunctionName);
                throw new EISResourceException(te);
            } catch (ResourceException re) {
                XAException xe = new XAException(XAException.XAER_RMERR);
                xe.initCause(re);
                throw xe;
            }
        } finally {
            //need to always close the input stream in order to free up the 
            //associated resources.
            if (inputStream != null) {
                try {
                    // Errors from close and from fetching the log writer are both dropped here.
                    inputStream.close();
                } catch (Exception e) {
                    try {
                        e.printStackTrace(m_managedConnection.getLogWriter());
                    } catch (ResourceException ignored) {
                    }
                }
            }
        }
    }
}
