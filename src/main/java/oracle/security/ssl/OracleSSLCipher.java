/*
 * Forwards requests for supported cipher suite lists, including the DH list, and for the
 * domestic-library flag to other SSL classes.
 */
package oracle.security.ssl;

public class OracleSSLCipher
{

    /**
     * Package-private, so only code in this package can create instances.
     */
    OracleSSLCipher()
    {
    }

    public String[] getSupportedCipherSuites()
    {
        return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    public String[] getSupportedDHCipherSuites()
    {
        return OracleSSLCipherSuite.getSupportedDHCipherSuites();
    }

    public static boolean isSSLLibDomestic()
    {
        return OracleSSLSocketImpl.isSSLLibDomestic();
    }
}
