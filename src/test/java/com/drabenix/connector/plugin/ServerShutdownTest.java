/*
 * Writes settings for a free port into a temporary directory and runs Bootstrap with them in a
 * child JVM. It polls until that port is listening, then runs ServerShutdown with the port number
 * in a second child JVM. Both child processes must exit with code 0 within 30 seconds, and the
 * port must then close. The server process is killed in the finally block whether or not the
 * assertions pass.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ServerShutdown, run from a shell, stops a server that Bootstrap runs in another JVM.
 */
class ServerShutdownTest {

    @Test
    void serverShutdownStopsRunningServer() throws Exception {
        Path directory = Files.createTempDirectory("server-shutdown");
        int port = TestServer.freePort();
        Path settings = TestServer.writeSettings(directory, port);
        Process server = java(directory.resolve("server.out"), "com.drabenix.bootstrap.Bootstrap", settings.toString());
        try {
            long deadline = System.currentTimeMillis() + 30000;
            // Polling also stops when the server process dies, so a failed start is reported by
            // the assertion below at once instead of after the full 30-second wait.
            while (!TestServer.isListening(port) && server.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(TestServer.isListening(port), "the server did not start");

            Process stop = java(directory.resolve("stop.out"), "com.drabenix.connector.manager.peers.ServerShutdown", String.valueOf(port));
            assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, stop.exitValue());

            // The server JVM exiting on its own with code 0 shows that the shutdown request ended
            // it, not destroyForcibly.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), "the server is still running");
            assertEquals(0, server.exitValue());
            assertTrue(TestServer.awaitNotListening(port));
        }
        finally {
            // Runs even after a failed assertion, so a server that did not stop cannot outlive the
            // test.
            server.destroyForcibly();
        }
    }

    /**
     * Launches mainClass in a new JVM taken from the running JVM's java.home, with the same class
     * path and one argument; stdout and stderr are merged into the output file, which keeps the
     * child from blocking on a full pipe.
     */
    private static Process java(Path output, String mainClass, String argument) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, argument)
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
    }
}
