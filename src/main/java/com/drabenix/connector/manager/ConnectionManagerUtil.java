package com.drabenix.connector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants and static helpers shared by the connection manager. All logging goes through one
 * process-wide ConnectionLogManager, which may be unset.
 */
public class ConnectionManagerUtil
{
	public static final String UNLIMITED = "UNLIMITED";
	public static final int MAX_TIMEOUT = Integer.MAX_VALUE;
	public static final String TIMEOUT_KEY = "connectionTimeout";
	public static final String MAX_CONCRETE_KEY = "maximumConcreteDataLength";
	public static final String REMOTE_PORT_KEY = "remotePort";
	public static final String REMOTE_HOST_KEY = "remoteHost";
	public static final String LOCAL_PORT_KEY  = "port";
	public static final String RETRY_COUNT_KEY = "retryCount";
	public static final String RETRY_DELAY_KEY = "retryDelay";
	public static final String MIN_CAPACITY_KEY = "minCapacity";
	public static final String MAX_CAPACITY_KEY = "maxCapacity";
	public static final String MAX_IDLE_TIME_KEY = "maxIdleTime";
	public static final int DEFAULT_MIN_CONNECTIONS = 5;
	public static final int DEFAULT_MAX_CONNECTIONS = 250;
	/**
	 * 60 * 1000 = 60000 ms, one minute.
	 */
	public static final long DEFAULT_MAX_CONNECTION_IDLE_TIME = 60 * 1000;
	public static final String DEBUG_KEY = "debug.connections";
	public static final String CLIENT_LOG_NAME = "connection.log";
	/**
	 * Read once when the class loads, upper-cased, and defaults to OFF. Later changes to the
	 * system property are not seen.
	 */
	public static String DEBUG_LEVEL = System.getProperty(DEBUG_KEY,
																												"OFF").
	toUpperCase();

	public static final String DEBUG_OFF = "OFF";
	public static final int NO_CLIENT_LISTEN_PORT = -1;
	/**
	 * Set an object to tell the connection consumer thread to switch to shutdown mode.
	 */
	public static final Integer SHUTDOWN_MESSAGE_INDICATOR = new Integer( -1);
	/**
	 * Used to set the target for the shutdown message.
	 */
	public static final PeerAddress SHUTDOWN_MESSAGE_TARGET = new PeerAddress("0",
			"0", "0");
	public static final PeerAddress LOCAL_PEER_ADDRESS = new PeerAddress("-1",
			"local", "-1");
	public static final int BLOCK_SIZE = 1024;

	/**
	 * This is the value returned from getTimedOutCause() when the operation did
	 * not finish in the allowed time.
	 */
	protected static final int TIMEOUT_STANDARD = 0;
	/**
	 * This is the value returned from getTimedOutCause() when an IO exception
	 * occurred.
	 * @see getTimedOutCause()
	 */
	public static final int TIMEOUT_IOEXCEPTION = 1;
	/**
	 * This is the value returned from getTimedOutCause() when the operation was
	 * aborted.
	 * @see getTimedOutCause()
	 */
	public static final int TIMEOUT_ABORT = 2;
	/**
	 * This is the value returned from getTimedOutCause() when the stream was
	 * close prematurely.
	 * @see getTimedOutCause()
	 */
	public static final int TIMEOUT_PREMATURE_CLOSE = 3;

	/**
	 * This is the message returned from getTimedOutCause() when an IO exception
	 * occurred.
	 *
	 * @see getTimedOutCause()
	 */
	public static final String TIMEOUT_IOEXCEPTION_MESSAGE =
		"An IO Error occurred while transmitting the data";
	/**
	 * This is the message returned from getTimedOutCause() when the operation
	 * did not finish in the allowed time.
	 *
	 * @see getTimedOutCause()
	 */
	public static final String TIMEOUT_STANDARD_MESSAGE =
		"The operation did not complete within the allowed amount of time";
	/**
	 * This is the message returned from getTimedOutCause() when the stream was
	 * close prematurely.
	 *
	 * @see getTimedOutCause()
	 */
	public static final String TIMEOUT_PREMATURE_CLOSE_MESSAGE =
		"There was unread data left on the stream when close was called";

