/*
 * Builds a KeyClient and a CryptographyClient on one KeyVaultHttpClient, creates an RSA key, and
 * calls each crypto operation once on it. It ends with an ES256 signature that the RSA key
 * refuses. The key must exist before the crypto client is built, because that client is bound to
 * the key's id, and KeyVaultIT matches the printed lines.
 */
package bravefen.agent.it;

import bravefen.stubs.KeyVaultHttpClient;

import com.azure.core.exception.HttpResponseException;
import com.azure.core.util.Context;
import com.azure.security.keyvault.keys.KeyClient;
import com.azure.security.keyvault.keys.KeyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.models.EncryptionAlgorithm;
import com.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm;
import com.azure.security.keyvault.keys.cryptography.models.SignatureAlgorithm;
import com.azure.security.keyvault.keys.models.CreateRsaKeyOptions;
import com.azure.security.keyvault.keys.models.KeyVaultKey;

import java.security.MessageDigest;

/** A Key Vault program of the tests' own, against the Key Vault stand-in. */
public class KeyVaultProgram {
    public static void main(String[] args) throws Exception {
        // Both builders must get this one instance and its credential. The vault keeps its keys in
        // memory and accepts only its own random token, so a second instance would know neither
        // the key nor the token.
        KeyVaultHttpClient vault = new KeyVaultHttpClient();
        KeyClient keys = new KeyClientBuilder().vaultUrl("https://stand-in.vault.azure.net")
                .httpClient(vault).credential(vault.credential()).buildClient();
        KeyVaultKey key = keys.createRsaKey(new CreateRsaKeyOptions("signing").setKeySize(2048));
        CryptographyClient crypto = new CryptographyClientBuilder().keyIdentifier(key.getId())
                .httpClient(vault).credential(vault.credential()).buildClient();

        byte[] ciphertext = crypto.encrypt(EncryptionAlgorithm.RSA_OAEP, "secret".getBytes()).getCipherText();
        String plaintext = new String(crypto.decrypt(EncryptionAlgorithm.RSA_OAEP, ciphertext,
                new Context("purpose", "test")).getPlainText());
        // RS256 signs a digest, not the message, so the 32-byte SHA-256 digest is computed here.
        // The vault refuses a digest of any other length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("message".getBytes());
        byte[] signature = crypto.sign(SignatureAlgorithm.RS256, digest).getSignature();
        boolean valid = crypto.verify(SignatureAlgorithm.RS256, digest, signature).isValid();
        byte[] wrapped = crypto.wrapKey(KeyWrapAlgorithm.RSA_OAEP_256, new byte[32]).getEncryptedKey();
        int unwrapped = crypto.unwrapKey(KeyWrapAlgorithm.RSA_OAEP_256, wrapped).getKey().length;
        try {
            crypto.sign(SignatureAlgorithm.ES256, digest);
        } catch (HttpResponseException | UnsupportedOperationException exc) {
            System.out.println("refused: " + exc.getClass().getSimpleName());
        }
        System.out.println("KeyVaultProgram done: " + plaintext + " " + valid + " " + unwrapped);
    }
}
