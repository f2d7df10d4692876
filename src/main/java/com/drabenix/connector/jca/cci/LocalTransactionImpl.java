package com.drabenix.connector.jca.cci;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;

/**
 * <p>This class represents a transaction enlisted by an application component. The transaction is local to
 * the resource manager (local resources). The class is based on the LocalTransactionImpl class of SPI.
 * The SPI class is used for responsibility delegation.</p>
 * 
 */
public final class LocalTransactionImpl extends com.drabenix.connector.jca.spi.LocalTransactionImpl implements LocalTransaction {

	// class of the managed connection
	private final ConnectionImpl m_connection;

	// members for logging
	private static final boolean DEBUG = false;
	private static final String CLASS_NAME = LocalTransactionImpl.class.getName();

	/**
	 * Instanciates a local transaction.
	 * 
	 * The CCI local transaction impementation delegates the work to the SPI operation,
	 * and calls the CCI events as required by the specification.
	 */
	LocalTransactionImpl(ConnectionImpl connection) throws ResourceException {

		super(connection.getManagedConnection());
		m_cciTransaction = true;

		m_connection = connection;
	}

	/**
	 * @see javax.resource.spi.LocalTransaction#begin()
	 */
	public void begin() throws ResourceException {

		// A failure is held until the listeners have been told. LOCAL_TRANSACTION_STARTED is sent
		// with the exception on failure or null on success, and the exception is rethrown
		// afterwards.
		ResourceException rex = null;

		try {

			super.begin();
		}
		catch(ResourceException rex2) {

			rex = rex2;
    }

		// notify the listeners of this connector service
		m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, rex);

		// re-throw the exception
		if (rex != null) {

			throw rex;
		}
	}

	/**
	 * @see javax.resource.spi.LocalTransaction#commit()
	 */
	public void commit() throws ResourceException {

		// Same pattern as begin: listeners hear of the commit, with any failure attached, before
		// that failure is rethrown.
		ResourceException rex = null;

		try {

			super.commit();
		}
		catch(ResourceException rex2) {

			rex = rex2;
    }

		// notify the listeners of this connector service
		m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, rex);

		// re-throw the exception
		if (rex != null) {

			throw rex;
		}
	}

	/**
	 * @see javax.resource.spi.LocalTransaction#rollback()
	 */
	public void rollback() throws ResourceException {

		// Same pattern as begin: listeners hear of the rollback, with any failure attached, before
		// that failure is rethrown.
		ResourceException rex = null;

		try {

			super.rollback();
		}
		catch(ResourceException rex2) {

			rex = rex2;
    }

		// notify the listeners of this connector service
		m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, rex);

		// re-throw the exception
		if (rex != null) {

			throw rex;
		}
	}

	/**
	 * Returns the session object.
	 */
	protected final String getSessionID() throws ResourceException {

		String id;

		// get the id from the connection manager
		id = m_connection.getSession();
		// The session held by the CCI connection takes precedence. The SPI level is asked only
		// when it has none.
		if (id == null) {

			// default behaviour, get the id from the SPI level
			id = super.getSessionID();
		}

		return id;
	}

	// instance context logging method
	private void log(String methodName, String message) {

		// E.g. methodName "commit" and message "done" give "<class name>::commit(): done."
		String methodSignature = CLASS_NAME + "::" + methodName + "(): " + message + '.';
		try {

			m_managedConnection.getLogWriter().println(methodSignature);
		}
		catch (ResourceException e) {

			// Falls back to standard output when the log writer cannot be obtained.
			e.printStackTrace();
			System.out.println(methodSignature);
		}
	}
}
