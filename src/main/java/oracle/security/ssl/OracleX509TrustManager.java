/*
 * Client and server chains go through one shared routine and are judged alike. The credential is
 * kept by reference, and its trusted certificates are decoded anew on every check, so certificates
 * added to it later take part.
 */
package oracle.security.ssl;

import java.security.PublicKey;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import oracle.security.cert.X509CertificateImpl;

/**
 * The default trust manager: a chain is trusted when each certificate is within its dates and
 * signed by the next, and the last one is a trusted certificate of the credential or is signed
 * by one.
 */
public class OracleX509TrustManager implements OracleX509TrustManagerInterface
{
    private OracleSSLCredential m_credential;

    public OracleX509TrustManager(OracleSSLCredential cred)
    {
        m_credential = cred;
    }

    public void checkClientTrusted(X509Certificate chain[]) throws CertificateException
    {
        checkTrusted(chain);
    }

    public void checkServerTrusted(X509Certificate chain[]) throws CertificateException
    {
        checkTrusted(chain);
    }

    private void checkTrusted(X509Certificate chain[]) throws CertificateException
    {
        // A null or empty chain is refused before any index is used.
        if(chain == null || chain.length == 0)
            throw new CertificateException("Empty certificate chain");
        for(int i = 0; i < chain.length; i++)
        {
            // Expired or not-yet-valid certificates throw their own CertificateException
            // subclasses, which pass out unchanged.
            chain[i].checkValidity();
            // Each certificate must verify under the public key of the one after it; the last one
            // has no successor and is judged against the trust list below.
            if(i + 1 < chain.length && !signedBy(chain[i], chain[i + 1].getPublicKey()))
                throw new CertificateException("Certificate " + i + " is not signed by the next");
        }
        X509Certificate last = chain[chain.length - 1];
        for(int i = 0; i < m_credential.getTrustedCertCount(); i++)
        {
            // Decoding a trusted certificate that is not valid DER throws CertificateException out
            // of the check.
            X509Certificate trusted = new X509CertificateImpl(m_credential.getTrustedCert(i));
            // Equality accepts a chain that ends in the trusted certificate itself, for example
            // client then CA when the CA is trusted. The signature test accepts a chain that stops
            // just below it, for example server.der alone.
            if(trusted.equals(last) || signedBy(last, trusted.getPublicKey()))
                return;
        }
        throw new CertificateException("No trusted certificate for " + last.getSubjectDN());
    }

    /**
     * Any failure from verify, whether a wrong key, a bad signature or a missing algorithm, counts
     * as not signed.
     */
    private static boolean signedBy(X509Certificate cert, PublicKey key)
    {
        try
        {
            cert.verify(key);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
