/*
 * Holds the shared state for one connection peer: pool limits, idle and timeout settings, and the
 * remote and local addresses. The constructor parses the limits and times from the given
 * Properties and falls back to ConnectionManagerUtil defaults for any missing or unparsable value.
 * init then stores the addresses and may override the settings from a second Properties object.
 * updateConfiguration changes the settings later and writes them back into the original
 * Properties. The inner context exposes the current limits to a ProcessorContext consumer. A
 * timeout, or shutdown, clears the host and ports.
 */
package com.drabenix.connector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.ntask.ProcessorContext;

import java.util.Properties;

/**
 * Subclasses supply releaseConnection; the rest of the state handling is shared here.
 */
public abstract class ConnectionPeer
implements Timeoutable
{
    protected boolean m_isInitialized;
    protected PeerAddress m_remotePeerAddress;
    protected PeerAddress m_localPeerAddress;
    protected String m_remoteHost;    
    protected int m_remotePort;
    protected int m_localPort;
    /**
     * Kept as the caller's own object, so values written by updateConfiguration are visible to
     * anyone holding that Properties reference.
     */
    protected final Properties m_connectionProperties;
    /**
     * hasExpired compares this directly with System.currentTimeMillis(), so it acts as an absolute
     * instant there.
     */
    protected long m_timeoutTime;
    protected int m_maxConnections;
    protected int m_minConnections;
    /**
     * An "unlimited" setting is stored as Integer.MAX_VALUE, not Long.MAX_VALUE.
     */
    protected long m_maxConnectionIdleTime;               
    /**
     * Changed only inside the synchronized getPoolCount.
     */
    private static int m_PoolCount = 0;
    private ConnectionLogManager m_connectionLogManager;

    protected final ConnectionPeerContext m_context;

    public ConnectionPeer( Properties connectionProperties )
    {
        m_connectionProperties = connectionProperties;

        try
        {
            // A missing key makes getProperty return null, so trim throws; that exception and any
            // parse failure both land in the catch and set the default minimum.
            m_minConnections = Integer.parseInt( connectionProperties.getProperty( ConnectionManagerUtil.MIN_CAPACITY_KEY ).trim() );
            
            if ( m_minConnections > ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS )
            {
                logWarning( "Minimum connection value too high, resetting to 50" );
                m_minConnections = ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS;
            }
        }
        catch ( Exception nfe )
        {
            m_minConnections = ConnectionManagerUtil.DEFAULT_MIN_CONNECTIONS;
        }

        try
        {
            m_maxConnections = Integer.parseInt( connectionProperties.getProperty( ConnectionManagerUtil.MAX_CAPACITY_KEY ).trim() );

            // Keeps max at least min, e.g. min 10 and max 5 give max 10. The default in the catch
            // below is not compared with the minimum.
            if ( m_maxConnections < m_minConnections )
            {
                m_maxConnections = m_minConnections;
            }
        }
        catch ( Exception nfe )
        {
            m_maxConnections = ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS;                           
        }
        
        // The empty default means a missing key fails Long.parseLong and takes the default idle
        // time.
        String maxIdleTime = connectionProperties.getProperty( ConnectionManagerUtil.MAX_IDLE_TIME_KEY, "" ).trim(); 
        try
        {
            // Matched ignoring case.
            if ( maxIdleTime.equalsIgnoreCase( ConnectionManagerUtil.UNLIMITED ))
            {            
                m_maxConnectionIdleTime = Integer.MAX_VALUE;
            }
            else
            {
                m_maxConnectionIdleTime = Long.parseLong( maxIdleTime );
            }
        }
        catch ( Exception nfe )
        {
            m_maxConnectionIdleTime = ConnectionManagerUtil.DEFAULT_MAX_CONNECTION_IDLE_TIME;
        }

        // Parsed like the idle time: "unlimited" gives Integer.MAX_VALUE, and a missing or bad
        // value gives DEFAULT_READ_TIMEOUT_LENGTH.
        String timeout = connectionProperties.getProperty( ConnectionManagerUtil.TIMEOUT_KEY, "" ).trim();
        try
        {
            if ( timeout.equalsIgnoreCase( ConnectionManagerUtil.UNLIMITED ))
            {
                m_timeoutTime = Integer.MAX_VALUE;
            }
            else
            {
                m_timeoutTime = Long.parseLong( timeout );
            }
        }
        catch ( Exception nfe )
        {
            m_timeoutTime = ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH;
        }
            
        // Built last; its getters read the outer fields at call time, so later changes show
        // through.
        m_context = new ConnectionPeerContext();
    }

    public abstract void releaseConnection( Connection connection );

    /**
     * Does nothing here; subclasses may override it.
     */
    public void makeConnectionAvailable( short connectionType, Connection connection )
    {
    }

    /**
     * Acts only while m_isInitialized is false. A null Properties leaves the constructor's
     * settings as they are.
     */
    public void init( PeerAddress remotePeerAddress, PeerAddress localPeerAddress, Properties connectionProperties )
    {
        if ( !m_isInitialized )
        {
            if ( connectionProperties != null )
            {            
                extractProperties( connectionProperties );
            }

            m_remotePeerAddress = remotePeerAddress;
            m_localPeerAddress = localPeerAddress;
            // A null remotePeerAddress throws a NullPointerException at this point.
            m_remoteHost = m_remotePeerAddress.getRemoteHost();
            // A non-numeric port throws NumberFormatException out of init. Both ports come from
            // the remote address, the local one from its listen port.
            m_remotePort = Integer.parseInt( m_remotePeerAddress.getRemotePort());
            m_localPort = Integer.parseInt( m_remotePeerAddress.getListenPort());
        }
    }

    public final PeerAddress getRemotePeerAddress()
    {
        return m_remotePeerAddress;
    }

    public void setLogManager( ConnectionLogManager connectionLogManager )
    {
        m_connectionLogManager = connectionLogManager;
    }

    /**
     * setLogManager must be called first, or this throws IllegalStateException. The event is built
     * only when ERROR logging is enabled.
     */
    public void logException( final Exception e )
    {
        if ( m_connectionLogManager != null )
        {
            if ( m_connectionLogManager.isLoggingEnabled( LogEvent.ERROR ))
            {
                LogEvent logEvent = LogEvent.ERROR.newFor( m_connectionLogManager.getConnectionLogListener());
                logEvent.set( "exception", e );
                m_connectionLogManager.logConnectionEvent( logEvent );
            }
        }
        else
        {
            throw new IllegalStateException( "ConnectionLogMnaager has not been set." );
        }
    }

    /**
     * Has the same precondition on the log manager as logException.
     */
    public void logWarning( final String message )
    {
        if ( m_connectionLogManager != null )
        {
            if ( m_connectionLogManager.isLoggingEnabled( LogEvent.WARN ))
            {
                LogEvent logEvent = LogEvent.WARN.newFor( m_connectionLogManager.getConnectionLogListener());
                logEvent.set( "message", message );
                m_connectionLogManager.logConnectionEvent( logEvent );
            }
        }
        else
        {
            throw new IllegalStateException( "ConnectionLogMnaager has not been set." );
        }
    }

    /**
     * Unlike the two methods above, this returns quietly when no log manager is set.
     */
    public void logError( final String message )
    {
        if (( m_connectionLogManager != null ) && 
            ( m_connectionLogManager.isLoggingEnabled( LogEvent.ERROR )))
        {
            LogEvent logEvent = LogEvent.ERROR.newFor( m_connectionLogManager.getConnectionLogListener());
            logEvent.set( "message", message );
            m_connectionLogManager.logConnectionEvent( logEvent );
        }
    }

    protected void shutdown()
    {
        reset();
    }
    
    /**
     * Uses -1 as the port marker. The addresses, limits and properties are kept.
     */
    protected void reset()
    {
        m_remoteHost = null;
        m_remotePort = -1;
        m_localPort = -1;
    }

    public final Properties getProperties()
    {
        return m_connectionProperties;
    }

    public final PeerAddress getLocalPeerAddress()
    {
        return m_localPeerAddress;
    }

    /**
     * For example, with m_timeoutTime at 1000 and the clock at 5000, this returns true.
     */
    public final boolean hasExpired()
    {
        return System.currentTimeMillis() > m_timeoutTime;
    }

    /**
     * The cause is ignored; every timeout just resets the peer.
     */
    public final void timeout( int cause )
    {
        reset();
    }

    public final long getTimeoutTime()
    {
        return m_timeoutTime;
    }

    /**
     * Pre-increments, so the first call returns 1 and the next 2. Since the method is static and
     * synchronized, concurrent callers get distinct values.
     */
    public static synchronized int getPoolCount()
    {
        return ++m_PoolCount;
    }

    /**
     * Stricter than the constructor: values are not trimmed, and non-integer capacities throw
     * IllegalArgumentException instead of taking a default. No min/max clamping is done here.
     */
    private final void extractProperties( Properties connectionProperties )
    {
        String idleTime = connectionProperties.getProperty( ConnectionManagerUtil.MAX_IDLE_TIME_KEY );
        try
        {
            // A missing key resets the idle time to the default rather than keeping the
            // constructor's value.
            if ( idleTime == null )
            {
                m_maxConnectionIdleTime = ConnectionManagerUtil.DEFAULT_MAX_CONNECTION_IDLE_TIME;
            }
            else if ( idleTime.equalsIgnoreCase( ConnectionManagerUtil.UNLIMITED ))
            {
                m_maxConnectionIdleTime = Integer.MAX_VALUE;
            }
            else
            {
                m_maxConnectionIdleTime = Long.parseLong( idleTime );
            }
        }
        catch ( Exception nfe )
        {
            m_maxConnectionIdleTime = ConnectionManagerUtil.DEFAULT_MAX_CONNECTION_IDLE_TIME;
        }

        // A missing key leaves the current minimum unchanged; the maximum below works the same
        // way.
        String minCapacity = connectionProperties.getProperty( ConnectionManagerUtil.MIN_CAPACITY_KEY );
        if ( minCapacity != null )
        {
            try
            {
                m_minConnections = Integer.parseInt( minCapacity );
            }
            catch ( NumberFormatException nfe )
            {
                throw new IllegalArgumentException( "minConnections must be an integer" );
            }
        }

        String maxCapacity = connectionProperties.getProperty( ConnectionManagerUtil.MAX_CAPACITY_KEY );
        if ( maxCapacity != null )
        {
            try
            {
                m_maxConnections = Integer.parseInt( maxCapacity );
            }
            catch ( NumberFormatException nfe )
            {
                throw new IllegalArgumentException( "maxConnections must be an integer" );
            }
        }

        String timeoutValue = connectionProperties.getProperty( ConnectionManagerUtil.TIMEOUT_KEY );
        try
        {
            // Without a usable timeout value, the timeout becomes the higher of the
            // current timeout and DEFAULT_READ_TIMEOUT_LENGTH.
            //                        
            if ( timeoutValue == null )             
            {
                m_timeoutTime = Math.max( m_timeoutTime, ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH );                
            }
            else if ( timeoutValue.equalsIgnoreCase( ConnectionManagerUtil.UNLIMITED ))
            {
                m_timeoutTime = Integer.MAX_VALUE;
            }
            else
            {
                m_timeoutTime = Long.parseLong( timeoutValue );
            }
        }
        catch ( Exception nfe )
        {
            // A bad timeout value gets the same higher-of-two rule as a missing one.
            m_timeoutTime = Math.max( m_timeoutTime, ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH );
        }
    }

    public final long getMaxConnectionIdleTime()
    {
        return m_maxConnectionIdleTime;
    }

    /**
     * A minimum at or above DEFAULT_MAX_CONNECTIONS is logged and capped at it. That logWarning
     * call throws if no log manager has been set.
     */
    protected void updateConfiguration( int minCapacity, int maxCapacity, 
                                        long maxTTL, long maxIdleTime, long timeout )
    {
        if ( minCapacity < ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS )
        {
            m_minConnections = minCapacity;
        }
        else
        {
            logWarning( "Minimum connection value too high, resetting to 50" );
            m_minConnections = ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS;
        }
        
        // Writes the value back as text so that getProperties reflects the update.
        m_connectionProperties.setProperty( ConnectionManagerUtil.MIN_CAPACITY_KEY, String.valueOf( m_minConnections ));

        // Max is raised to the effective min, e.g. min 20 and max 8 store 20 for both.
        if ( maxCapacity < m_minConnections )
        {
            m_maxConnections = m_minConnections;
        }
        else
        {
            m_maxConnections = maxCapacity;
        }
        
        m_connectionProperties.setProperty( ConnectionManagerUtil.MAX_CAPACITY_KEY, String.valueOf( m_maxConnections ));

        // The idle time and timeout are taken as given, with no check.
        m_maxConnectionIdleTime = maxIdleTime;
        m_connectionProperties.setProperty( ConnectionManagerUtil.MAX_IDLE_TIME_KEY, String.valueOf( m_maxConnectionIdleTime ));

        m_timeoutTime = timeout;
        m_connectionProperties.setProperty( ConnectionManagerUtil.TIMEOUT_KEY, String.valueOf( m_timeoutTime ));
    }

    public final int getMinimumConnections()
    {
        return m_minConnections;
    }

    public final int getMaximumConnections()
    {
        return m_maxConnections;
    }

    /**
     * Inner, not static, so it reads the enclosing peer's current fields.
     */
    protected final class ConnectionPeerContext
    implements ProcessorContext
    {
        /**
         * Logging through this context is discarded.
         */
        public void logInfo( Object source, String message )
        {
        }

        public void logException( Exception ex, String message )
        {     
        }
        
        public int getMaximumPoolSize()
        {
            // Reports five times the connection maximum, e.g. 10 connections give a pool size of
            // 50.
            return m_maxConnections * 5;
        }

        public int getMinimumPoolSize()
        {
            return m_minConnections;
        }

        public long getMaximumIdleTime()
        {
            return m_maxConnectionIdleTime;
        }

        public boolean isDaemon()
        {
            return false;
        }
    }
}
