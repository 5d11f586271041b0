/*
 * Builds server sockets that accept SSL connections, and holds the credentials and protocol
 * version those sockets use. Each created OracleSSLServerSocketImpl is linked back to this
 * factory. It copies the protocol version once, when linked, but reads the credentials again on
 * every accept. So credential changes reach later accepts, while version changes reach only server
 * sockets created afterwards.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;

import javax.net.ssl.SSLException;

public class OracleSSLServerSocketFactoryImpl extends OracleSSLServerSocketFactory
{
    private OracleSSLCredential m_sslCredential;//SSL credentials
    /**
     * Starts at 100, unlike the client factory's default of 0; setSSLProtocolVersion changes it.
     */
    private int m_sslVersion =  100;
                                              //contains the default  version of SSL
    //protocol should be used

    // The constructor sets the security property for the x509v1
    // certificate implementation
    public OracleSSLServerSocketFactoryImpl()
    {
        // A java.security.Security property applies to the whole JVM, so every factory constructed
        // sets it again.
        Security.setProperty("cert.provider.x509v1",
                                "oracle.security.cert.X509CertificateImpl");
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        OracleSSLServerSocketImpl serverSoc = new OracleSSLServerSocketImpl(port);
        // Links the socket to this factory; accept relies on this link to find the credentials and
        // initial protocol version.
        serverSoc.setSSLSocketFactory(this);

        return serverSoc;
    }

    public ServerSocket createServerSocket(int port, int backlog)
                                                                   throws IOException
    {
        OracleSSLServerSocketImpl serverSoc = new OracleSSLServerSocketImpl(port, backlog);
        serverSoc.setSSLSocketFactory(this);

        return serverSoc;
    }

    public ServerSocket createServerSocket(int port, int backlog,
                                                    InetAddress inetadd)
                                                                        throws IOException
    {
        OracleSSLServerSocketImpl serverSoc = new OracleSSLServerSocketImpl(port, backlog, inetadd);
        serverSoc.setSSLSocketFactory(this);

        return serverSoc;
    }

    public String[] getDefaultCipherSuites()
    {
        return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    public void setSSLCredentials(OracleSSLCredential cred) throws SSLException
    {
        // A null credential is ignored and the previous one is kept.
        if(cred != null)
            m_sslCredential = cred;
    }

    OracleSSLCredential getSSLCredentials()
    {
        return m_sslCredential;
    }

    public void setSSLProtocolVersion(int protocol_version) throws SSLException
    {
        // Only 0, 100, 101, 2 and 768 are accepted; any other value, such as 3, throws and leaves
        // the stored version unchanged.
        if(protocol_version != 0 &&
                protocol_version != 100 &&
                    protocol_version != 101 &&
                        protocol_version != 2 &&
                            protocol_version != 768)
            throw new SSLException("SSL protocol version not supported");
        else
            m_sslVersion = protocol_version;
    }

    int getSSLProtocolVersion()
    {
        return m_sslVersion;
    }
}
