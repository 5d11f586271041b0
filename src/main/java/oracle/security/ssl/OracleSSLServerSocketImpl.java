/*
 * A listening socket that turns each accepted TCP connection into an OracleSSLSocketImpl and
 * completes the SSL handshake before returning it. Credentials and the starting protocol version
 * come from the server factory linked by setSSLSocketFactory, which must be called before accept.
 * Cipher suites and the client-auth and client-mode flags are set on this object. Accept pushes
 * all of these into a private client socket factory and then onto the new socket.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

class OracleSSLServerSocketImpl extends SSLServerSocket
{
    private OracleSSLServerSocketFactoryImpl m_factoryImpl;
    /**
     * Replaced by the factory's version in setSSLSocketFactory and by setSSLProtocolVersion;
     * whichever runs last wins.
     */
    private int m_sslProtocolVer = 100;
    private OracleSSLSocketFactoryImpl m_socketFactoryImpl;
    /**
     * Starts as the full supported list; setEnabledCipherSuites replaces it.
     */
    protected String[] m_enabledCipherList = OracleSSLCipherSuite.getSupportedCipherSuites();
    protected boolean m_useClientMode = false;
    protected boolean m_isClientAuthReqd = false;

    protected OracleSSLServerSocketImpl(int port) throws IOException
    {
        super(port);
        m_socketFactoryImpl = new OracleSSLSocketFactoryImpl();
    }

    protected OracleSSLServerSocketImpl(int port, int backlog) throws IOException
    {
        super(port, backlog);
        m_socketFactoryImpl = new OracleSSLSocketFactoryImpl();
    }

    protected OracleSSLServerSocketImpl(int port, int backlog,
                            InetAddress inetadd) throws IOException
    {
        super(port, backlog, inetadd);
        m_socketFactoryImpl = new OracleSSLSocketFactoryImpl();
    }

    void setSSLSocketFactory(OracleSSLServerSocketFactoryImpl factoryImpl)
    {
        m_factoryImpl = factoryImpl;
        m_sslProtocolVer = factoryImpl.getSSLProtocolVersion();
    }

    public void setSSLProtocolVersion(int protocol_version) throws SSLException
    {
        if(protocol_version != 0 &&
                protocol_version != 100 &&
                    protocol_version != 101 &&
                        protocol_version != 2 &&
                            protocol_version != 768)
            throw new SSLException("SSL protocol version not supported");
        else
            m_sslProtocolVer = protocol_version;
    }

    public void close() throws IOException
    {
        super.close();
    }

    public synchronized Socket accept() throws IOException
    {
        // Credentials and version are refreshed on every accept, so changes on the server factory
        // reach the next connection; a null credential leaves the earlier one in the socket
        // factory.
        m_socketFactoryImpl.setSSLCredentials(m_factoryImpl.getSSLCredentials());
        m_socketFactoryImpl.setSSLProtocolVersion(m_sslProtocolVer);

        // The no-argument createSocket gives an unconnected socket for implAccept to attach the
        // incoming connection to.
        OracleSSLSocketImpl sockImpl = (OracleSSLSocketImpl)
                                        m_socketFactoryImpl.createSocket();
        implAccept(sockImpl);
        // Runs after implAccept because it needs the peer's address and port, which exist only
        // once the connection is accepted.
        sockImpl.initSSLContext(sockImpl.getInetAddress().getHostAddress().getBytes()
                                    , sockImpl.getPort(), sockImpl);
        // All socket settings are applied before startHandshake, since the handshake uses them;
        // the session context is read only after the handshake completes.
        sockImpl.setEnabledCipherSuites(m_enabledCipherList);
        sockImpl.setNeedClientAuth(m_isClientAuthReqd);
        sockImpl.setUseClientMode(m_useClientMode);
        sockImpl.startHandshake();
        sockImpl.setSSLSessionContext();

        return sockImpl;
    }

    public String[] getSupportedCipherSuites()
    {
        return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites()
    {
        // Returns a clone, so a caller changing the returned array cannot alter the list used by
        // later accepts.
        return m_enabledCipherList.clone();
    }

    public void setEnabledCipherSuites(String suites[])
    {

        m_enabledCipherList = OracleSSLSocketImpl.enabledCipherSuites(suites);
    }

    public boolean getNeedClientAuth()
    {
        return m_isClientAuthReqd;
    }

    public void setNeedClientAuth(boolean flag)
    {
        m_isClientAuthReqd = flag;
    }

    public void setUseClientMode(boolean flag)
    {
        m_useClientMode = flag;
    }

    public boolean getUseClientMode()
    {
        return m_useClientMode;
    }

    public void setEnableSessionCreation(boolean flag)
    {
    }
    public boolean getEnableSessionCreation()
    {
        return false;
    }

    public String[] getSupportedProtocols()
    {
        return null;
    }

    public String[] getEnabledProtocols()
    {
        return null;
    }

    public void setEnabledProtocols(String protocols[])
    {
    }

    public void setWantClientAuth(boolean flag)
    {
    }

    public boolean getWantClientAuth()
    {
        return false;
    }
}
