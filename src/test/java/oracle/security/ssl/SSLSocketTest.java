/*
 * Drives the library's client and server SSL sockets against each other over loopback. Each test
 * starts an EchoServer thread on a free port, connects a client built from a factory and a
 * credential, and then checks the echoed bytes, the negotiated session, or that the handshake is
 * refused. Credentials come from DER resources under /certs, and a Relay thread plays an HTTP
 * CONNECT proxy. Proxy settings are read from system properties when the client factory is built,
 * so the tests set them only around that step.
 */
package oracle.security.ssl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SSLSocketTest
{
    /**
     * A hung handshake or accept fails its test after 60 seconds instead of blocking the whole
     * run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Also used by OracleX509TrustManagerTest; reads the whole resource from the classpath.
     */
    static byte[] der(String name) throws IOException
    {
        return SSLSocketTest.class.getResourceAsStream("/certs/" + name).readAllBytes();
    }

    /**
     * A null trusted name or key leaves that part out; chain names are added in the order given,
     * own certificate first.
     */
    static OracleSSLCredential cred(String trusted, String key, String password, String... chain) throws IOException
    {
        OracleSSLCredential cred = new OracleSSLCredential();
        if(trusted != null)
            cred.addTrustedCert(der(trusted));
        for(String name : chain)
            cred.addToCertChain(der(name));
        if(key != null)
            cred.setPrivateKey(der(key), password);
        return cred;
    }

    static OracleSSLServerSocketFactoryImpl serverFactory(OracleSSLCredential cred) throws SSLException
    {
        OracleSSLServerSocketFactoryImpl factory = new OracleSSLServerSocketFactoryImpl();
        factory.setSSLCredentials(cred);
        return factory;
    }

    static OracleSSLSocketFactoryImpl clientFactory(OracleSSLCredential cred) throws SSLException
    {
        OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
        factory.setSSLCredentials(cred);
        return factory;
    }

    static OracleSSLServerSocketFactoryImpl certServer() throws IOException
    {
        // The server presents server.der with an unencrypted key and trusts nothing, so it cannot
        // check client certificates.
        return serverFactory(cred(null, "server.key", null, "server.der"));
    }

    /** Accepts one connection and echoes what it reads, until end of stream or "quit". */
    static class EchoServer extends Thread
    {
        /**
         * The server socket is made in the constructor, so the port is known and its settings can
         * be changed before go() starts accepting.
         */
        final OracleSSLServerSocketImpl server;
        /**
         * Written by the server thread and read by the test thread, hence volatile.
         */
        volatile SSLSocket accepted;
        volatile Exception failure;

        EchoServer(OracleSSLServerSocketFactoryImpl factory) throws IOException
        {
            // Port 0 takes a free port from the system, so tests do not collide.
            server = (OracleSSLServerSocketImpl) factory.createServerSocket(0);
            // Daemon, so a server still blocked in accept after a failed test does not keep the
            // JVM alive.
            setDaemon(true);
        }

        EchoServer go()
        {
            start();
            return this;
        }

        int port()
        {
            return server.getLocalPort();
        }

        public void run()
        {
            // Both the listening socket and the accepted one close when run ends, so each
            // EchoServer serves exactly one connection.
            try(ServerSocket s = server; Socket socket = s.accept())
            {
                accepted = (SSLSocket) socket;
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte b[] = new byte[1024];
                // The loop stops at end of stream, on a read of nothing, or when one read returns
                // exactly "quit"; "quit" arriving in the same read as other bytes would be echoed.
                for(int n; (n = in.read(b)) > 0 && !new String(b, 0, n).equals("quit"); )
                    out.write(b, 0, n);
            }
            catch(Exception e)
            {
                // Kept for the test to assert; a refused handshake on the server side lands here.
                failure = e;
            }
        }
    }

    static SSLSocket connect(OracleSSLSocketFactoryImpl factory, EchoServer server) throws IOException
    {
        // The handshake is run explicitly so that a refusal shows up here, not at the first write.
        SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.port());
        socket.startHandshake();
        return socket;
    }

    static void echo(Socket socket, String text) throws IOException
    {
        socket.getOutputStream().write(text.getBytes());
        // The buffer length is text.length(), which is right only for one-byte characters, as in
        // these ASCII texts. Reads repeat until it is full because the echo may arrive in pieces;
        // a read of -1 or 0 fails the assertion.
        byte b[] = new byte[text.length()];
        InputStream in = socket.getInputStream();
        for(int n = 0, r; n < b.length; n += r)
            assertTrue((r = in.read(b, n, b.length - n)) > 0);
        assertEquals(text, new String(b));
    }

    static IOException handshakeFails(SSLSocket socket)
    {
        try
        {
            socket.startHandshake();
        }
        catch(IOException e)
        {
            return e;
        }
        // Reaching here means the handshake succeeded, which the caller did not expect.
        throw new AssertionError("handshake succeeded");
    }

    static IOException refused(OracleSSLSocketFactoryImpl factory, EchoServer server) throws IOException
    {
        // createSocket itself must succeed; only the later handshake may fail.
        return handshakeFails((SSLSocket) factory.createSocket("localhost", server.port()));
    }

    @Test
    public void certificateHandshakeCarriesDataAndSession() throws Exception
    {
        EchoServer server = new EchoServer(certServer()).go();
        SSLSocket socket = connect(clientFactory(cred("ca.der", null, null)), server);
        echo(socket, "hello");
        // Three bytes are written and nothing is read until available() reports decrypted data, so
        // available() must count buffered plain text.
        socket.getOutputStream().write("abc".getBytes());
        InputStream in = socket.getInputStream();
        while(in.available() == 0)
            Thread.sleep(10);
        assertEquals('a', in.read());

        OracleSSLSession session = (OracleSSLSession) socket.getSession();
        assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", session.getCipherSuite());
        assertEquals("TLS1.2", session.getNegotiatedProtocolVersion());
        X509Certificate chain[] = session.getPeerCertificateChain();
        assertEquals(1, chain.length);
        assertTrue(chain[0].getSubjectDN().getName().contains("CN=localhost"));
        // The raw chain must hold the server's DER bytes exactly as they were loaded.
        assertArrayEquals(der("server.der"), session.getPeerRawCertificateChain()[0]);
        assertEquals(1, session.getPeerCertificates().length);
        // The server's accepted socket must have negotiated the same suite as the client.
        assertEquals(session.getCipherSuite(), server.accepted.getSession().getCipherSuite());

        socket.close();
        server.join();
        assertNull(server.failure);
        // After close, and after the server has ended, the session reports no cipher suite.
        assertNull(session.getCipherSuite());
        try
        {
            in.read();
            fail("read after close");
        }
        catch(IOException expected) { }
    }

    @Test
    public void certificateLessPeersNegotiateDHAnon() throws Exception
    {
        // Neither side has credentials, so only DH_anon suites can be agreed.
        EchoServer server = new EchoServer(new OracleSSLServerSocketFactoryImpl()).go();
        SSLSocket socket = (SSLSocket) new OracleSSLSocketFactoryImpl()
            .createSocket(InetAddress.getLoopbackAddress(), server.port());
        socket.startHandshake();
        echo(socket, "anonymous");
        assertTrue(socket.getSession().getCipherSuite().startsWith("SSL_DH_anon_"));
        // A certificate-less session gives an empty chain, not null.
        assertEquals(0, socket.getSession().getPeerCertificateChain().length);
        // "quit" in a read of its own makes the server close, so the client then reads -1.
        socket.getOutputStream().write("quit".getBytes());
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void clientAuthenticationLetsInOnlyTrustedClients() throws Exception
    {
        OracleSSLServerSocketFactoryImpl factory =
            serverFactory(cred("ca.der", "server.key", null, "server.der"));
        EchoServer server = new EchoServer(factory);
        // Client authentication is required before go(), so it applies to the one connection.
        server.server.setNeedClientAuth(true);
        server.go();
        // The client key is encrypted with "secret", and the chain carries the CA too, so the
        // server sees two certificates. No explicit handshake is run: echo's first write starts
        // it. The local-address overload binds the loopback address with port 0.
        Socket socket = clientFactory(cred("ca.der", "client.key", "secret", "client.der", "ca.der"))
            .createSocket("localhost", server.port(), InetAddress.getLoopbackAddress(), 0);
        echo(socket, "let me in");
        X509Certificate clientChain[] = server.accepted.getSession().getPeerCertificateChain();
        assertEquals(2, clientChain.length);
        assertTrue(clientChain[0].getSubjectDN().getName().contains("CN=Test Client"));
        socket.close();

        // A fresh server on the same factory; the client has no certificate to offer, so the
        // server must refuse it and record the failure.
        server = new EchoServer(factory);
        server.server.setNeedClientAuth(true);
        refused(clientFactory(cred("ca.der", null, null)), server.go());
        server.join();
        assertNotNull(server.failure);

        server = new EchoServer(certServer()).go();
        // A wrong key password alone makes the handshake fail, even though this server does not
        // ask for a client certificate.
        refused(clientFactory(cred("ca.der", "client.key", "wrong", "client.der")), server);
    }

    @Test
    public void untrustedPeersFailAndCustomTrustManagersDecide() throws Exception
    {
        // A client that trusts only client.der must refuse the server's chain.
        refused(clientFactory(cred("client.der", null, null)), new EchoServer(certServer()).go());
        IOException expired = refused(clientFactory(cred("ca.der", null, null)),
            new EchoServer(serverFactory(cred(null, "expired.key", null, "expired.der"))).go());
        // The expired case is identified by the error code in the refusal's message, not only by
        // the fact that it failed.
        assertTrue(expired.getMessage(), expired.getMessage().contains("-6985"));

        // One-element arrays act as mutable holders that the anonymous class can capture and the
        // test can read or flip.
        final X509Certificate seen[][] = new X509Certificate[1][];
        final boolean accept[] = { true };
        OracleX509TrustManagerInterface custom = new OracleX509TrustManagerInterface()
        {
            public void checkClientTrusted(X509Certificate chain[]) throws CertificateException
            {
                // The client side must only ever call checkServerTrusted; any call here makes the
                // handshake fail.
                throw new CertificateException("a server's chain checked as a client's");
            }

            public void checkServerTrusted(X509Certificate chain[]) throws CertificateException
            {
                seen[0] = chain;
                if(!accept[0])
                    throw new CertificateException("refused by the caller");
            }
        };
        OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
        // The factory has trust managers but no credentials, so the custom manager alone decides
        // trust.
        factory.setTrustManagers(new OracleX509TrustManagerInterface[] { custom });
        SSLSocket socket = connect(factory, new EchoServer(certServer()).go());
        echo(socket, "trusted by the caller");
        socket.close();
        // The chain handed to the manager starts with the server's own certificate.
        assertTrue(seen[0][0].getSubjectDN().getName().contains("CN=localhost"));
        // The same factory now refuses, which shows that the trust manager is consulted on every
        // handshake.
        accept[0] = false;
        refused(factory, new EchoServer(certServer()).go());
    }

    @Test
    public void enabledCipherSuitesRestrictNegotiation() throws Exception
    {
        OracleSSLSocketFactoryImpl factory = clientFactory(cred("ca.der", null, null));
        String supported[] = OracleSSLCipherSuite.getSupportedCipherSuites();
        assertTrue(OracleSSLCipher.isSSLLibDomestic());
        assertArrayEquals(supported, factory.getDefaultCipherSuites());
        assertArrayEquals(supported, new OracleSSLServerSocketFactoryImpl().getSupportedCipherSuites());
        assertTrue(Arrays.asList(new OracleSSLCipher().getSupportedDHCipherSuites())
                   .contains("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"));

        EchoServer server = new EchoServer(certServer());
        // A new server socket enables every supported suite by default.
        assertArrayEquals(supported, server.server.getEnabledCipherSuites());
        server.go();
        SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.port());
        try
        {
            // Unknown suite names are rejected at once, not at handshake time.
            socket.setEnabledCipherSuites(new String[] { "SSL_NO_SUCH_SUITE" });
            fail("unknown suite enabled");
        }
        catch(IllegalArgumentException expected) { }
        // The client is narrowed to one suite that the server also has, so that suite must be the
        // one negotiated.
        socket.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" });
        assertArrayEquals(new String[] { "SSL_RSA_WITH_RC4_128_MD5" }, socket.getEnabledCipherSuites());
        socket.startHandshake();
        echo(socket, "rc4");
        assertEquals("SSL_RSA_WITH_RC4_128_MD5", socket.getSession().getCipherSuite());
        socket.close();

        // a suite that GnuTLS cannot do, and a mix of enabled parts that no enabled suite has
        server = new EchoServer(certServer()).go();
        socket = (SSLSocket) factory.createSocket("localhost", server.port());
        // The suite is accepted by the setter but cannot be negotiated, so only the handshake
        // fails.
        socket.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_DES_CBC_SHA" });
        handshakeFails(socket);
        factory = new OracleSSLSocketFactoryImpl(); // no credentials: DH_anon suites allowed too
        factory.setTrustManagers(new OracleX509TrustManagerInterface[] {
            new OracleX509TrustManager(cred("ca.der", null, null)) });
        server = new EchoServer(certServer());
        // The server's only suite pairs RSA key exchange with RC4_128_MD5, while the client has
        // RSA only with 3DES and RC4_128_MD5 only with DH_anon, so no suite is common to both.
        server.server.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" });
        server.go();
        socket = (SSLSocket) factory.createSocket("localhost", server.port());
        socket.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_RC4_128_MD5" });
        handshakeFails(socket);
    }

    @Test
    public void protocolVersionsAreCheckedAndApplied() throws Exception
    {
        OracleSSLSocketFactoryImpl client = clientFactory(cred("ca.der", null, null));
        OracleSSLServerSocketFactoryImpl serverFactory = certServer();
        EchoServer server = new EchoServer(serverFactory);
        // Each of these values must be taken without exception by the client factory, the server
        // factory and the server socket.
        for(int version : new int[] { 0, 100, 101, 2, 768 })
        {
            client.setSSLProtocolVersion(version);
            serverFactory.setSSLProtocolVersion(version);
            server.server.setSSLProtocolVersion(version);
        }
        // Reflection lets one loop call the same method on three unrelated types; invoke wraps the
        // SSLException in InvocationTargetException.
        for(Object target : new Object[] { client, serverFactory, server.server })
        {
            try
            {
                target.getClass().getMethod("setSSLProtocolVersion", int.class).invoke(target, 1);
                fail("version 1 taken by " + target);
            }
            catch(java.lang.reflect.InvocationTargetException e)
            {
                assertTrue(e.getCause() instanceof SSLException);
            }
        }
        // Different accepted values are set on the client, the server factory and the server
        // socket, and the connection still has to come up and negotiate TLS1.0.
        client.setSSLProtocolVersion(0);
        serverFactory.setSSLProtocolVersion(100);
        server.server.setSSLProtocolVersion(101);
        SSLSocket socket = connect(client, server.go());
        echo(socket, "tls 1.0");
        assertEquals("TLS1.0", ((OracleSSLSession) socket.getSession()).getNegotiatedProtocolVersion());
        socket.close();

        client.setSSLProtocolVersion(2);
        // The refusal message must name SSL 2.0.
        IOException ssl2 = refused(client, new EchoServer(certServer()).go());
        assertTrue(ssl2.getMessage(), ssl2.getMessage().contains("SSL 2.0"));
    }

    @Test
    public void layersOverConnectedSocket() throws Exception
    {
        OracleSSLSocketFactoryImpl factory = clientFactory(cred("ca.der", null, null));
        EchoServer server = new EchoServer(certServer()).go();
        Socket plain = new Socket("localhost", server.port());
        // Layered over an already connected plain socket; closing the SSL socket must leave the
        // plain one open.
        SSLSocket socket = (SSLSocket) factory.createSocket(plain);
        socket.startHandshake();
        echo(socket, "wrapped");
        socket.close();
        assertFalse(plain.isClosed());
        plain.close();

        server = new EchoServer(certServer()).go();
        plain = new Socket("localhost", server.port());
        // This form also takes the host, the port and autoClose, and is exercised the same way.
        socket = (SSLSocket) factory.createSocket(plain, "localhost", server.port(), true);
        socket.startHandshake();
        echo(socket, "wrapped again");
        socket.getOutputStream().write("quit".getBytes());
        server.join(); // the server has closed its end
        try
        {
            // The first writes may still be buffered before the closed peer shows up, so up to 100
            // writes of 1000 bytes with 10 ms pauses are given for one to fail.
            for(int i = 0; i < 100; i++, Thread.sleep(10))
                socket.getOutputStream().write(new byte[1000]);
            fail("writes to a closed peer taken");
        }
        catch(IOException expected) { }
        plain.close();
    }

    /** An HTTP CONNECT proxy for one connection; remembers the request line. */
    static class Relay extends Thread
    {
        /**
         * Opened when the relay is built, so its port is known before the client factory is set
         * up.
         */
        final ServerSocket proxy = new ServerSocket(0);
        final String status;
        /**
         * Written by the relay thread and read by the test thread, hence volatile.
         */
        volatile String request;

        Relay(String status) throws IOException
        {
            this.status = status;
            setDaemon(true);
            // The relay starts itself, so callers only need its port.
            start();
        }

        public void run()
        {
            try(Socket in = proxy.accept())
            {
                StringBuilder head = new StringBuilder();
                // The header is read one byte at a time up to the blank line, so no tunnelled
                // bytes are taken from the stream.
                while(!head.toString().endsWith("\r\n\r\n"))
                    head.append((char) in.getInputStream().read());
                request = head.substring(0, head.indexOf("\r\n"));
                // The request target is host:port; lastIndexOf splits off the port, for example
                // "localhost:5000" gives "localhost" and 5000.
                String target = request.split(" ")[1];
                int colon = target.lastIndexOf(':');
                try(Socket out = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))))
                {
                    in.getOutputStream().write(("HTTP/1.0 " + status + "\r\n").getBytes());
                    Thread.sleep(100); // the header's last line comes in a read of its own
                    in.getOutputStream().write("\r\n".getBytes());
                    // This thread copies server to client while the relay thread copies client to
                    // server.
                    Thread back = new Thread(() -> {
                        try
                        {
                            out.getInputStream().transferTo(in.getOutputStream());
                        }
                        catch(IOException e) { }
                    });
                    back.start();
                    in.getInputStream().transferTo(out.getOutputStream());
                    // Passes the client's end of stream on to the server, then waits for the other
                    // direction to finish.
                    out.shutdownOutput();
                    back.join();
                }
            }
            catch(Exception e) { }
        }
    }

    static OracleSSLSocketFactoryImpl proxied(String host, String port) throws IOException
    {
        // The properties are read while the factory is being built and cleared in finally, so no
        // other test goes through the proxy.
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        try
        {
            return clientFactory(cred("ca.der", null, null));
        }
        finally
        {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void clientsGoThroughHttpsProxy() throws Exception
    {
        Relay relay = new Relay("200 Connection established");
        OracleSSLSocketFactoryImpl factory = proxied("localhost", String.valueOf(relay.proxy.getLocalPort()));
        EchoServer server = new EchoServer(certServer()).go();
        SSLSocket socket = connect(factory, server);
        echo(socket, "through the proxy");
        socket.close();
        // The client must send exactly one CONNECT request line naming the target host and port,
        // with HTTP/1.0.
        assertEquals("CONNECT localhost:" + server.port() + " HTTP/1.0", relay.request);
        try
        {
            // A host containing a line break must be refused with IOException.
            factory.createSocket("localhost\r\nX-Injected: 1", server.port());
            fail("host with a line break taken");
        }
        catch(IOException expected) { }
        relay = new Relay("403 Forbidden");
        try
        {
            // The target is the relay's own port; the 403 reply must make createSocket throw, so
            // it is never reached.
            proxied("localhost", String.valueOf(relay.proxy.getLocalPort())).createSocket("localhost", relay.proxy.getLocalPort());
            fail("tunnel refused by the proxy taken");
        }
        catch(IOException expected) { }

        server = new EchoServer(certServer()).go();
        // A proxy port that is not a number makes the factory connect directly.
        socket = connect(proxied("localhost", "not a port"), server);
        echo(socket, "direct");
        socket.close();
        // "local*" matches localhost, so the unusable proxy port 1 is bypassed; the property only
        // has to be present while the factory is built.
        System.setProperty("https.nonProxyHosts", "127.0.0.1|local*");
        factory = proxied("localhost", "1");
        System.clearProperty("https.nonProxyHosts");
        echo(connect(factory, new EchoServer(certServer()).go()), "not through the proxy");
    }
}
