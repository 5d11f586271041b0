/*
 * Tests the X509CertificateImpl wrapper on DER certificates read from /certs test resources. One
 * test checks the field accessors and equality across the byte-array, offset and stream decoders.
 * One checks signature verification and the validity-date checks. One checks that bytes which are
 * not a certificate are refused.
 */
package oracle.security.cert;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

import org.junit.Test;

public class X509CertificateImplTest
{
    static byte[] der(String name) throws IOException
    {
        // The resource is read whole from the classpath; a missing file makes getResourceAsStream
        // return null and the test fail.
        return X509CertificateImplTest.class.getResourceAsStream("/certs/" + name).readAllBytes();
    }

    @Test
    public void decodesAndAnswersFields() throws Exception
    {
        byte encoded[] = der("server.der");
        X509CertificateImpl cert = new X509CertificateImpl(encoded);
        assertTrue(cert.getSubjectDN().getName().contains("CN=localhost"));
        assertTrue(cert.getIssuerDN().getName().contains("CN=Test CA"));
        assertEquals(BigInteger.valueOf(2), cert.getSerialNumber());
        // 2 is the version number of a v3 certificate in javax.security.cert's count from 0.
        assertEquals(2, cert.getVersion());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertEquals("1.2.840.113549.1.1.11", cert.getSigAlgOID());
        assertTrue(cert.getNotBefore().before(cert.getNotAfter()));
        assertEquals("RSA", cert.getPublicKey().getAlgorithm());
        assertArrayEquals(encoded, cert.getEncoded());
        assertEquals("Subject:" + cert.getSubjectDN(), cert.toString());

        byte padded[] = new byte[encoded.length + 3];
        System.arraycopy(encoded, 0, padded, 3, encoded.length);
        // The offset constructor must skip the three leading zero bytes and read exactly
        // encoded.length bytes, yielding an equal certificate with the same hash.
        X509CertificateImpl same = new X509CertificateImpl(padded, 3, encoded.length);
        assertEquals(cert, same);
        assertEquals(cert.hashCode(), same.hashCode());
        // The no-argument instance is filled by decode from a stream, a third route that must give
        // an equal result.
        X509CertificateImpl streamed = new X509CertificateImpl();
        streamed.decode(new ByteArrayInputStream(encoded));
        assertEquals(cert, streamed);
        assertNotEquals(cert, new X509CertificateImpl(der("client.der")));
    }

    @Test
    public void verifiesSignatureAndDates() throws Exception
    {
        X509CertificateImpl cert = new X509CertificateImpl(der("server.der"));
        X509CertificateImpl ca = new X509CertificateImpl(der("ca.der"));
        cert.verify(ca.getPublicKey());
        cert.verify(ca.getPublicKey(), "SunRsaSign");
        // an Ed25519 key certified with the server's RSA key
        new X509CertificateImpl(der("ed.der")).verify(cert.getPublicKey(), "SunRsaSign");
        try
        {
            // An unknown provider name surfaces as CertificateException rather than the
            // provider-lookup exception.
            cert.verify(ca.getPublicKey(), "NoSuchProvider");
            fail("verified with a provider that does not exist");
        }
        catch(CertificateException expected) { }
        try
        {
            // The server certificate is not self-signed, so its own key must not verify it.
            cert.verify(cert.getPublicKey());
            fail("verified with the wrong key");
        }
        catch(CertificateException expected) { }
        cert.checkValidity();
        try
        {
            // One second before notBefore is enough to trip the not-yet-valid check.
            cert.checkValidity(new Date(cert.getNotBefore().getTime() - 1000));
            fail("valid before its start");
        }
        catch(CertificateNotYetValidException expected) { }
        try
        {
            new X509CertificateImpl(der("expired.der")).checkValidity();
            fail("expired certificate is valid");
        }
        catch(CertificateExpiredException expected) { }
    }

    @Test
    public void badBytesAreRefused() throws Exception
    {
        try
        {
            // The constructor reports undecodable bytes as CertificateException.
            new X509CertificateImpl(new byte[] { 1, 2, 3 });
            fail("decoded garbage");
        }
        catch(CertificateException expected) { }
        try
        {
            // decode from a stream reports bad input as IOException instead, unlike the
            // constructor.
            new X509CertificateImpl().decode(new ByteArrayInputStream(new byte[] { 48, 3, 1 }));
            fail("decoded garbage");
        }
        catch(IOException expected) { }
    }
}
