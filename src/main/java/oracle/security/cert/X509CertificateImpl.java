/*
 * Adapts a certificate-parsing helper to the javax.security.cert X509Certificate API. Each
 * constructor creates a fresh helper, the byte-array constructors decode into it at once, and the
 * accessors and validity checks forward to it. Decoding failures are rewrapped as
 * CertificateException in constructors or IOException in decode, and verify failures as
 * CertificateException. Equality compares encodings byte by byte, and falls back to the helper's
 * own equals when either encoding cannot be produced.
 */
package oracle.security.cert;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;

import javax.security.cert.Certificate;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class X509CertificateImpl extends X509Certificate
{
    /**
     * Created by every constructor; the no-argument constructor decodes nothing into it, leaving
     * that to decode(InputStream).
     */
    private X509CertificateHelper _x509CertHelper;

    public X509CertificateImpl()
    {
        _x509CertHelper = new X509CertificateHelper();
    }

    public X509CertificateImpl(byte encoded[])
        throws CertificateException
    {
        // Decodes the whole array; a null array fails here on encoded.length with
        // NullPointerException, not CertificateException.
        this(encoded, 0, encoded.length);
    }

    public X509CertificateImpl(byte encoded[], int offset, int length)
        throws CertificateException
    {
        _x509CertHelper = new X509CertificateHelper();
        try
        {
            _x509CertHelper.decode(encoded, offset, length);
            return;
        }
        catch(IOException ioexception)
        {
            // Only the cause's toString text is carried over, so the original exception is not
            // chained.
            throw new CertificateException(ioexception.toString());
        }
    }

    /**
     * Despite its name this is an ordinary void method, not a constructor; it decodes into the
     * existing helper exactly as decode does.
     */
    public void X509Certificate(InputStream inputstream)
        throws IOException
    {
        decode(inputstream);
    }

    public void decode(InputStream inputstream)
        throws IOException
    {
        try
        {
            _x509CertHelper.decode(inputstream);
            return;
        }
        catch(Exception exception)
        {
            // Every exception, runtime ones included, becomes an IOException whose message
            // prefixes the cause's text.
            throw new IOException("Certificate decoding failed: " + exception.toString());
        }
    }

    public boolean equals(Object obj)
    {
        // instanceof is false for null, so null and non-certificates are never equal.
        if(obj instanceof Certificate)
        {
            try
            {
                byte otherEncoded[] = ((Certificate)obj).getEncoded();
                byte ownEncoded[] = getEncoded();
                // Unequal lengths end the check at once; otherwise the loop stops at the first
                // differing byte, e.g. arrays differing only at index 3 exit after four
                // comparisons with false.
                if(otherEncoded.length != ownEncoded.length)
                    return false;
                boolean flag = true;
                int i = 0;
                while(flag && i < ownEncoded.length) 
                {
                    flag = otherEncoded[i] == ownEncoded[i];
                    i++;
                }
                return flag;
            }
            catch(CertificateEncodingException _ex)
            {
                // Reached when either getEncoded call throws, so the result then depends on the
                // helper rather than on encoded bytes.
                return _x509CertHelper.equals(obj);
            }
        } else
        {
            return false;
        }
    }

    public void checkValidity()
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        _x509CertHelper.checkValidity();
    }

    public void checkValidity(Date date)
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        _x509CertHelper.checkValidity(date);
    }

    public void verify(PublicKey publickey)
        throws CertificateException
    {
        try
        {
            _x509CertHelper.verify(publickey);
            return;
        }
        catch(Exception exception)
        {
            // Any failure from the helper, including a bad signature or an unusable key, surfaces
            // as a CertificateException holding the cause's text.
            throw new CertificateException(exception.toString());
        }
    }

    public void verify(PublicKey publickey, String sigProvider)
        throws CertificateException
    {
        try
        {
            _x509CertHelper.verify(publickey, sigProvider);
        }
        catch(Exception exception)
        {
            throw new CertificateException(exception.toString());
        }
    }

    public Principal getSubjectDN()
    {
        return _x509CertHelper.getSubjectName();
    }

    public Principal getIssuerDN()
    {
        return _x509CertHelper.getIssuerName();
    }

    public int getVersion()
    {
        return _x509CertHelper.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return _x509CertHelper.getCertSerialNumber();
    }

    public String getSigAlgName()
    {
        return _x509CertHelper.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return _x509CertHelper.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return _x509CertHelper.getSigAlgParams();
    }

    public Date getNotBefore()
    {
        return _x509CertHelper.getNotBefore();
    }

    public Date getNotAfter()
    {
        return _x509CertHelper.getNotAfter();
    }

    public byte[] getEncoded()
        throws CertificateEncodingException
    {
        return _x509CertHelper.getEncoded();
    }

    public PublicKey getPublicKey()
    {
        return _x509CertHelper.getPublicKey();
    }

    public int hashCode()
    {
        // Delegates to the helper's hashCode rather than hashing the encoded bytes that equals
        // compares.
        return _x509CertHelper.hashCode();
    }

    public String toString()
    {
        // Shows only the subject; string concatenation prints a null subject as "Subject:null".
        return "Subject:" + getSubjectDN();
    }
}
