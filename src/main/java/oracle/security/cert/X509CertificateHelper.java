/*
 * Adapts the certificate that X509Cert decodes into javax.security.cert terms. The accessors pass
 * straight through to the inherited cert field. The validity checks and getEncoded catch the
 * java.security.cert exceptions and rethrow javax.security.cert namesakes that carry only the
 * message. Equality and hashing both rest on the wrapped certificate, so equal helpers hash alike.
 */
package oracle.security.cert;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

import sun.security.x509.X509Cert;

/**
 * Answers for X509CertificateImpl from the certificate that X509Cert decodes, in the terms of
 * javax.security.cert.
 */
class X509CertificateHelper extends X509Cert
{
    void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Checks against the current time, so the result changes as the clock passes notBefore or
        // notAfter.
        checkValidity(new Date());
    }

    void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        try
        {
            // The two checked java.security.cert exceptions are mapped one to one, so callers can
            // still tell an expired certificate from one that is not yet valid.
            cert.checkValidity(date);
        }
        catch (java.security.cert.CertificateExpiredException e)
        {
            throw new CertificateExpiredException(e.getMessage());
        }
        catch (java.security.cert.CertificateNotYetValidException e)
        {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    void verify(PublicKey key) throws GeneralSecurityException
    {
        cert.verify(key);
    }

    void verify(PublicKey key, String sigProvider) throws GeneralSecurityException
    {
        cert.verify(key, sigProvider);
    }

    /** The version as encoded: 0 for v1 up to 2 for v3, as javax.security.cert counts it. */
    int getVersion()
    {
        // The decoded certificate numbers versions from 1, so a v3 certificate's 3 becomes 2 here.
        return cert.getVersion() - 1;
    }

    BigInteger getCertSerialNumber()
    {
        return cert.getSerialNumber();
    }

    String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    byte[] getEncoded() throws CertificateEncodingException
    {
        try
        {
            return cert.getEncoded();
        }
        catch (java.security.cert.CertificateEncodingException e)
        {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public boolean equals(Object obj)
    {
        // Equality needs a decoded certificate on both sides; an instance whose cert is null
        // compares unequal to every object.
        return obj instanceof X509CertificateHelper && cert != null
            && cert.equals(((X509CertificateHelper) obj).cert);
    }

    public int hashCode()
    {
        // A null cert hashes to 0; otherwise the wrapped certificate's hash is used, which keeps
        // hashCode consistent with equals.
        return cert == null ? 0 : cert.hashCode();
    }
}
