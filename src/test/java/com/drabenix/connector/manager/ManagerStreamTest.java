/*
 * Tests the manager classes on their own, without a server: ConnectionPeer defaults,
 * ConnectionTimeoutMonitor, the static timeout lengths of the managed streams,
 * OutputStreamTransformer, and Message's source file. The blockedRead helper starts a daemon
 * thread that reads one byte from a transformer and polls until that thread waits, so the test
 * acts on a reader that is already blocked. The Due helper is a Timeoutable with a fixed due time
 * whose timeouts count down a shared latch. The stream length test changes static settings and
 * restores them in finally.
 */
package com.drabenix.connector.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.drabenix.error.system.StreamTimeoutException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager core on its own: peer settings, the timeout monitor, the managed streams, the
 * transformer that turns writes into a readable stream, and a message's source file.
 */
class ManagerStreamTest {

    private static byte[] bytes(String text) {
        // US-ASCII gives one byte per character, so byte counts equal string lengths.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** A single-byte read on its own thread, started and left blocked; an IOException is its result. */
    private static FutureTask<Object> blockedRead(OutputStreamTransformer transformer) throws InterruptedException {
        // An IOException is returned as the result instead of being thrown, so get() returns it
        // rather than throwing ExecutionException.
        FutureTask<Object> read = new FutureTask<>(() -> {
            try {
                return transformer.read();
            }
            catch (IOException e) {
                return e;
            }
        });
        Thread reader = new Thread(read);
        // A daemon thread, so a read that never returns does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        // Polls every 5 ms until the reader is WAITING. The loop also ends if the read has already
        // returned and the thread has finished.
        while (reader.isAlive() && reader.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return read;
    }

    /** An item already due at a fixed time, counting its timeouts. */
    private static final class Due implements Timeoutable {
        private final long m_time;
        private final CountDownLatch m_timedOut;

        Due(long time, CountDownLatch timedOut) {
            m_time = time;
            m_timedOut = timedOut;
        }

        public boolean hasExpired() {
            // Expired only once the current time is strictly later than the due time.
            return System.currentTimeMillis() > m_time;
        }

        public void timeout(int cause) {
            // Every timeout call counts down once, whatever the cause.
            m_timedOut.countDown();
        }

        public long getTimeoutTime() {
            return m_time;
        }
    }

    @Test
    void peerWithoutIdleOrTimeoutSettingsTakesTheDefaults() {
        // The anonymous subclass supplies releaseConnection as a no-op, so only the constructor's
        // settings are checked.
        ConnectionPeer peer = new ConnectionPeer(new Properties()) {
            public void releaseConnection(Connection connection) {
            }
        };
        // An empty Properties gives both the idle time and the read timeout their defaults.
        assertEquals(ConnectionManagerUtil.DEFAULT_MAX_CONNECTION_IDLE_TIME, peer.m_maxConnectionIdleTime);
        assertEquals(ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH, peer.m_timeoutTime);
    }

    @Test
    void monitorTimesOutTwoItemsDueInTheSameMillisecond() throws Exception {
        ConnectionTimeoutMonitor monitor = new ConnectionTimeoutMonitor();
        CountDownLatch timedOut = new CountDownLatch(2);
        // Ten milliseconds in the past, so both items are already due when the monitor starts.
        // They share the same time value.
        long due = System.currentTimeMillis() - 10;
        monitor.startMonitoring(new Due(due, timedOut));
        monitor.startMonitoring(new Due(due, timedOut));
        Thread thread = new Thread(monitor);
        thread.setDaemon(true);
        monitor.setMonitorThread(thread);
        thread.start();
        // The latch of 2 reaches zero only if each of the two items with the same due time is
        // timed out, within two seconds.
        assertTrue(timedOut.await(2, TimeUnit.SECONDS), "both items timed out");
        monitor.shutDown();
    }

    @Test
    void disabledTimeoutIsNeverDue() {
        // The timeout length is static and shared, so the old value is saved and then restored in
        // finally.
        long length = ManagedInputStream.getTimeoutLength();
        try {
            ManagedInputStream.setTimeoutLength(0);
            ManagedOutputStream.setTimeoutLength(0);
            // A length of 0 disables the timeout, and the timeout time becomes Long.MAX_VALUE, so
            // the stream is never due.
            assertEquals(Long.MAX_VALUE, new ManagedInputStream(null).getTimeoutTime());
            assertEquals(Long.MAX_VALUE, new ManagedOutputStream(false, null, null).getTimeoutTime());
        }
        finally {
            ManagedInputStream.setTimeoutLength(length);
            ManagedOutputStream.setTimeoutLength(length);
        }
    }

    @Test
    void flushBeforeAnyReturnStreamIsHarmless() throws Exception {
        // Flushing a new stream built with null arguments must not throw.
        new ManagedOutputStream(false, null, null).flush();
    }

    @Test
    void transformerHandsAWriteToAWaitingReader() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        FutureTask<Object> read = blockedRead(transformer);
        transformer.transform(bytes("a"));
        // The written byte goes straight to the blocked reader, which returns 'a' as the int 97.
        assertEquals((int) 'a', read.get(2, TimeUnit.SECONDS));
    }

    @Test
    void transformerCloseEndsAWaitingRead() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        FutureTask<Object> read = blockedRead(transformer);
        transformer.close();
        // Closing the transformer makes the waiting read return -1, end of stream.
        assertEquals(-1, read.get(2, TimeUnit.SECONDS));
    }

