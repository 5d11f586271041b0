/*
 * Abstract client factory that adds SSL credentials, trust managers, protocol version selection
 * and wrapping of an existing socket to the standard SSLSocketFactory; OracleSSLSocketFactoryImpl
 * supplies the implementation.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public abstract class OracleSSLSocketFactory extends SSLSocketFactory
{
    public abstract Socket createSocket(Socket socket) throws IOException;
    public abstract void setSSLCredentials(OracleSSLCredential cred)
                            throws SSLException;
    public abstract void setTrustManagers(OracleX509TrustManagerInterface trustManagers[]);
    public abstract OracleX509TrustManagerInterface[] getTrustManagers();
    public abstract void setSSLProtocolVersion(int protocol_version)
                                                        throws SSLException;

}
