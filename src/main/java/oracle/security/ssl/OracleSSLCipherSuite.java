package oracle.security.ssl;

final class OracleSSLCipherSuite
{
    // This variable contains all the
    // export cipher suites supported
    private static String m_export_ciphers[]=
        {
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DH_anon_WITH_DES_CBC_SHA",
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_RSA_WITH_NULL_SHA",
        "SSL_RSA_WITH_NULL_MD5"
    };

    // This variable contains all the
    // export anon cipher suites supported
    private static String m_export_DH_ciphers[]=
        {
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"
    };
    // This variable contains all the
    // non_export cipher suites supported
    private static String m_non_export_ciphers[]=
        {
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_RC4_128_MD5",
        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_anon_WITH_RC4_128_MD5",
    };

    // This variable contains all the
    // non_export cipher suites supported
    // for certificate_less SSL
    private static String m_non_export_DH_ciphers[]=
        {
        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_anon_WITH_RC4_128_MD5",
            "SSL_DH_anon_WITH_DES_CBC_SHA"
    };

    // This functions returns an array of strings
    // which contains all the available supported cipher
    // suites depending upon the local capabilities of the
    // library and the underlying protocol
    static String[] getSupportedCipherSuites()
    {
        int indx=0;
        // Based on the library this function returns either
        // an array containing all the export ciphers or an
        // array of export and non-export ciphers in a single
        // array
        if(isSSLLibDomestic())
        {
            // Checks for the availability of domestic version of
            // the library
            String cipher_list[] = new String[m_non_export_ciphers.length+m_export_ciphers.length];

            for(indx=0; indx<m_non_export_ciphers.length; indx++)
            {
                cipher_list[indx]=m_non_export_ciphers[indx];
            }

            for(int j=0; j<m_export_ciphers.length;indx++,j++)
            {
                cipher_list[indx]=m_export_ciphers[j];
            }
            return cipher_list;
        }
        else
            // Returns export cipher list
            return m_export_ciphers;
    }

    // This function returns all the supported certificate_less
    // (DH_anon) cipher suites; depending upon the local capabilities
    // of the library and the underlying protocol
    static String[] getSupportedDHCipherSuites()
    {
        int indx=0;

        if(isSSLLibDomestic())
        {
            String cipher_list[] = new String[m_non_export_DH_ciphers.length+m_export_DH_ciphers.length];

            for(indx=0; indx<m_non_export_DH_ciphers.length; indx++)
            {
                cipher_list[indx]=m_non_export_DH_ciphers[indx];
            }

            for(int j=0; j<m_export_DH_ciphers.length;indx++,j++)
            {
                cipher_list[indx]=m_export_DH_ciphers[j];
            }
            return cipher_list;
        }
        else
            return m_export_DH_ciphers;
    }

    // returns true or false depending upon whether the library is
    // domestic or exportable
    static boolean isSSLLibDomestic()
    {
        return OracleSSLSocketImpl.isSSLLibDomestic();
    }
}
