/*
 * Stand-in for the maker's util library (com.drabenix.util.npool), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An object pool. A subclass says how a content is created, validated, reset and expired; the pool
 * hands free contents out again (the most recently used first) and creates new ones while it holds
 * fewer than its maximum capacity. Contents are created on demand only: the minimum capacity is
 * the number of contents idle expiry leaves in the pool. Free contents idle longer than the
 * maximum idle time are expired by a background sweep.
 */
public abstract class BaseObjectPool implements Pool {

    private static final long SWEEP_PERIOD = 1000;
    private static final ScheduledExecutorService SWEEPER = createSweeper();

    private String m_name = "";
    /** Free contents, the longest idle first. */
    private final ArrayDeque<FreeContent> m_free = new ArrayDeque<FreeContent>();
    private final Set<Object> m_checkedOut = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Free, checked-out and being-created contents. */
    private int m_count;
    private int m_minimumCapacity = 0;
    private int m_maximumCapacity = Integer.MAX_VALUE;
    /** In ms; Long.MAX_VALUE when free contents never expire. */
    private long m_maximumContentIdleTime = Long.MAX_VALUE;
    private ScheduledFuture<?> m_sweep;

    protected abstract Object createContent() throws PoolException;

    protected abstract boolean validateContent(Object content);

    protected abstract void resetContent(Object content);

    protected abstract void expireContent(Object content);

    final void setName(String name) {
        m_name = name;
    }

    public Object checkout() throws PoolException {
        while (true) {
            Object content = null;
            synchronized (this) {
                FreeContent free = m_free.pollLast();
                if (free != null) {
                    content = free.m_content;
                    m_checkedOut.add(content);
                }
                else if (m_count < m_maximumCapacity) {
                    m_count++;
                }
                else {
                    PoolException e = new PoolException("pool-PoolAtCapacity",
                            "The pool {0} has reached its maximum capacity of {1}.");
                    e.setArguments(m_name, String.valueOf(m_maximumCapacity));
                    throw e;
                }
            }
            if (content == null) {
                return create();
            }
            if (isValid(content)) {
                return content;
            }
            synchronized (this) {
                if (m_checkedOut.remove(content)) {
                    m_count--;
                }
            }
            expire(content);
        }
    }

    /**
     * Resets the content and frees it; one that fails its validation is expired instead. A content
     * the pool does not hold (one checked out before the pool was closed, or one being expired) is
     * left alone.
     */
    public void checkin(Object content) throws PoolException {
        boolean held;
        synchronized (this) {
            held = m_checkedOut.remove(content);
            if (!held) {
                for (FreeContent free : m_free) {
                    if (free.m_content == content) {
                        throw new PoolException("pool-ContentNotCheckedOut",
                                "The content was checked in twice.");
                    }
                }
            }
        }
        if (!held) {
            return;
        }
        boolean keep;
        try {
            resetContent(content);
            keep = validateContent(content);
        }
        catch (RuntimeException e) {
            keep = false;
        }
        synchronized (this) {
            if (keep && m_count <= m_maximumCapacity) {
                m_free.addLast(new FreeContent(content));
                scheduleSweep();
                return;
            }
            m_count--;
        }
        expire(content);
    }

    public synchronized void setMinimumCapacity(int minimumCapacity) {
        m_minimumCapacity = Math.max(0, minimumCapacity);
    }

    public synchronized int getMinimumCapacity() {
        return m_minimumCapacity;
    }

    /**
     * A lower maximum expires free contents above it at once, checked-out ones at their checkin.
     */
    public void setMaximumCapacity(int maximumCapacity) {
        List<Object> expired = new ArrayList<Object>();
        synchronized (this) {
            m_maximumCapacity = Math.max(0, maximumCapacity);
            while (m_count > m_maximumCapacity && !m_free.isEmpty()) {
                expired.add(m_free.pollFirst().m_content);
                m_count--;
            }
        }
        expire(expired);
    }

    /**
     * @param maximumContentIdleTime in ms; zero or less means free contents never expire.
     */
    public synchronized void setMaximumContentIdleTime(long maximumContentIdleTime) {
        m_maximumContentIdleTime = maximumContentIdleTime > 0 ? maximumContentIdleTime : Long.MAX_VALUE;
        cancelSweep();
        scheduleSweep();
    }

    /**
     * Expires every free content.
     */
    public void flush() {
        List<Object> expired;
        synchronized (this) {
            expired = removeFree();
        }
        expire(expired);
    }

    /**
     * Expires every free content and forgets the checked-out ones. The pool stays usable: a later checkout creates new contents.
     */
    public void close() {
        List<Object> expired;
        synchronized (this) {
            expired = removeFree();
            m_count -= m_checkedOut.size();
            m_checkedOut.clear();
        }
        expire(expired);
    }

    private Object create() throws PoolException {
        Object content = null;
        try {
            content = createContent();
        }
        finally {
            synchronized (this) {
                if (content != null) {
                    m_checkedOut.add(content);
                }
                else {
                    m_count--;
                }
            }
        }
        return content;
    }

    private boolean isValid(Object content) {
        try {
            return validateContent(content);
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    private void expire(Object content) {
        try {
            expireContent(content);
        }
        catch (RuntimeException e) {
            // The content is dropped whether or not it could be disposed of.
        }
    }

    private void expire(List<Object> contents) {
        for (Object content : contents) {
            expire(content);
        }
    }

    /** Called holding the lock. */
    private List<Object> removeFree() {
        List<Object> removed = new ArrayList<Object>(m_free.size());
        for (FreeContent free : m_free) {
            removed.add(free.m_content);
        }
        m_count -= m_free.size();
        m_free.clear();
        cancelSweep();
        return removed;
    }

    /** Expires the free contents idle too long, keeping the minimum capacity. */
    private void sweep() {
        List<Object> expired = new ArrayList<Object>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            while (m_count > m_minimumCapacity && !m_free.isEmpty()
                    && now - m_free.peekFirst().m_freeSince > m_maximumContentIdleTime) {
                expired.add(m_free.pollFirst().m_content);
                m_count--;
            }
            if (m_free.isEmpty()) {
                cancelSweep();
            }
        }
        expire(expired);
    }

    /** Called holding the lock: sweeps while there are free contents that may expire. */
    private void scheduleSweep() {
        if (m_sweep == null && !m_free.isEmpty() && m_maximumContentIdleTime != Long.MAX_VALUE) {
            long period = Math.min(SWEEP_PERIOD, m_maximumContentIdleTime);
            m_sweep = SWEEPER.scheduleWithFixedDelay(this::sweep, period, period, TimeUnit.MILLISECONDS);
        }
    }

    /** Called holding the lock. */
    private void cancelSweep() {
        if (m_sweep != null) {
            m_sweep.cancel(false);
            m_sweep = null;
        }
    }

    private static ScheduledExecutorService createSweeper() {
        ScheduledThreadPoolExecutor sweeper = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "ObjectPoolSweeper");
            thread.setDaemon(true);
            return thread;
        });
        sweeper.setRemoveOnCancelPolicy(true);
        return sweeper;
    }

    private static final class FreeContent {
        private final Object m_content;
        private final long m_freeSince = System.currentTimeMillis();

        FreeContent(Object content) {
            m_content = content;
        }
    }
}
