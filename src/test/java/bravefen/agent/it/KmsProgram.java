/*
 * Drives the KMS server at args[0]: it creates a tagged AES key with the alias alias/data and an
 * RSA_2048 signing key. It then encrypts and decrypts "secret", makes a data key, and signs and
 * verifies "message". Last, it encrypts under an alias that was never created, which KmsIT expects
 * to be the final KMS call.
 */
package bravefen.agent.it;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.CreateAliasRequest;
import com.amazonaws.services.kms.model.CreateKeyRequest;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.services.kms.model.GenerateDataKeyRequest;
import com.amazonaws.services.kms.model.NotFoundException;
import com.amazonaws.services.kms.model.SignRequest;
import com.amazonaws.services.kms.model.Tag;
import com.amazonaws.services.kms.model.VerifyRequest;

import java.nio.ByteBuffer;

/** A KMS program of the tests' own. Arg: the endpoint of the KMS stand-in. */
public class KmsProgram {
    public static void main(String[] args) {
        // Fixed credentials are enough here, because KmsServer does not check request signatures.
        AWSKMS kms = AWSKMSClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(args[0], "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "secret")))
                .build();

        String aesKey = kms.createKey(new CreateKeyRequest().withDescription("data key")
                .withTags(new Tag().withTagKey("team").withTagValue("crypto"))).getKeyMetadata().getKeyId();
        kms.createAlias(new CreateAliasRequest().withAliasName("alias/data").withTargetKeyId(aesKey));
        // KeyUsage SIGN_VERIFY must be given, because KmsServer refuses an RSA key with the
        // default ENCRYPT_DECRYPT usage.
        String rsaKey = kms.createKey(new CreateKeyRequest().withKeySpec("RSA_2048").withKeyUsage("SIGN_VERIFY"))
                .getKeyMetadata().getKeyId();

        ByteBuffer ciphertext = kms.encrypt(new EncryptRequest().withKeyId("alias/data")
                .withPlaintext(ByteBuffer.wrap("secret".getBytes()))).getCiphertextBlob();
        // No KeyId is needed, because KmsServer finds the key from the id stored at the front of
        // the ciphertext.
        kms.decrypt(new DecryptRequest().withCiphertextBlob(ciphertext));
        kms.generateDataKey(new GenerateDataKeyRequest().withKeyId(aesKey).withKeySpec("AES_256"));

        ByteBuffer message = ByteBuffer.wrap("message".getBytes());
        ByteBuffer signature = kms.sign(new SignRequest().withKeyId(rsaKey).withMessage(message)
                .withSigningAlgorithm("RSASSA_PKCS1_V1_5_SHA_256")).getSignature();
        boolean valid = kms.verify(new VerifyRequest().withKeyId(rsaKey).withMessage(message)
                .withSignature(signature).withSigningAlgorithm("RSASSA_PKCS1_V1_5_SHA_256")).isSignatureValid();

        try {
            kms.encrypt(new EncryptRequest().withKeyId("alias/missing").withPlaintext(message));
        } catch (NotFoundException exc) {
            // getErrorCode gives the error's __type, which is NotFoundException for an unknown
            // alias, as KmsIT expects.
            System.out.println("unknown key: " + exc.getErrorCode());
        }
        System.out.println("KmsProgram done, signature valid: " + valid);
    }
}