	/**
	 * this is the default number of milliseconds that a timing out
	 * <code>InputStream</code> waits on reads.
	 */
	// 5 minutes
	public static final long DEFAULT_READ_TIMEOUT_LENGTH = 5 * 60 * 1000;

	public static final int HEX_DUMP_OFFSET_SIZE = 20;
	private static ConnectionLogManager m_logManager;
	/**
	 * Accessed only inside the synchronized methods below, so all access is guarded by the class
	 * lock.
	 */
	private static final Map<Object, StreamTerminator> STREAM_TERMINATORS = new HashMap<Object, StreamTerminator>();
/**
 * This key is used to enable/disable secure communication.
 */
public static final String SSL_KEY = "ssl";

	/**
	 * Private constructor for UTILITY CLASS
	 */
	private ConnectionManagerUtil() {}

	public static void setLogManager(ConnectionLogManager logManager)
	{
		m_logManager = logManager;
	}


	/**
	 * Maps a cause code to its message. Any code not listed, including TIMEOUT_STANDARD, gets the
	 * standard message.
	 */
	public static String getTimeoutCause( int cause )
	{
		String causeMessage = null;
		switch ( cause )
		{
			case ConnectionManagerUtil.TIMEOUT_IOEXCEPTION:
			{
				causeMessage = ConnectionManagerUtil.TIMEOUT_IOEXCEPTION_MESSAGE;
				break;
			}
			case ConnectionManagerUtil.TIMEOUT_ABORT:
			{
				causeMessage = ConnectionManagerUtil.TIMEOUT_STANDARD_MESSAGE;
				break;
			}
			case ConnectionManagerUtil.TIMEOUT_PREMATURE_CLOSE:
			{
				causeMessage =
					ConnectionManagerUtil.TIMEOUT_PREMATURE_CLOSE_MESSAGE;
				break;
			}
			default:
			{
				causeMessage = ConnectionManagerUtil.TIMEOUT_STANDARD_MESSAGE;
			}
		}
		return causeMessage;
	}

	/**
	 * Takes the terminator registered under owner out of the map, so a registered terminator is
	 * handed back only once. If none is registered, a new unregistered one is created.
	 */
	public static synchronized StreamTerminator createStreamTerminator( Object owner )
	{
		StreamTerminator toReturn = STREAM_TERMINATORS.remove( owner );
		if( toReturn == null )
		{
			toReturn = new StreamTerminator();
		}
		return toReturn;
	}
	
	/**
	 * Replaces any terminator already stored for the identifier. An entry stays in the map until
	 * it is taken by createStreamTerminator or removed.
	 */
	public static synchronized void addUpdatingStreamTerminator(Object operationIdentifier, StreamTerminator terminator)
	{
		STREAM_TERMINATORS.put( operationIdentifier, terminator );
	}

	public static synchronized void removeStreamTerminator( Object owner )
	{
		STREAM_TERMINATORS.remove( owner );
	}

	/**
	 * With no manager set, events are dropped silently, isLoggingEnabled reports false and the
	 * listener is null.
	 */
	public static void logConnectionEvent(LogEvent event)
	{
		if (m_logManager != null)
		{
			if (m_logManager.isLoggingEnabled(event))
			{
				m_logManager.logConnectionEvent(event);
			}
		}
	}

	public static boolean isLoggingEnabled(LogEvent event)
	{
		if (m_logManager != null)
		{
			return m_logManager.isLoggingEnabled(event);
		}
		else
		{
			return false;
		}
	}

	public static LogListener getConnectionLogListener()
	{
		if (m_logManager != null)
		{
			return m_logManager.getConnectionLogListener();
		}
		else
		{
			return null;
		}
	}
}
