package oracle.security.ssl;

/**
 * Trace output of the SSL classes: printed on standard output only while tracing is on
 * (CryptoUtils.setTrace). Off by default.
 */
public class OracleSSLDebug
{
    private static volatile boolean trace = false;

    static void setTrace(boolean on)
    {
        trace = on;
    }

    public static void debug(String message)
    {
        if(trace)
            System.out.println(message);
    }
}
