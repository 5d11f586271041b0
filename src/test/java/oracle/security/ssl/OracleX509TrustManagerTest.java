/*
 * Tests OracleX509TrustManager directly on certificates from the shared /certs resources, with a
 * trust list of exactly one certificate. Accepted chains must pass silently; refused chains must
 * throw exactly the expected exception class.
 */
package oracle.security.ssl;

import static org.junit.Assert.*;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.X509Certificate;

import oracle.security.cert.X509CertificateImpl;

import org.junit.Test;

public class OracleX509TrustManagerTest
{
    static X509Certificate cert(String name) throws Exception
    {
        // Reuses SSLSocketTest's resource loader, so both tests read the same DER files.
        return new X509CertificateImpl(SSLSocketTest.der(name));
    }

    static OracleX509TrustManager trusting(String name) throws Exception
    {
        OracleSSLCredential cred = new OracleSSLCredential();
        cred.addTrustedCert(SSLSocketTest.der(name));
        return new OracleX509TrustManager(cred);
    }

    /**
     * The exception class is compared exactly, so CertificateExpiredException does not count where
     * a plain CertificateException is expected.
     */
    static void refused(OracleX509TrustManager tm, Class<?> expected, X509Certificate... chain)
    {
        try
        {
            tm.checkServerTrusted(chain);
            fail("chain accepted");
        }
        catch(CertificateException e)
        {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void acceptsChainsLeadingToTrustedCertificate() throws Exception
    {
        OracleX509TrustManager tm = trusting("ca.der");
        // server.der alone is accepted because the trusted CA signed it; checkClientTrusted gets
        // the same treatment on a two-element chain.
        tm.checkServerTrusted(new X509Certificate[] { cert("server.der") });
        tm.checkClientTrusted(new X509Certificate[] { cert("client.der"), cert("ca.der") });
    }

    @Test
    public void refusesUntrustedBrokenAndExpiredChains() throws Exception
    {
        // Trusting only the client certificate does not cover a server certificate that it did not
        // sign.
        refused(trusting("client.der"), CertificateException.class, cert("server.der"));
        // This chain is broken: server.der is not signed by client.der, so the link check refuses
        // it before the trust list is consulted.
        refused(trusting("ca.der"), CertificateException.class, cert("server.der"), cert("client.der"));
        // No certificates at all: the empty varargs array is refused.
        refused(trusting("ca.der"), CertificateException.class);
        // Dates are checked before trust, so the expired certificate fails with its own subclass.
        refused(trusting("ca.der"), CertificateExpiredException.class, cert("expired.der"));
    }
}
