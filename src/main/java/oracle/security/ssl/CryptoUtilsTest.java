/*
 * Exercises CryptoUtils from a console main method in four stages: trace toggling with a pause for
 * input, instance key derivation with encrypt/decrypt round trips and digests, the static
 * variants, and calls with null or out-of-order arguments. Results are reported only as printed
 * lines. Apart from the deliberate NullPointerException when an instance lacks its algorithm
 * objects, no check stops the run. No try/catch surrounds the CryptoUtils calls, so any exception
 * they throw ends main. The instance stage depends on order: a shared common key comes first, then
 * each instance derives its key, uses it, and calls freeCMem.
 */
package oracle.security.ssl;

import java.io.IOException;

public class CryptoUtilsTest
{

    /**
     * Never used by main, which does all of its work statically.
     */
    public CryptoUtilsTest()
    {
    }

    public static void main(String args[])
    {
        // Declared outside the loops so the error-handling stage at the end can reuse the variable
        // for a fresh instance.
        CryptoUtils c = null;
        // Printed before the trace settings and the blocking read below; no crypto work starts
        // until input arrives.
        System.out.println("Enter something to move ahead");
        // Trace is switched on, off, then on again. The debug call below runs while the level is
        // 0, so any output from it shows the off setting was not honored, and tracing stays on for
        // everything after.
        CryptoUtils.setTrace(1);
        CryptoUtils.setTrace(0);
        OracleSSLDebug.debug("This should not be printed");
        CryptoUtils.setTrace(1);
        try
        {
            byte buff[] = new byte[100];
            // Reads at most 100 bytes from standard input and discards them; a longer line leaves
            // the rest unread, and an IOException is swallowed so the test continues either way.
            System.in.read(buff);
        }
        catch(IOException _ex) { }
        // Generated once and shared by all five instances below, each deriving its key with the
        // same "abcd" argument.
        byte common[] = CryptoUtils.generateCommonKey();
        // Five instances in sequence; each is finished and released before the next one is
        // created, so two never coexist.
        for(int i = 0; i < 5; i++)
        {
            // A fresh instance each iteration, so the variable never points at one that has
            // already had freeCMem called on it.
            c = new CryptoUtils();
            c.generateDESKey(common, "abcd");
            // Both fields must be set once generateDESKey returns; if either is null the test
            // prints a message and throws NullPointerException itself, ending main.
            if(c.encAlgObjPtr == null || c.decAlgObjPtr == null)
            {
                System.out.println("Error in creating alg objects.\n");
                throw new NullPointerException();
            }
            System.out.println("Entering encrypt/decrypt. for instance " + i + "\n");
            // Five round trips per instance, 25 across the outer loop, all using the key state
            // derived once for that instance.
            for(int j = 0; j < 5; j++)
            {
                // The plaintext is the same 38-character sentence repeated, so its length is a
                // multiple of 38; getBytes uses the platform default charset, as does the String
                // decoding below.
                byte cipher[] = c.encrypt("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
                // Decrypts the ciphertext just produced by the same instance, so the key on both
                // sides is identical.
                byte plain[] = c.decrypt(cipher);
                String decrypted = new String(plain);
                // String equality needs exact length as well as content, so any extra trailing
                // bytes left in plain, such as padding, make this report failure.
                if(decrypted.equals("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils."))
                    System.out.println("Successfull encrypt/decrypt.\n");
                else
                    System.out.println("Failed encrypt/decrypt.\n");
                // Hashes the decrypted bytes, so it runs even when the round trip failed.
                byte digest[] = CryptoUtils.getMessageDigest(plain);
                // A null digest short-circuits before the length check; otherwise only a 20-byte
                // result counts as success, and its value is never checked.
                if(digest == null || digest.length != 20)
                    System.out.println(" Hashing Failed.\n");
                else
                    System.out.println("Successfull hashing.\n");
            }

            // Called once per instance after its five encrypt and five decrypt calls, before the
            // variable is given a new instance.
            c.freeCMem();
            System.out.println("*********************************************");
        }

        // Static stage: no CryptoUtils instance is involved, and keys travel as byte arrays passed
        // into each call.
        System.out.println("Test static methods: ");
        // A second common key, independent of the one the instance stage used.
        byte secret[] = CryptoUtils.generateCommonKey();
        // Three iterations, each deriving its own key before using it.
        for(int i = 0; i < 3; i++)
        {
            // Derives key bytes from the same secret and "abcd" every iteration; those bytes are
            // then passed explicitly to both static calls.
            byte desKey[] = CryptoUtils.generateDESKeyStatic(secret, "abcd");
            byte cipher[] = CryptoUtils.encryptStatic(desKey, "This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
            // Uses the key bytes derived in this iteration, matching the ones used for encryption.
            byte plain[] = CryptoUtils.decryptStatic(desKey, cipher);
            String decrypted = new String(plain);
            // Same exact-equality check as the instance stage, reported with the iteration index.
            if(decrypted.equals("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils."))
                System.out.println("Successfull static encrypt/decrypt " + i);
            else
                System.out.println("Failed static encrypt/decrypt " + i);
        }

        // Error-handling stage: results here are mostly discarded, and since nothing catches
        // exceptions, any one thrown by CryptoUtils aborts the rest of the stage.
        System.out.println("Testing Error Handling");
        // A new instance on which generateDESKey has not been called.
        c = new CryptoUtils();
        // Runs generateRandomAlgo before this instance has any key. The encrypt and decrypt that
        // follow run on the keyless instance, and decrypt is handed plaintext rather than
        // ciphertext.
        CryptoUtils.generateRandomAlgo();
        c.encrypt("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        c.decrypt("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        // Two common keys are generated back to back and the first result is overwritten, without
        // ever being used.
        byte comm[] = CryptoUtils.generateCommonKey();
        comm = CryptoUtils.generateCommonKey();
        // Calls generateDESKey twice on the same instance with identical inputs, exercising
        // repeated key setup on the same instance.
        c.generateDESKey(comm, "abcd");
        c.generateDESKey(comm, "abcd");
        // Null data goes to the instance encrypt and decrypt; both results are assigned but never
        // examined.
        byte cipher[] = c.encrypt(null);
        byte plain[] = c.decrypt(null);
        // Each static call gets null in one position: first the key, then the data, for
        // encryptStatic and then decryptStatic.
        cipher = CryptoUtils.encryptStatic(null, "This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        cipher = CryptoUtils.encryptStatic("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes(), null);
        plain = CryptoUtils.decryptStatic(null, "This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        plain = CryptoUtils.decryptStatic("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes(), null);
        // Kept for the comparisons below; this is the first digest in the stage whose value is
        // used.
        byte digest[] = CryptoUtils.getMessageDigest("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        // The success line prints only when compareDigests returns false for two nulls; a true
        // result prints nothing.
        if(!CryptoUtils.compareDigests(null, null))
            System.out.println("Test of compareDigests(null, null) succeded");
        // Compares the digest with the raw text bytes, whose length is a multiple of 38 and not
        // that of a 20-byte digest, so false counts as success.
        if(!CryptoUtils.compareDigests(digest, "This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes()))
            System.out.println("Test of comparison of different digests with  different lengths succeded");
        // Digest of identical input, so equal output is expected and true from compareDigests is
        // the success case.
        byte digest2[] = CryptoUtils.getMessageDigest("This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.This is a test string for CryptoUtils.".getBytes());
        if(CryptoUtils.compareDigests(digest, digest2))
            System.out.println("Test of comparison of same digests succeded");
        // Adds one to the last byte only; the byte cast wraps, so 127 becomes -128, leaving two
        // equal-length arrays that differ in exactly one position.
        digest2[digest2.length - 1] = (byte)(digest2[digest2.length - 1] + 1);
        if(!CryptoUtils.compareDigests(digest, digest2))
            System.out.println("Test of comparison of different digestssucceded");
    }
}
