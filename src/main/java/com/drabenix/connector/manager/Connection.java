/*
 * Wraps one socket as either a reader or a writer connection, sets up its streams, and counts how
 * many of those streams are handed out. Each getInputStream or getOutputStream call counts up and
 * each release counts down. At zero, the owning ConnectionPeer gets the connection back through
 * makeConnectionAvailable. If close is called while streams are still out, the owner is told
 * through releaseConnection instead. Equality and hashing rest on the info string built from the
 * type and the two ports.
 */
package com.drabenix.connector.manager;

import com.drabenix.connector.manager.server.ReaderConnectionPeer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class Connection
{
	public static final short READER = 1;
	public static final short WRITER = 2;

	private final Socket m_socket;

	private ConnectionLogManager m_logManager;

	private final String m_info;
	private final boolean m_isConnectionLocal;

	private boolean m_isClosed;

	private ConnectionPeer m_owner;

	private InputStream m_inputStream;
	private OutputStream m_outputStream;

	private int m_reuseCounter;
	
	/**
	 * Counts streams handed out and not yet released; release never lets it go below zero.
	 */
	private short m_streamRefCount;
	private final short m_type;

	public Connection(Socket socket, short type, ConnectionLogManager logManager)
	{
		super();
		m_socket = socket;
		m_type = type;
		m_reuseCounter = 0;
		m_logManager = logManager;

		try
		{
			// Only readers get a 10-second read timeout; writers leave the socket's timeout
			// unchanged.
			if (m_type == Connection.READER)
				m_socket.setSoTimeout(10000);
		}
		catch (SocketException ex)
		{
			if (m_logManager.isLoggingEnabled(LogEvent.WARN))
			{
				LogEvent log = LogEvent.WARN.newFor(m_logManager.getConnectionLogListener());
				log.set("exception", ex);
				log.set("message", "Set TCP no delay failed, this may cause remote connections to operate slowly.");
				m_logManager.logConnectionEvent(log);
			}
		}

		m_isConnectionLocal = m_socket.getInetAddress().getHostAddress().equals(m_socket.getLocalAddress().getHostAddress());

		try
		{
			if (m_type == Connection.WRITER)
			{
				m_outputStream = m_socket.getOutputStream();
				m_inputStream = m_socket.getInputStream();
			}
			else
			{
				m_inputStream = new java.io.BufferedInputStream(m_socket.getInputStream()); // marks, for SocketListener.readSerialized
				m_outputStream = m_socket.getOutputStream();
			}
		}
		catch (IOException e)
		{
			if (m_logManager.isLoggingEnabled(LogEvent.ERROR))
			{
				LogEvent event = LogEvent.ERROR.newFor(m_logManager.getConnectionLogListener());
				event.set("exception", e);
				m_logManager.logConnectionEvent(event);
			}
			// No owner is set yet during construction, so this only closes the streams that did
			// open, and the socket.
			close();
		}

		UnsyncStringBuffer usb = new UnsyncStringBuffer();
		if (type == WRITER)
		{
			usb.append("writer ");
		}
		else
		{
			usb.append("reader ");
		}
		usb.append(m_socket.getLocalPort());
		usb.append(':');
		usb.append(m_socket.getPort());
		// For example, a writer on local port 5000 talking to remote port 40123 gets the info
		// "writer 5000:40123".
		m_info = usb.toString();
		if (m_logManager.isLoggingEnabled(LogEvent.DEBUG))
		{
			LogEvent connect = LogEvent.DEBUG.newFor(m_logManager.getConnectionLogListener());
			connect.set("message", "Connection Established: " + m_info);
			m_logManager.logConnectionEvent(connect);
		}
	}

	public final void incrementReuseCount()
	{
		m_reuseCounter++;
	}

	public final int getReuseCount()
	{
		return m_reuseCounter;
	}

	public final void setSO_Timeout(int timeout) throws IOException
	{
		m_socket.setSoTimeout(timeout);
	}

	public final void setOwner(ConnectionPeer owner)
	{
		m_owner = owner;
	}

	public Socket getSocket()
	{
		return m_socket;
	}

	public final InputStream getInputStream()
	{
		m_streamRefCount++;
		return m_inputStream;
	}

	public final OutputStream getOutputStream()
	{
		m_streamRefCount++;
		return m_outputStream;
	}

	public final short getType()
	{
		return m_type;
	}

	public final void releaseInputStream()
	{
		release();
	}

	public void releaseOutputStream()
	{
		release();
	}

	public final boolean isConnectionLocal()
	{
		return m_isConnectionLocal;
	}

	public String toString()
	{
		return m_info;
	}
	
	public final boolean isClosed()
	{
		return m_isClosed;
	}

	/**
	 * Checks to see if this is the same as the given object.
	 * 
	 * @param	object	the object to compare.
	 * @return	boolean	true if the object is a connection with the same info string.
	 */
	public boolean equals(Object object)
	{
		try
		{
			// A null argument, or one of another type, throws inside the try and is reported as
			// not equal.
			Connection connection = (Connection) object;
			return m_info.equals(connection.m_info);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/***
	 * Retrieves a hash code for this object.
	 *
	 * @return	int	the hash code
	 */
	public int hashCode()
	{
		return m_info.hashCode();
	}
	
	public void registerSessionToken(String sessionToken)
	{
		// Session tokens are forwarded only to reader peers; for any other owner, or no owner, the
		// call does nothing.
		if (m_owner instanceof ReaderConnectionPeer)
		{
			((ReaderConnectionPeer)m_owner).registerSessionToken(sessionToken);
		}
	}
	
	public void unregisterSessionToken(String sessionToken)
	{
		if (m_owner instanceof ReaderConnectionPeer)
		{
			((ReaderConnectionPeer)m_owner).unregisterSessionToken(sessionToken);
		}
	}

	public final void close()
	{
		closeSocket();
		// With streams still checked out, the owner is notified through releaseConnection;
		// otherwise, or with no owner, only the socket is closed.
		if ((m_owner != null) && (m_streamRefCount > 0))
		{
			m_owner.releaseConnection(this);
		}
	}

	public final void closeSocket()
	{
		m_isClosed = true;
		if (m_logManager.isLoggingEnabled(LogEvent.INFO))
		{
			LogEvent log = LogEvent.INFO.newFor(m_logManager.getConnectionLogListener());
			log.set("message", "Connection Closed: " + m_info);
			m_logManager.logConnectionEvent(log);
		}

		try
		{
			// The nested finally blocks make sure the output stream and the socket are still
			// closed when closing an earlier stream throws; only IOException is caught and logged.
			try
			{
				if (m_inputStream != null)
				{
					IO.close(m_inputStream);
				}
			}
			finally
			{
				try
				{
					if (m_outputStream != null)
					{
						IO.close(m_outputStream);
					}
				}
				finally
				{
					m_socket.close();
				}
			}
		}
		catch (IOException e)
		{
			if (m_logManager.isLoggingEnabled(LogEvent.ERROR))
			{
				LogEvent log = LogEvent.ERROR.newFor(m_logManager.getConnectionLogListener());
				log.set("message", "conn=" + m_info);
				log.set("exception", e);
				m_logManager.logConnectionEvent(log);
			}
		}
	}

	/**
	 * Once the count is zeroed, a later close will not notify the owner.
	 */
	public final void resetRefCount()
	{
		m_streamRefCount = 0;
	}

	private void release()
	{
		if (m_streamRefCount > 0)
		{
			--m_streamRefCount;
		}
		// Only the release that brings the count to zero hands the connection back to its owner,
		// keyed by type.
		if ((m_owner != null) && (m_streamRefCount == 0))
		{
			m_owner.makeConnectionAvailable(m_type, this);
		}
	}
}
