/*
 * Creates a JKS keystore with keytool in a temporary home directory, using the password read by
 * reflection from the server-side ConnectionManagerImpl, and copies it to database/collections/pki
 * under that home. It starts a server with that home and an ssl=true listener on a free port. A
 * client that trusts the generated keystore then completes a TLS handshake with the listener and
 * checks the subject of the certificate the server presents.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.server.ConnectionManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A listener with ssl=true serves TLS with the keystore from the home directory (the file the
 * connection manager reads in file-system database mode), opened with the manager's password.
 */
class SslListenerTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void tlsHandshakeSucceeds() throws Exception {
        // The keystore must be created with the same password the manager opens it with, so the
        // password is taken from the manager instead of being written into the test.
        char[] password = keystorePassword();
        Path home = Files.createTempDirectory("server-home");
        Path keystore = home.resolve("mvtk.ks");
        // Uses the keytool of the running JDK to create a 2048-bit RSA key pair with a self-signed
        // certificate for CN=localhost, valid for 2 days; the store and key passwords are both the
        // manager's password, and the tool's output goes to keytool.out.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystore.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).redirectOutput(home.resolve("keytool.out").toFile()).start();
        // A non-zero exit or a timeout here means the keystore was not created, and the server
        // checks below would fail in a less clear way.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue());
        // The original file stays in the home directory so the client can load it as its trust
        // store, and the copy goes under database/collections/pki.
        Path pki = Files.createDirectories(home.resolve("database").resolve("collections").resolve("pki"));
        Files.copy(keystore, pki.resolve("mvtk.ks"));

        int secure = TestServer.freePort();
        // Backslashes are turned into forward slashes because a backslash is an escape character
        // in Java properties text and would corrupt a Windows path.
        TestServer.start(
                "Home.directory=" + home.toString().replace('\\', '/'),
                "ConnectionManager.Server.Secure.port=" + secure,
                "ConnectionManager.Server.Secure.ssl=true",
                "ConnectionManager.Server.Secure.maxIdleTime=300000",
                "ConnectionManager.Server.Secure.connectionTimeout=300000");

        // The client loads the same keystore as its trust store, so the server's self-signed
        // certificate is accepted without any certificate authority.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            trusted.load(in, password);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are passed, so the client presents no certificate of its own; the null
        // random source selects the default one.
        context.init(null, trust.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", secure)) {
            // Forces the handshake now, so a TLS failure shows up here instead of on the first
            // read.
            socket.startHandshake();
            // The first certificate in the peer chain is the server's own, and its subject must be
            // the dname given to keytool.
            X509Certificate certificate = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            assertEquals("CN=localhost", certificate.getSubjectX500Principal().getName());
        }
    }

    /**
     * The password literal the connection manager holds.
     */
    private static char[] keystorePassword() throws Exception {
        // field.get(null) is enough because PASSWORD is static; setAccessible allows the read
        // whatever access modifier the field has.
        Field field = ConnectionManagerImpl.class.getDeclaredField("PASSWORD");
        field.setAccessible(true);
        return (char[]) field.get(null);
    }
}