    @Test
    void transformerCloseEndsAReadWaitingAfterReset() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        // The reset comes before any read or write. Closing must still end a read that starts
        // waiting afterwards.
        transformer.reset();
        FutureTask<Object> read = blockedRead(transformer);
        transformer.close();
        assertEquals(-1, read.get(2, TimeUnit.SECONDS));
    }

    @Test
    void transformerTimeoutReachesAWaitingRead() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        FutureTask<Object> read = blockedRead(transformer);
        transformer.timeout();
        Object result = read.get(2, TimeUnit.SECONDS);
        assertInstanceOf(IOException.class, result);
        // A timeout makes the waiting read throw an IOException, and its cause is
        // StreamTimeoutException.
        assertInstanceOf(StreamTimeoutException.class, ((IOException) result).getCause());
    }

    @Test
    void transformerCountsAnArrayReadAcrossAReloadOnce() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        byte[] target = new byte[3];
        transformer.transform(bytes("ab"));
        // Worked trace: "ab" is loaded and one byte is read, leaving "b". Then "cd" is added and a
        // three-byte read takes b, c and d and returns 3. That leaves 0 available, so no byte was
        // counted twice across the reload.
        assertEquals(1, transformer.read(target, 0, 1));
        transformer.transform(bytes("cd"));
        assertEquals(3, transformer.read(target, 0, 3));
        assertEquals(0, transformer.available());
    }

    @Test
    void transformerAfterResetReadsTheNewBytesOnce() throws Exception {
        OutputStreamTransformer transformer = new OutputStreamTransformer();
        transformer.transform(bytes("abc"));
        assertEquals((int) 'a', transformer.read());
        // The reset drops the unread "bc". The transform then adds only the two bytes at offset 2
        // of "--xy", so after close exactly "xy" is left to read.
        transformer.reset();
        transformer.transform(bytes("--xy"), 2, 2);
        transformer.close();
        assertEquals(2, transformer.available());
        assertEquals("xy", new String(transformer.readAllBytes(), StandardCharsets.US_ASCII));
    }

    @Test
    void smallSourceFileIsNotLeftOpen(@TempDir Path dir) throws Exception {
        Path fds = Paths.get("/proc/self/fd");
        // On Linux, /proc/self/fd lists this process's open descriptors as symbolic links. The
        // assumption skips the test where that directory is missing.
        assumeTrue(Files.isDirectory(fds), "open files are listed in /proc");
        // toRealPath resolves the path, so it can equal the targets the descriptor links point to.
        Path file = Files.write(dir.resolve("data.xml"), bytes("<a/>")).toRealPath();
        Message message = new Message("1", new PeerAddress("here", "1", "2"), new PeerAddress("there", "1", "2"), null, null);
        message.setSourceInputFile(file.toFile());
        try (Stream<Path> open = Files.list(fds)) {
            // A link that can no longer be read counts as no match, so only a descriptor that
            // still points at the file fails the test.
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                }
                catch (IOException e) {
                    return false;
                }
            }), "the file is still open");
        }
    }
}
