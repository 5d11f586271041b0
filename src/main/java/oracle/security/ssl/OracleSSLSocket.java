package oracle.security.ssl;

/** The SSL sockets of this package (OracleSSLSocketImpl). */
public interface OracleSSLSocket
{
}
