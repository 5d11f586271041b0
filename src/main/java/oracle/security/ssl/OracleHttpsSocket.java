package oracle.security.ssl;

import java.io.IOException;

/**
 * An SSL socket whose TCP connection goes to an HTTPS proxy. OracleSSLSocketFactoryImpl sends
 * the CONNECT request through its raw streams before the handshake.
 */
class OracleHttpsSocket extends OracleSSLSocketImpl
{
    OracleHttpsSocket(String proxyHost, int proxyPort) throws IOException
    {
        super(proxyHost, proxyPort);
    }
}
