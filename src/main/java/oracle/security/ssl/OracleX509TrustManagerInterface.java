package oracle.security.ssl;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Decides whether a peer's certificate chain is trusted. The chain starts with the peer's own
 * certificate; a method returns when the chain is trusted and throws otherwise.
 */
public interface OracleX509TrustManagerInterface
{
    void checkClientTrusted(X509Certificate chain[]) throws CertificateException;

    void checkServerTrusted(X509Certificate chain[]) throws CertificateException;
}
