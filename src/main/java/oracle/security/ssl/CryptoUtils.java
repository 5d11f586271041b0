package oracle.security.ssl;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption and SHA-1 digests. A DES key is derived from a common secret and a string, so
 * the same two give the same key in the instance and the static forms. Errors (no key, null data,
 * data that is not cipher text) give null and a trace line, never an exception.
 */
public class CryptoUtils
{
    private static final String DES = "DES/ECB/PKCS5Padding";
    private static SecureRandom random;

    /** The cipher objects of this instance; null until generateDESKey makes them. */
    Cipher encAlgObjPtr;
    Cipher decAlgObjPtr;

    /** Tracing through OracleSSLDebug: 0 is off, anything else on. */
    public static void setTrace(int level)
    {
        OracleSSLDebug.setTrace(level != 0);
    }

    /** Makes the random number generator that common keys come from. */
    public static synchronized void generateRandomAlgo()
    {
        random = new SecureRandom();
    }

    /** A new random 16-byte secret. */
    public static synchronized byte[] generateCommonKey()
    {
        if(random == null)
            generateRandomAlgo();
        byte secret[] = new byte[16];
        random.nextBytes(secret);
        return secret;
    }

    /** The 8-byte DES key derived from the secret and the string: SHA-1 over both, truncated. */
    public static byte[] generateDESKeyStatic(byte secret[], String s)
    {
        try
        {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(secret);
            sha.update(s.getBytes("UTF-8"));
            byte key[] = new byte[DESKeySpec.DES_KEY_LEN];
            System.arraycopy(sha.digest(), 0, key, 0, key.length);
            return key;
        }
        catch(Exception e)
        {
            OracleSSLDebug.debug("CryptoUtils: cannot derive a DES key: " + e.getMessage());
            return null;
        }
    }

    public void generateDESKey(byte secret[], String s)
    {
        byte key[] = generateDESKeyStatic(secret, s);
        encAlgObjPtr = cipher(Cipher.ENCRYPT_MODE, key);
        decAlgObjPtr = cipher(Cipher.DECRYPT_MODE, key);
    }

    public byte[] encrypt(byte data[])
    {
        return run(encAlgObjPtr, data);
    }

    public byte[] decrypt(byte data[])
    {
        return run(decAlgObjPtr, data);
    }

    /** Drops the cipher objects of this instance. */
    public void freeCMem()
    {
        encAlgObjPtr = null;
        decAlgObjPtr = null;
    }

    public static byte[] encryptStatic(byte key[], byte data[])
    {
        return run(cipher(Cipher.ENCRYPT_MODE, key), data);
    }

    public static byte[] decryptStatic(byte key[], byte data[])
    {
        return run(cipher(Cipher.DECRYPT_MODE, key), data);
    }

    /** The SHA-1 digest (20 bytes) of the data, or null. */
    public static byte[] getMessageDigest(byte data[])
    {
        try
        {
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch(Exception e)
        {
            OracleSSLDebug.debug("CryptoUtils: digest failed: " + e.getMessage());
            return null;
        }
    }

    /** True only for two digests of the same length and contents; false when either is null. */
    public static boolean compareDigests(byte digest1[], byte digest2[])
    {
        return digest1 != null && digest2 != null && MessageDigest.isEqual(digest1, digest2);
    }

    private static Cipher cipher(int mode, byte key[])
    {
        if(key == null)
            return null;
        try
        {
            Cipher c = Cipher.getInstance(DES);
            c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return c;
        }
        catch(Exception e)
        {
            OracleSSLDebug.debug("CryptoUtils: no DES key: " + e.getMessage());
            return null;
        }
    }

    private static byte[] run(Cipher c, byte data[])
    {
        if(c == null || data == null)
        {
            OracleSSLDebug.debug("CryptoUtils: no key or no data");
            return null;
        }
        try
        {
            return c.doFinal(data);
        }
        catch(Exception e)
        {
            OracleSSLDebug.debug("CryptoUtils: failed: " + e.getMessage());
            return null;
        }
    }
}
