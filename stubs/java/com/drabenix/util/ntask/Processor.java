/*
 * Stand-in for the maker's util library (com.drabenix.util.ntask), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.ntask;

import com.drabenix.util.npool.PoolFactory;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool that runs Workers. A worker is handed at once to an idle thread, or to a new
 * thread while the pool has fewer than its maximum; only when all the maximum threads are busy
 * does it wait for the next thread to become free.
 */
public final class Processor {

    private final String m_name;
    private final ThreadPoolExecutor m_executor;
    private final AtomicInteger m_threadCount = new AtomicInteger();
    /** Workers handed to execute and not yet finished. */
    private final AtomicInteger m_checkedOut = new AtomicInteger();
    private volatile ProcessorContext m_context;
    private volatile boolean m_isDaemon;

    Processor(String name, ProcessorContext context) {
        m_name = name;
        HandOffQueue queue = new HandOffQueue();
        m_executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60000, TimeUnit.MILLISECONDS, queue,
                runnable -> {
                    Thread thread = new Thread(runnable, m_name + "-" + m_threadCount.incrementAndGet());
                    thread.setDaemon(m_isDaemon);
                    return thread;
                },
                (runnable, executor) -> {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("The processor " + m_name + " is closed.");
                    }
                    // All the maximum threads are busy: the next free one takes it.
                    queue.enqueue(runnable);
                });
        if (context != null) {
            configure(context);
        }
    }

    /**
     * Starts the worker on a pool thread.
     * @throws RejectedExecutionException if the processor is closed.
     */
    public void execute(Worker worker) {
        m_checkedOut.incrementAndGet();
        try {
            m_executor.execute(() -> run(worker));
        }
        catch (RejectedExecutionException e) {
            m_checkedOut.decrementAndGet();
            throw e;
        }
    }

    /**
     * Applies the context's sizes: minimum threads kept, maximum threads, idle time of the threads
     * above the minimum, and whether new threads are daemons.
     */
    public synchronized void configure(ProcessorContext context) {
        int maximum = Math.max(1, context.getMaximumPoolSize());
        int minimum = Math.min(Math.max(0, context.getMinimumPoolSize()), maximum);
        if (maximum >= m_executor.getCorePoolSize()) {
            m_executor.setMaximumPoolSize(maximum);
            m_executor.setCorePoolSize(minimum);
        }
        else {
            m_executor.setCorePoolSize(minimum);
            m_executor.setMaximumPoolSize(maximum);
        }
        m_executor.setKeepAliveTime(Math.max(0, context.getMaximumIdleTime()), TimeUnit.MILLISECONDS);
        m_isDaemon = context.isDaemon();
        m_context = context;
        context.logInfo(this, "Configured " + getWorkerThreadPoolInfo());
    }

    /**
     * Ends the pool: idle threads stop, busy ones are interrupted, waiting workers are dropped.
     */
    public void close() {
        m_checkedOut.addAndGet(-m_executor.shutdownNow().size());
    }

    /**
     * True when as many workers run as the pool has maximum threads.
     */
    public boolean isAtMaxCapacity() {
        return m_checkedOut.get() >= m_executor.getMaximumPoolSize();
    }

    /**
     * True when as many workers run as the licence (PoolFactory.getLimit()) allows.
     */
    public boolean isAtLicenseLimitCapacity() {
        return m_checkedOut.get() >= PoolFactory.getInstance().getLimit();
    }

    public int getWorkerThreadPoolCheckedOutCount() {
        return m_checkedOut.get();
    }

    public String getWorkerThreadPoolInfo() {
        int maximum = m_executor.getMaximumPoolSize();
        return m_name + "[busy=" + m_checkedOut.get() + ", threads=" + m_executor.getPoolSize()
                + ", min=" + m_executor.getCorePoolSize()
                + ", max=" + (maximum == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maximum))
                + ", idleTime=" + m_executor.getKeepAliveTime(TimeUnit.MILLISECONDS) + "ms]";
    }

    public String toString() {
        return "Processor " + getWorkerThreadPoolInfo();
    }

    private void run(Worker worker) {
        try {
            worker.execute();
        }
        catch (RuntimeException e) {
            ProcessorContext context = m_context;
            if (context != null) {
                context.logException(e, "Worker " + worker.getId() + " of " + m_name + " failed.");
            }
            else {
                e.printStackTrace();
            }
        }
        finally {
            m_checkedOut.decrementAndGet();
        }
    }

    /**
     * The executor's queue: offering a worker succeeds only if an idle thread takes it at once, so
     * the executor starts a new thread otherwise; workers beyond the maximum are enqueued.
     */
    @SuppressWarnings("serial")
    private static final class HandOffQueue extends LinkedTransferQueue<Runnable> {

        public boolean offer(Runnable runnable) {
            return tryTransfer(runnable);
        }

        void enqueue(Runnable runnable) {
            super.offer(runnable);
        }
    }
}
