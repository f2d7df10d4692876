package com.drabenix;

import com.drabenix.bootstrap.Bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the host stand-in in this JVM for a test: the shipped conf/server.properties with a free
 * 127.0.0.1 port for the Primary listener, a log file and a home directory in a new temporary
 * directory, and the caller's extra lines, which override.
 */
public final class TestServer {

    private static Path m_directory;

    private TestServer() {
    }

    /**
     * Writes the settings file and starts the server through Bootstrap.
     *
     * @param extraSettingsLines settings lines ("key=value") added last, so they override
     * @return the Primary listener's port
     */
    public static synchronized int start(String... extraSettingsLines) {
        try {
            m_directory = Files.createTempDirectory("server-test");
            int port = freePort();
            Path settings = writeSettings(m_directory, port, extraSettingsLines);
            new Bootstrap(settings.toString()).startServer();
            if (!isListening(port)) {
                throw new IllegalStateException("The server did not start; see " + m_directory.resolve("server.log"));
            }
            return port;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes directory/server.properties: conf/server.properties, the Primary port, the log file
     * directory/server.log, the home directory, then the extra lines (which override).
     */
    public static Path writeSettings(Path directory, int port, String... extraSettingsLines) throws IOException {
        StringBuilder text = new StringBuilder(
                new String(Files.readAllBytes(Paths.get("conf", "server.properties")), StandardCharsets.ISO_8859_1));
        text.append('\n');
        text.append("ConnectionManager.Server.Primary.port=").append(port).append('\n');
        text.append("Log.file=").append(slashes(directory.resolve("server.log"))).append('\n');
        text.append("Home.directory=").append(slashes(directory)).append('\n');
        for (String line : extraSettingsLines) {
            text.append(line).append('\n');
        }
        Path settings = directory.resolve("server.properties");
        Files.write(settings, text.toString().getBytes(StandardCharsets.ISO_8859_1));
        return settings;
    }

    /**
     * Stops the server through the plug-in's shutdown.
     */
    public static synchronized void stop() {
        try {
            Bootstrap.stopServer();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The temporary directory of the last start: settings file, server.log, home directory.
     */
    public static synchronized Path directory() {
        return m_directory;
    }

    /**
     * A port on 127.0.0.1 that was free a moment ago.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when something accepts connections on 127.0.0.1:port.
     */
    public static boolean isListening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Waits up to 5 seconds for 127.0.0.1:port to stop accepting connections (a closed server
     * socket whose accept thread has not yet woken up still completes connections for a moment).
     *
     * @return true when nothing accepts connections on the port any more
     */
    public static boolean awaitNotListening(int port) {
        long deadline = System.currentTimeMillis() + 5000;
        while (isListening(port)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static String slashes(Path path) {
        return path.toAbsolutePath().toString().replace('\\', '/');
    }
}
