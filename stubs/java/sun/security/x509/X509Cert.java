/*
 * Stand-in for sun.security.x509.X509Cert, an old JDK class that Java 17 no longer has and that
 * no registry serves. It holds one decoded certificate, decoded for real by the JDK's own
 * CertificateFactory("X.509"), and answers the members that oracle.security.cert calls.
 * It belongs to java.base: compile and run with --patch-module (see README.md).
 */
package sun.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509Cert
{
    /** The decoded certificate; null until decode succeeds. */
    protected X509Certificate cert;

    public void decode(InputStream in) throws IOException
    {
        try
        {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        catch (CertificateException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void decode(byte[] encoded, int offset, int length) throws IOException
    {
        decode(new ByteArrayInputStream(encoded, offset, length));
    }

    public Principal getSubjectName()
    {
        return cert.getSubjectX500Principal();
    }

    public Principal getIssuerName()
    {
        return cert.getIssuerX500Principal();
    }
}
