/*
 * Exposes a negotiated SSL session whose details live in a native session context held as a byte
 * array. setSSLSessionContext must be called first. The cipher suite, protocol version and peer
 * certificates are then fetched from that context through native methods each time they are asked
 * for. Peer certificates are fetched one at a time by 1-based index after a native count. They are
 * returned as X509CertificateImpl objects, as raw byte arrays, or, through the standard X.509
 * CertificateFactory, as java.security.cert certificates. Attributes, timing and local identity
 * are not tracked, so those methods return null, zero or false.
 */
package oracle.security.ssl;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import oracle.security.cert.X509CertificateImpl;

public class OracleSSLSession implements SSLSession
{
    private byte[] id;
    /**
     * Opaque native handle supplied by setSSLSessionContext and passed unchanged to every native
     * call.
     */
    private byte[] m_session_ctx;
    private String[] names;
    private X509CertificateImpl[] m_peerCertChain;
    private byte[][] m_peerRawCertChain;

    //This function returns the session id of the negotiated session
    public byte[]  getId()
    {
        return id;
    }

    //No session context is available; always returns null
    public SSLSessionContext  getSessionContext()
    {
        return null;
    }

    //Creation time is not tracked; always returns 0
    public long  getCreationTime()
    {
        return 0;
    }

    //Last access time is not tracked; always returns 0
    public long  getLastAccessedTime()
    {
        return 0;
    }

    //This function returns the cipher suite being used
    public String  getCipherSuite()
    {
        return (getNegotiatedCipherSuite(m_session_ctx));
    }

    //This function returns the negotiated cipher suite
    private native String  getNegotiatedCipherSuite(byte session_ctx[]);

    //This function returns the peer certificate chain
    public X509Certificate[]  getPeerCertificateChain() throws
                                                        SSLPeerUnverifiedException
    {
        try
        {
            // Rebuilds m_peerCertChain on every call, so the result follows the current session
            // context; a native CertificateException becomes the SSLPeerUnverifiedException that
            // SSLSession declares.
            getX509PeerCerts();
        }
        catch (CertificateException e)
        {
            throw new SSLPeerUnverifiedException("Failed to retrive peer cert chain");
        }
        return m_peerCertChain;
    }

    // This function returns the number of peer certs
    private native int getNumOfPeerCerts(byte session_ctx[]);

    // This function constructs an array of X509CertificateImpl objects
    private void getX509PeerCerts() throws CertificateException
    {
        // The native count sets the array size, and certificate i (counting from 1) goes into slot
        // i-1; with 2 peer certificates, indices 1 and 2 fill slots 0 and 1.
        int NumOfPeerCerts = getNumOfPeerCerts(m_session_ctx);
        byte [] b = null;

        m_peerCertChain = new X509CertificateImpl[NumOfPeerCerts];
        for (int i=1; i<=NumOfPeerCerts; i++)
        {
            if (m_session_ctx != null)
                b = getPeerCertChain(m_session_ctx, i);
            m_peerCertChain[i-1] = new X509CertificateImpl(b, 0, b.length);
        }
    }

    //This function returns the peer cert chain
    private native byte[] getPeerCertChain(byte[] session_ctx, int cert_indx)
                                                                throws CertificateException;

    public byte[][]  getPeerRawCertificateChain()
                                                 throws SSLPeerUnverifiedException
    {
        try
        {
            getRawPeerCerts();
        }
        catch (CertificateException e)
        {
            throw new SSLPeerUnverifiedException("Failed to retrive peer cert chain");
        }
        if (m_peerRawCertChain != null)
            return m_peerRawCertChain;
        else
            throw new SSLPeerUnverifiedException("Can not retrive peer cert chain");
    }

    private void getRawPeerCerts() throws CertificateException
    {
        // A missing session context with a nonzero count raises CertificateException, which the
        // caller reports as unverified; a count of 0 yields an empty array.
        int NumOfPeerCerts = getNumOfPeerCerts(m_session_ctx);
        m_peerRawCertChain = new byte[NumOfPeerCerts][];
        for (int i=1; i<=NumOfPeerCerts; i++)
        {
            if (m_session_ctx != null)
                m_peerRawCertChain[i-1] = getPeerCertChain(m_session_ctx, i);
            else
                throw new CertificateException();
        }
    }

    //This function returns the negotiated protocol version
    public String  getNegotiatedProtocolVersion()
    {
        return getNegotiatedVer(m_session_ctx);
    }

    private native String getNegotiatedVer(byte[] session_ctx);

    public String  getPeerHost()
    {
        return null;
    }

    public Object  getValue(java.lang.String name)
    {
        return null;
    }

    public void  putValue(java.lang.String name,
                          java.lang.Object value)
    {
    }

    public void  invalidate()
    {
    }

    /**
     * Must run before any cipher, version or certificate query; the array reference is stored as
     * given.
     */
    public void setSSLSessionContext(byte sess_ctx[])
    {
        m_session_ctx = sess_ctx;
    }

    public void  removeValue(java.lang.String name)
    {
    }

    public String[]  getValueNames()
    {
        return names;
    }

    public boolean  isValid()
    {
        return false;
    }

    //The peer certificate chain, from the raw one
    public Certificate[]  getPeerCertificates() throws SSLPeerUnverifiedException
    {
        // Any failure to get the raw chain surfaces here as SSLPeerUnverifiedException, before the
        // result array is sized.
        byte[][] raw = getPeerRawCertificateChain();
        Certificate[] certs = new Certificate[raw.length];
        try
        {
            // Each raw entry is parsed as an encoded X.509 certificate by the standard JDK
            // factory, keeping the peer chain's order; a parse failure on any entry fails the
            // whole call.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i=0; i<raw.length; i++)
                certs[i] = factory.generateCertificate(new ByteArrayInputStream(raw[i]));
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new SSLPeerUnverifiedException("Failed to retrive peer cert chain");
        }
        return certs;
    }

    public Certificate[]  getLocalCertificates()
    {
        return null;
    }

    public Principal  getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        return null;
    }

    public Principal  getLocalPrincipal()
    {
        return null;
    }

    public String  getProtocol()
    {
        return getNegotiatedProtocolVersion();
    }

    public int  getPeerPort()
    {
        return 0;
    }

    public int  getPacketBufferSize()
    {
        return 0;
    }

    public int  getApplicationBufferSize()
    {
        return 0;
    }
}
