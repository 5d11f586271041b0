/*
 * Creates client SSL sockets, optionally tunnelled through an HTTPS proxy, and holds the
 * credentials, trust managers and protocol version those sockets are linked to by
 * setSSLSocketFactory. Proxy settings are read from system properties once, in the constructor.
 * When a proxy is set and the target host does not match https.nonProxyHosts, createSocket
 * connects to the proxy and sends an HTTP CONNECT for the real host and port over the raw streams.
 * It returns the socket for the handshake only after a 200 reply; otherwise it connects directly.
 * setSSLCredentials also resets the trust managers, so custom ones must be set after it.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLException;

public class OracleSSLSocketFactoryImpl extends OracleSSLSocketFactory
{
    private OracleSSLCredential m_sslCredential;//SSL credentials
    /**
     * Defaults to 0 here, while the server factory defaults to 100; setSSLProtocolVersion accepts
     * the same five values.
     */
    private int m_sslVersion =  0;
                                              //contains the  version of SSL
    //protocol is used
    private static  String HTTPS_PROXY_HOST_PROPERTY = "https.proxyHost";
    private static  String HTTPS_PROXY_PORT_PROPERTY = "https.proxyPort";
    private static  String HTTPS_NON_PROXY_HOSTS_PROPERTY = "https.nonProxyHosts";
	  /**
	   * True only after initProxySettings has found both a host and a numeric port.
	   */
	  private boolean isProxyEnabled = false;
    private String  httpsProxyHost;
    private int    httpsProxyPort;
    private String  httpsNonProxyHosts;
    private OracleX509TrustManagerInterface m_trustManagerA[];



    // The constructor sets the security property for the x509v1
    // certificate implementation and reads the proxy settings
    public OracleSSLSocketFactoryImpl()
    {
        isProxyEnabled = false;

        Security.setProperty("cert.provider.x509v1",
                                "oracle.security.cert.X509CertificateImpl");
        initProxySettings();
    }

    private void initProxySettings()
    {
        String pHost,pPort;
        try
        {
             pHost = System.getProperty(HTTPS_PROXY_HOST_PROPERTY);
             pPort = System.getProperty(HTTPS_PROXY_PORT_PROPERTY );
             // Both host and port must be present and non-blank, otherwise the proxy stays off;
             // for example, https.proxyHost "proxy" with https.proxyPort " 8080 " enables
             // tunnelling through proxy port 8080 after trimming.
             if(pHost == null || pHost.trim().length() == 0 || pPort == null || pPort.trim().length() == 0)
             {
                  return;
             }
             this.httpsProxyHost = pHost.trim();
             // A non-numeric port, such as "80a", throws NumberFormatException, which is caught
             // below, so the factory falls back to direct connections.
             this.httpsProxyPort = Integer.parseInt(pPort.trim());
             this.httpsNonProxyHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS_PROPERTY);
             this.isProxyEnabled = true;
        }
        catch (Exception e)
        {		// invalid proxy settings disable the proxy
                this.isProxyEnabled = false;
                return;
        }
    }

    // true when the host matches a pattern of https.nonProxyHosts, such as "localhost|*.example.com"
    private boolean isNonProxyHost(String host)
    {
        if(httpsNonProxyHosts == null || host == null)
            return false;
        String patterns[] = httpsNonProxyHosts.split("\\|");
        for(int i = 0; i < patterns.length; i++)
            if(host.matches("(?i)\\Q" + patterns[i].trim().replace("*", "\\E.*\\Q") + "\\E"))
                return true;
        return false;
    }

    private void makeProxyConnection(OracleHttpsSocket sock,
          String host,int port) throws IOException
    {
          // The raw streams are used because the CONNECT exchange is plain HTTP and must finish
          // before any SSL handshake.
          InputStream is = sock.getRawInputStream();
          OutputStream os = sock.getRawOutputStream();

          // line breaks in the host would inject extra lines into the request
          if(host != null && (host.indexOf('\r') >= 0 || host.indexOf('\n') >= 0))
          {
              throw new IOException("Invalid host name");
          }

          StringBuffer sb = new StringBuffer();
          sb.append("CONNECT ");
          sb.append(host);
          sb.append(":");
          sb.append(port);
          sb.append(" HTTP/1.0\r\n");
          sb.append("User-Agent: Oracle Proxy Enabled SSL Socket\r\n");
          sb.append("\r\n");
          String request = sb.toString();

          byte bytes[] = request.getBytes();
          os.write(bytes, 0, request.length());

          // the reply header, read up to its empty line so that none of it is left for the handshake
          StringBuffer reply = new StringBuffer();
          int c;
          // Reads one byte at a time and stops at the blank line ending the header or at end of
          // stream, so no bytes after the header are consumed.
          while(reply.indexOf("\r\n\r\n") < 0 && (c = is.read()) != -1)
              reply.append((char) c);
          String header = reply.toString();
          // The second whitespace-separated token is the status code: "HTTP/1.0 200 Connection
          // established" passes, while "HTTP/1.0 407 Proxy Authentication Required" closes the
          // socket and reports that first line.
          String status[] = header.split("\\s+");
          if(status.length < 2 || !status[1].equals("200"))
          {
              sock.close();
              throw new IOException("The proxy refused the tunnel: " + header.split("\r\n", 2)[0]);
          }
    }

    public Socket createSocket() throws IOException
    {
        // Unconnected socket; OracleSSLServerSocketImpl.accept connects it with implAccept.
        OracleSSLSocketImpl socket = new OracleSSLSocketImpl();
        socket.setSSLSocketFactory(this);

        return socket;
    }

    public Socket createSocket(Socket socket) throws IOException
    {
        OracleSSLSocketImpl sslSocket = new OracleSSLSocketImpl(socket);
        sslSocket.setSSLSocketFactory(this);

        return sslSocket;
    }


    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                                                    throws IOException
    {
        // Host, port and autoClose are ignored; the socket is wrapped exactly as by
        // createSocket(Socket).
        return createSocket(socket);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
          // When the proxy is disabled or the host is excluded, the socket connects directly;
          // otherwise the TCP connection goes to the proxy and the tunnel is set up before the
          // factory is linked.
          if(this.isProxyEnabled && !isNonProxyHost(host))
          {
             OracleHttpsSocket sock = new OracleHttpsSocket(this.httpsProxyHost, this.httpsProxyPort);
             makeProxyConnection(sock,host,port);
             sock.setSSLSocketFactory(this);
             return sock;
          }
          else
          {
            OracleSSLSocketImpl sock = new OracleSSLSocketImpl(host, port);
            sock.setSSLSocketFactory(this);
            return sock;
          }
    }

    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        // The host name used for both the exclusion check and the CONNECT request comes from
        // address.getHostName(), which may do a reverse lookup.
        if(this.isProxyEnabled && !isNonProxyHost(address.getHostName()))
        {
            OracleHttpsSocket sock = new OracleHttpsSocket(this.httpsProxyHost, this.httpsProxyPort);
            makeProxyConnection(sock, address.getHostName(),port);
            sock.setSSLSocketFactory(this);
            return sock;
        }
        else
        {
            OracleSSLSocketImpl sock = new OracleSSLSocketImpl(address, port);
            sock.setSSLSocketFactory(this);

            return sock;
        }
    }

    public Socket createSocket(String host, int port,
                            InetAddress localAdd, int localPort)
                                                    throws IOException
    {
        if(this.isProxyEnabled && !isNonProxyHost(host))
        {
             // On the proxy path, localAdd and localPort are not used.
             OracleHttpsSocket sock = new OracleHttpsSocket(this.httpsProxyHost, this.httpsProxyPort);
             makeProxyConnection(sock,host,port);
             sock.setSSLSocketFactory(this);
             return sock;
        }
        else
        {
          OracleSSLSocketImpl sock = new OracleSSLSocketImpl(host, port, localAdd, localPort);
          sock.setSSLSocketFactory(this);
          return sock;
        }
    }

    public Socket createSocket(InetAddress address, int port,
                                InetAddress localAdd, int localPort)
                                                    throws IOException
    {
        if(this.isProxyEnabled && !isNonProxyHost(address.getHostName()))
        {
          // Delegates to the two-argument form, so the local address and port are not used when
          // tunnelling.
          return this.createSocket(address, port);
        }
        else
        {
          OracleSSLSocketImpl sock = new OracleSSLSocketImpl(address, port, localAdd, localPort);
          sock.setSSLSocketFactory(this);
          return sock;
        }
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
        if(cred != null)
        {
            // A non-null credential also replaces any trust managers with one
            // OracleX509TrustManager built from it; null changes nothing.
            m_sslCredential = cred;

            OracleX509TrustManagerInterface trustManagerArray[] =
                new OracleX509TrustManagerInterface[1];

            //Create a new default trust managers
            OracleSSLDebug.debug("Setting default TrustManagers");
            trustManagerArray[0] = new OracleX509TrustManager (m_sslCredential);
            setTrustManagers(trustManagerArray);
        }
    }

    OracleSSLCredential getSSLCredentials()
    {
        return m_sslCredential;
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
            m_sslVersion = protocol_version;

    }

    int getSSLProtocolVersion()
    {
        return m_sslVersion;
    }
        /**
         * sets the trust managers for this factory class
         */
        public void setTrustManagers(OracleX509TrustManagerInterface trustManagers[])
        {
            // Stores the array reference as given, replacing the default that setSSLCredentials
            // installs.
            m_trustManagerA = trustManagers;
        }

        /**
         * gets the trust managers for this factory class
         */
        public OracleX509TrustManagerInterface[] getTrustManagers()
        {
            return m_trustManagerA;
        }
}
