/*
 * Runs two rounds of SHA-256 hashing and AES encryption, prints "started", and blocks reading one
 * line of standard input. It then runs three more rounds and prints "LoopProgram done". readLine
 * also returns at end of input, so closing the stream releases it just as a line does.
 */
package bravefen.agent.it;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/** Hashes and encrypts, says "started", waits for a line on its input, then does it again. */
public class LoopProgram {
    private static void work(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            MessageDigest.getInstance("SHA-256").digest(("round " + i).getBytes());
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
            cipher.doFinal(("round " + i).getBytes());
        }
    }

    public static void main(String[] args) throws Exception {
        work(2);
        System.out.println("started");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        work(3);
        System.out.println("LoopProgram done");
    }
}
