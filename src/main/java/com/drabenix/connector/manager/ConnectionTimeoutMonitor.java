package com.drabenix.connector.manager;

import java.util.TreeMap;

/**
 * Class that implements a timeout monitor for a collection of connections
 * This monitor consists of a tree map which holds timeoutables and their timeout times
 * The monitor will be woken up when either the object on top of the map expires or a new
 * object is entered into the map.
 */
public final class ConnectionTimeoutMonitor implements Runnable
{
    /**
     * Keyed by timeout time in milliseconds, so the earliest item is always first. An item whose
     * time is already taken goes in at the next free millisecond.
     */
    private final TreeMap<Long,Timeoutable> m_monitoredObjects;
    private boolean m_isShuttingDown = false;
    private long m_wakeUpTime;
    private Thread m_timeoutMonitorThread;
    
    public ConnectionTimeoutMonitor()
    {
        m_monitoredObjects = new TreeMap<Long,Timeoutable>();
    }
    
    public void setMonitorThread( Thread t )
    {
        m_timeoutMonitorThread = t;
    }

    /**
     * Run method of the timeout monitor
     */
    public final void run()
    {
        while (!m_isShuttingDown)
        {
            synchronized ( m_monitoredObjects )
            {
                if ( m_monitoredObjects.isEmpty() )
                {
                    //block until someone puts an item in
                    try
                    {
                        // Long.MAX_VALUE makes any new item earlier than the current wake-up time,
                        // so startMonitoring will notify.
                        m_wakeUpTime = Long.MAX_VALUE;
                        m_monitoredObjects.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        continue;
                    }
                }

                // This is checked again because wait can return with the map still empty, for
                // example on a spurious wakeup or during shutdown.
                if ( m_monitoredObjects.isEmpty() )
                {
                    continue;
                }
                
                Long wakeup = m_monitoredObjects.firstKey();
                // The item is removed before it is checked. If it has not expired, it goes back in
                // under its current timeout time, which may have moved since it was added.
                Timeoutable t = m_monitoredObjects.remove( wakeup );
                    
                if ( t.hasExpired() )
                {
                    try
                    {
                        // timeout runs under the item's own lock so it does not interleave with
                        // other synchronized work on that item.
                        synchronized (t)
                        {
                            t.timeout( ConnectionManagerUtil.TIMEOUT_STANDARD );
                        }
                    }
                    catch (Exception e) {}
                }
                else
                {
                    continueMonitoring( t );
                }
            }
                
            //block until we have timed out a process
            while ((!m_isShuttingDown) && (!m_monitoredObjects.isEmpty()) )
            {
                long sleepTime;

                long currentTime = System.currentTimeMillis();

                try
                {
                    // This is read outside the lock. If the map has just been emptied, firstKey
                    // throws and the loop leaves to block in the outer wait; an earlier item put
                    // in meanwhile is caught under the lock below.
                    m_wakeUpTime = m_monitoredObjects.firstKey().longValue();
                    sleepTime = m_wakeUpTime - currentTime;
                }
                catch (Exception e)
                {
                    break;
                }

                if ( sleepTime <= 0 )
                {
                    break;
                }
                
                try
                {
                    synchronized (m_monitoredObjects)
                    {
                        // A notify from startMonitoring ends this wait early, and the outer loop
                        // then re-reads the earliest item.
                        if ( !m_monitoredObjects.isEmpty() && m_monitoredObjects.firstKey().longValue() == m_wakeUpTime )
                        {
                            m_monitoredObjects.wait( sleepTime );
                        }
                        break;
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }

    /**
     * Start monitoring a process
     */
    public final void startMonitoring( Timeoutable t )
    {
        if ( m_isShuttingDown )
        {
            return;
        }

        Long wakeupTime = new Long( t.getTimeoutTime() );
        
        // Long.MAX_VALUE means the item never times out, so it is not monitored.
        if ( wakeupTime.longValue() == Long.MAX_VALUE )
        {
            return;
        }

        synchronized (m_monitoredObjects)
        {
            wakeupTime = freeTime( wakeupTime );
            m_monitoredObjects.put( wakeupTime, t );
            
            if ( wakeupTime < m_wakeUpTime )
            {
                m_monitoredObjects.notify();
            }
        }
    }

    public final void stopMonitoring( Timeoutable t )
    {
        synchronized (m_monitoredObjects)
        {
            // Removes the first entry whose value equals t, whatever its key.
            m_monitoredObjects.values().remove( t );
        }
    }

    /**
     * Times out every remaining item. setMonitorThread must have been called first, or the
     * interrupt fails.
     */
    public final void shutDown()
    {
        m_isShuttingDown = true;

        synchronized (m_monitoredObjects)
        {
            for (Timeoutable t : m_monitoredObjects.values())
            {
                try
                {
                    t.timeout( ConnectionManagerUtil.TIMEOUT_STANDARD );
                }
                catch (Exception e) {}
            }

            m_timeoutMonitorThread.interrupt();
        }
    }


    /**
     * Called from run with the map's lock already held.
     */
    private void continueMonitoring( Timeoutable t )
    {
        if ( m_isShuttingDown )
        {
            return;
        }

        m_monitoredObjects.put( freeTime( t.getTimeoutTime() ), t );
    }    

    /**
     * The first time from wakeupTime on that no item holds yet. Called with the map's lock held.
     */
    private long freeTime( long wakeupTime )
    {
        while (( wakeupTime < Long.MAX_VALUE ) && m_monitoredObjects.containsKey( wakeupTime ))
        {
            wakeupTime++;
        }
        return wakeupTime;
    }
}
