/*
 * Adds to the platform's server socket factory the two settings that the library's server
 * factories accept: credentials and SSL protocol version, each able to fail with SSLException.
 */
package oracle.security.ssl;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

public abstract class OracleSSLServerSocketFactory extends SSLServerSocketFactory
{
    public abstract void setSSLCredentials(OracleSSLCredential cred)
                            throws SSLException;
    public abstract void setSSLProtocolVersion(int protocol_version)
                                                        throws SSLException;
}
