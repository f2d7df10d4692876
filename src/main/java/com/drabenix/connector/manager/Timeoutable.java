package com.drabenix.connector.manager;

/**
 * An item the ConnectionTimeoutMonitor watches. The monitor calls timeout(0) when the item
 * has expired at its wake-up time.
 */
public interface Timeoutable {

    /**
     * True once the item has been idle past its timeout.
     */
    boolean hasExpired();

    /**
     * Called by the monitor on expiry, with the cause.
     */
    void timeout(int cause);

    /**
     * The absolute wake-up time in ms; Long.MAX_VALUE means the item is not monitored.
     */
    long getTimeoutTime();
}
