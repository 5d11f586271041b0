/*
 * Runs either side of a line-based echo over the library's SSL sockets, choosing the side by the
 * first argument. The server builds its factory, adding a credential only when certificate and key
 * files are given. It then accepts connections one at a time, forever, printing each session's
 * suite and protocol and echoing lines until the peer ends its stream. The client may trust one
 * certificate; it handshakes, prints the session and the server's subject, then sends console
 * lines and prints one reply line for each line sent.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import oracle.security.ssl.OracleSSLCredential;
import oracle.security.ssl.OracleSSLServerSocketFactoryImpl;
import oracle.security.ssl.OracleSSLSession;
import oracle.security.ssl.OracleSSLSocketFactoryImpl;

/**
 * An echo server and client over the library's SSL sockets.
 *   server PORT [certificate key [password]]   echoes each line back (DER certificate, PKCS#8 DER key)
 *   client HOST PORT [trusted-certificate]      sends standard input, prints the replies
 * With no files both sides run certificate-less (DH_anon).
 */
@SuppressWarnings("removal")
public class SSLEcho
{
    public static void main(String[] args) throws Exception
    {
        // The server needs at least a port and the client at least a host and a port; any other
        // argument list only prints the usage line.
        if (args.length >= 2 && args[0].equals("server"))
            server(args);
        else if (args.length >= 3 && args[0].equals("client"))
            client(args);
        else
            System.err.println("usage: server PORT [certificate key [password]] | client HOST PORT [trusted-certificate]");
    }

    static void server(String[] args) throws Exception
    {
        OracleSSLServerSocketFactoryImpl factory = new OracleSSLServerSocketFactoryImpl();
        // A credential is built only when both a certificate and a key file are named; the fifth
        // argument, if present, is the key's password, otherwise null for an unencrypted key.
        if (args.length >= 4)
        {
            OracleSSLCredential cred = new OracleSSLCredential();
            cred.addToCertChain(Files.readAllBytes(Paths.get(args[2])));
            cred.setPrivateKey(Files.readAllBytes(Paths.get(args[3])), args.length > 4 ? args[4] : null);
            factory.setSSLCredentials(cred);
        }
        // Port 0 lets the system pick a free port, which is why the actual local port is printed
        // rather than the argument.
        ServerSocket server = factory.createServerSocket(Integer.parseInt(args[1]));
        System.out.println("listening on " + server.getLocalPort());
        // Connections are served one after another on this thread, so a second client waits until
        // the first one closes its stream.
        while (true)
        {
            // The try-with-resources closes each accepted socket once its echo loop ends or fails.
            try (Socket socket = server.accept())
            {
                describe((SSLSocket) socket);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintStream out = new PrintStream(socket.getOutputStream(), true);
                // Each line is echoed until readLine returns null at the peer's end of stream; the
                // auto-flushing PrintStream sends every reply at once.
                for (String line; (line = in.readLine()) != null; )
                    out.println(line);
            }
            catch (Exception e)
            {
                // A failed handshake or broken connection is only reported, and the loop goes on
                // to accept the next client.
                System.out.println("connection failed: " + e);
            }
        }
    }

    static void client(String[] args) throws Exception
    {
        OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
        // Without a trusted-certificate argument the factory gets no credentials at all, which
        // leaves the certificate-less DH_anon suites open to it.
        if (args.length >= 4)
        {
            OracleSSLCredential cred = new OracleSSLCredential();
            cred.addTrustedCert(Files.readAllBytes(Paths.get(args[3])));
            factory.setSSLCredentials(cred);
        }
        SSLSocket socket = (SSLSocket) factory.createSocket(args[1], Integer.parseInt(args[2]));
        // The handshake is run explicitly so that the session is negotiated before describe and
        // the peer-chain lookup read it.
        socket.startHandshake();
        describe(socket);
        // A DH_anon session has no server certificates, so the chain is empty and the subject line
        // is skipped.
        X509Certificate[] chain = socket.getSession().getPeerCertificateChain();
        if (chain.length > 0)
            System.out.println("server: " + chain[0].getSubjectDN());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintStream out = new PrintStream(socket.getOutputStream(), true);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Lock-step: after each console line the client blocks on exactly one reply line, which
        // matches the server's echo of one line per line.
        for (String line; (line = console.readLine()) != null; )
        {
            out.println(line);
            System.out.println(in.readLine());
        }
        socket.close();
    }

    static void describe(SSLSocket socket)
    {
        // The cast to OracleSSLSession gives access to the negotiated protocol version, which the
        // plain SSLSession interface does not offer.
        OracleSSLSession session = (OracleSSLSession) socket.getSession();
        System.out.println("cipher suite: " + session.getCipherSuite()
                           + ", protocol: " + session.getNegotiatedProtocolVersion());
    }
}
