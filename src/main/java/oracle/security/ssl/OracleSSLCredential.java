package oracle.security.ssl;

import java.util.Vector;

/**
 * The certificates and key an SSL socket works with: trusted certificates, the own certificate
 * chain (own certificate first) and its private key, all DER encoded.
 */
public class OracleSSLCredential
{
    private Vector trustedCerts = new Vector();
    private Vector certChain = new Vector();
    private byte privateKey[];
    private String pvtKeyPassword;

    /** Adds a trusted certificate (DER). */
    public void addTrustedCert(byte cert[])
    {
        trustedCerts.addElement(cert);
    }

    /** Adds the next certificate (DER) of the own chain: the own certificate first, then its issuers. */
    public void addToCertChain(byte cert[])
    {
        certChain.addElement(cert);
    }

    /** Sets the private key of the own certificate: PKCS#8 DER, encrypted when a password is given. */
    public void setPrivateKey(byte pkcs8Key[], String password)
    {
        privateKey = pkcs8Key;
        pvtKeyPassword = password;
    }

    public int getTrustedCertCount()
    {
        return trustedCerts.size();
    }

    public byte[] getTrustedCert(int index)
    {
        return (byte[]) trustedCerts.elementAt(index);
    }

    public int getCertChainCount()
    {
        return certChain.size();
    }

    public byte[] getCertChainCert(int index)
    {
        return (byte[]) certChain.elementAt(index);
    }

    public byte[] getPrivateKey()
    {
        return privateKey;
    }

    public String getPvtKeyPassword()
    {
        return pvtKeyPassword;
    }
}
