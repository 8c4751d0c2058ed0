/*
 * Calls each traced kind of crypto API once, in a fixed order, and ends with a TLS handshake over
 * loopback between a server socket and a client thread. The AES key from the key generator is used
 * for both the cipher and the MAC. The EC key pair is used for both signing and key agreement. The
 * key store named in the arguments supplies the server's key and is also its trust store. The
 * final "CryptoProgram done" line is what the tests look for.
 */
package bravefen.agent.it;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** A program of the tests' own that makes one call of each traced kind. Args: key store, password. */
public class CryptoProgram {
    public static void main(String[] args) throws Exception {
        MessageDigest.getInstance("SHA-256").digest("hello".getBytes());

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey key = keyGenerator.generateKey();
        // For encryption, the GCM cipher is set up without parameters, so the provider picks its
        // own IV.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.doFinal("secret".getBytes());

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        mac.doFinal("data".getBytes());

        KeyPairGenerator pairGenerator = KeyPairGenerator.getInstance("EC");
        pairGenerator.initialize(256);
        KeyPair pair = pairGenerator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update("message".getBytes());
        signature.sign();

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        // A second EC key pair supplies the peer's public key; the phase is marked as the last
        // one, which generateSecret needs.
        agreement.doPhase(pairGenerator.generateKeyPair().getPublic(), true);
        agreement.generateSecret();

        // PBKDF2 runs 1000 iterations and yields a 128-bit key.
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("password".toCharArray(), new byte[16], 1000, 128));

        // The second argument opens the store and also serves as the private key's password, which
        // works because both were given the same password when the store was made.
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // The same store is the trust store, so the client trusts the server's self-signed
        // certificate.
        trustManagers.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 lets the system choose a free port; the backlog is 1 and the socket is bound to
        // loopback only.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread client = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) tls.getSocketFactory()
                        .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    // Writing one byte drives the TLS handshake from the client side.
                    socket.getOutputStream().write(1);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            });
            client.start();
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                // Reading that byte completes the handshake on the server side, so the accept and
                // the handshake calls take place under the agent.
                accepted.getInputStream().read();
            }
            // Joining makes the client finish before the done line is printed.
            client.join();
        }
        System.out.println("CryptoProgram done");
    }
}
