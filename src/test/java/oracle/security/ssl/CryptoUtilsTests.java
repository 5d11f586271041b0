/*
 * Tests CryptoUtils and the trace switch. Console output is captured by swapping System.out, and
 * the console program's input is faked through System.in. An @After step puts both streams back
 * and turns tracing off so one test's settings cannot leak into the next.
 */
package oracle.security.ssl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class CryptoUtilsTests
{
    /**
     * The original streams are captured per instance, before any test replaces them, so that
     * restore can reinstate them.
     */
    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;

    @After
    public void restore()
    {
        System.setOut(stdout);
        System.setIn(stdin);
        CryptoUtils.setTrace(0);
    }

    private static int count(String text, String part)
    {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: "xAyA" split on "A" gives 3 pieces, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void consoleProgramRunsAllPhases()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // The console program is given one line of input, presumably to get past a prompt, so that
        // it runs to the end without blocking.
        System.setIn(new ByteArrayInputStream("go\n".getBytes()));
        CryptoUtilsTest.main(new String[0]);
        String text = out.toString();
        // The exact counts pin down how many rounds each phase of the console program runs, and
        // the absence of "Failed" shows that none of them failed.
        assertEquals(25, count(text, "Successfull encrypt/decrypt."));
        assertEquals(25, count(text, "Successfull hashing."));
        assertEquals(3, count(text, "Successfull static encrypt/decrypt"));
        assertEquals(4, count(text, "succeded"));
        assertFalse(text.contains("Failed"));
        assertFalse(text.contains("This should not be printed"));
    }

    @Test
    public void instanceAndStaticFormsAgreeAndErrorsGiveNull()
    {
        byte secret[] = CryptoUtils.generateCommonKey();
        CryptoUtils c = new CryptoUtils();
        // Before generateDESKey the cipher fields are null, so encrypt gives null instead of
        // throwing.
        assertNull(c.encrypt("data".getBytes()));
        c.generateDESKey(secret, "abcd");
        byte cipher[] = c.encrypt("data".getBytes());
        // The cipher text must not contain the plain text bytes.
        assertFalse(new String(cipher).contains("data"));
        byte key[] = CryptoUtils.generateDESKeyStatic(secret, "abcd");
        assertEquals("data", new String(CryptoUtils.decryptStatic(key, cipher)));
        // A different string derives a different key, and decrypting with it fails, which gives
        // null.
        assertNull(CryptoUtils.decryptStatic(CryptoUtils.generateDESKeyStatic(secret, "other"), cipher));
        // These 15 bytes are not a multiple of the 8-byte DES block, so doFinal fails and decrypt
        // gives null.
        assertNull(c.decrypt("not cipher text".getBytes()));
        assertNull(c.encrypt(null));
        assertNull(CryptoUtils.encryptStatic(null, "data".getBytes()));
        c.freeCMem();
        // freeCMem drops the ciphers, so the same instance can no longer decrypt what it
        // encrypted.
        assertNull(c.decrypt(cipher));
    }

    @Test
    public void digestsCompareByContent()
    {
        byte digest[] = CryptoUtils.getMessageDigest("abc".getBytes());
        // SHA-1 digests are always 20 bytes.
        assertEquals(20, digest.length);
        assertTrue(CryptoUtils.compareDigests(digest, CryptoUtils.getMessageDigest("abc".getBytes())));
        assertFalse(CryptoUtils.compareDigests(digest, CryptoUtils.getMessageDigest("abd".getBytes())));
        assertFalse(CryptoUtils.compareDigests(null, null));
        // Digest against raw data: the lengths differ (20 against 3), so the comparison is false.
        assertFalse(CryptoUtils.compareDigests(digest, "abc".getBytes()));
    }

    @Test
    public void debugPrintsOnlyWhileTracing()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        OracleSSLDebug.debug("off before");
        CryptoUtils.setTrace(1);
        OracleSSLDebug.debug("on");
        CryptoUtils.setTrace(0);
        OracleSSLDebug.debug("off after");
        // Only the message logged while tracing was on reaches the output, followed by a single
        // line separator.
        assertEquals("on" + System.lineSeparator(), out.toString());
    }
}
