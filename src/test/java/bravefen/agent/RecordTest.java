/*
 * Checks how Record and Serializer treat secret values under anonymizing and plain Configs. The
 * record helper builds a Record from a full method descriptor and names the arguments by position,
 * with the receiver first. The json helper serializes a Record and returns only its call object.
 * Under anonymizing, keys become a bit length plus a salted hash, and passwords and data buffers
 * become lengths. A plain Config keeps the very same array objects.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.kms.model.GenerateDataKeyResult;
import com.bravefen.shadow.com.google.gson.Gson;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordTest {

    private static final byte[] SALT = {1, 2, 3, 4};

    private static Record record(Config config, String api, Object... arguments) {
        String[] names = new String[arguments.length];
        for (int i = 0; i < names.length; i++) {
            // The names are "0", "1" and so on; the receiver is passed first, so the method's own
            // parameters start at "1".
            names[i] = Integer.toString(i);
        }
        // For "javax.crypto.Cipher.init(ILjava/security/Key;)V", the last dot before the
        // parenthesis ends the class name, giving "javax.crypto.Cipher", and the descriptor starts
        // at the parenthesis: "(ILjava/security/Key;)V".
        String className = api.substring(0, api.lastIndexOf('.', api.indexOf('(')));
        return new Record(config, api, className, "m", api.substring(api.indexOf('(')), names, arguments, null);
    }

    private static JsonObject json(Serializer serializer, Record record) {
        // The serialized record wraps its content; the call object holds the arguments and the
        // returnValue that the tests check.
        return JsonParser.parseString(serializer.recordToString(record).trim()).getAsJsonObject()
                .getAsJsonObject("call");
    }

    /** An anonymizing config hides keys, passwords and data, and says so in the header. */
    @Test
    void anonymizedTrace() throws Exception {
        // The salt 1, 2, 3, 4 appears in the header as the hex string "01020304".
        Config config = new Config(true, SALT);
        Serializer serializer = new Serializer(config, new GsonFactory(config).create());

        String header = serializer.headerToString("app");
        // The prefix is compared as an exact string, so any change in field order or in a fixed
        // value breaks this check.
        assertTrue(header.startsWith("{\"format\":\"CST\",\"version\":\"28\",\"build\":\"javabuild\",\"api\":\"java\","
                + "\"anonymized\":true,\"sensitive_salt\":\"01020304\""), header);

        byte[] keyBytes = new byte[16];
        JsonObject secret = json(serializer, record(config, "javax.crypto.Cipher.init(ILjava/security/Key;)V",
                "cipher", 1, new SecretKeySpec(keyBytes, "AES")));
        JsonObject encoded = secret.getAsJsonObject("arguments").getAsJsonObject("2").getAsJsonObject("encoded");
        // The 16-byte key is reported as 16 × 8 = 128 bits, next to the salted hash of its bytes
        // made with the same salt.
        assertEquals(128, encoded.get("length").getAsInt());
        assertEquals(Util.sensitiveValueHash(SALT, keyBytes), encoded.get("hash").getAsString());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateKey privateKey = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
        JsonObject signing = json(serializer, record(config, "java.security.Signature.initSign(Ljava/security/PrivateKey;)V",
                "signature", privateKey));
        JsonObject hidden = signing.getAsJsonObject("arguments").getAsJsonObject("1").getAsJsonObject("encoded");
        assertEquals(1024, hidden.get("length").getAsInt());
        // The private key's encoding is replaced by its 1024-bit length, while its modulus is
        // still written as a decimal string under params.
        assertEquals(privateKey.getModulus().toString(), hidden.getAsJsonObject("params").get("modulus").getAsString());

        JsonObject load = json(serializer, record(config, "java.security.KeyStore.load(Ljava/io/InputStream;[C)V",
                "keystore", new ByteArrayInputStream(new byte[0]), "secret".toCharArray()));
        // The six-character password "secret" is reduced to its length, 6.
        assertEquals("{\"length\":6}", load.getAsJsonObject("arguments").get("2").toString());

        Record doFinal = record(config, "javax.crypto.Cipher.doFinal([B)[B", "cipher", new byte[5]);
        doFinal.setReturnValue(new byte[21]);
        JsonObject call = json(serializer, doFinal);
        assertEquals("{\"length\":5}", call.getAsJsonObject("arguments").get("1").toString());
        // The five input bytes and the 21 returned bytes are both reduced to lengths, and the
        // return value sits under Ok.
        assertEquals("{\"length\":21}", call.getAsJsonObject("returnValue").get("Ok").toString());

        byte[] dataKey = new byte[32];
        // Serializing through the Gson directly, without a Record, still hides the SDK's plaintext
        // data key: 32 bytes become a length of 256 bits and a salted hash.
        JsonObject generated = serializer.gson.toJsonTree(new GenerateDataKeyResult()
                .withPlaintext(ByteBuffer.wrap(dataKey))).getAsJsonObject();
        assertEquals("{\"length\":256,\"hash\":\"" + Util.sensitiveValueHash(SALT, dataKey) + "\"}",
                generated.get("plaintext").toString());
    }

    /** A key that keeps its encoding to itself, as a hardware-backed key does. */
    static class HiddenKey implements SecretKey {
        public String getAlgorithm() {
            return "AES";
        }

        public String getFormat() {
            return null;
        }

        /**
         * Returning null is the case under test: encoded must then be written as JSON null, not as
         * a length and a hash.
         */
        public byte[] getEncoded() {
            return null;
        }
    }

    @Test
    void keysAndPasswordsThatCannotBeReadAreWrittenAsNull() throws Exception {
        Gson anonymous = new GsonFactory(new Config(true, SALT)).create();
        SecretKey hidden = new HiddenKey();
        assertTrue(anonymous.toJsonTree(hidden).getAsJsonObject().get("encoded").isJsonNull());
        JsonObject entry = anonymous.toJsonTree(new KeyStore.SecretKeyEntry(hidden)).getAsJsonObject();
        assertTrue(entry.getAsJsonObject("value").getAsJsonObject("secretKey").get("encoded").isJsonNull());
        // A PasswordProtection with no password writes a null password and an isDestroyed value of
        // false.
        assertEquals("{\"isDestroyed\":false,\"password\":null}",
                anonymous.toJsonTree(new KeyStore.PasswordProtection(null)).getAsJsonObject().get("value").toString());

        KeyStore.PasswordProtection destroyed = new KeyStore.PasswordProtection("pw".toCharArray());
        // After destroy, the JDK's getPassword throws IllegalStateException, so a null password is
        // expected even with anonymizing off.
        destroyed.destroy();
        assertEquals("{\"isDestroyed\":true,\"password\":null}", new GsonFactory(new Config(false)).create()
                .toJsonTree(destroyed).getAsJsonObject().get("value").toString());
    }

    @Test
    void eachAnonymizedApiHidesItsOwnArguments() {
        Config config = new Config(true, SALT);
        Record singleByte = record(config, "javax.crypto.Mac.update(B)V", "mac", (byte) 7);
        // The single byte 7 is replaced by a length of 8 rather than kept as a value.
        assertEquals(Map.of("length", 8), singleByte.arguments.get("1"));

        byte[] output = new byte[32];
        Record intoBuffer = record(config, "javax.crypto.Cipher.doFinal([BII[B)I", "cipher", new byte[10], 0, 10, output);
        assertEquals(Map.of("length", 10), intoBuffer.arguments.get("1"));
        assertEquals(Map.of("length", 32), intoBuffer.arguments.get("4"));
        // The offset and length ints stay as plain numbers; only the input array (10 bytes) and
        // the output buffer (32 bytes) become lengths.
        assertEquals(0, intoBuffer.arguments.get("2"));

        byte[] data = new byte[3];
        Record digest = record(config, "java.security.MessageDigest.digest([B)[B", "digest", data);
        // Digest input is not hidden: the argument is the same array object, not a copy or a
        // length.
        assertSame(data, digest.arguments.get("1"));
    }

    @Test
    void withoutAnonymizingTheDataIsKept() {
        Config config = new Config(false);
        byte[] data = new byte[5];
        byte[] result = new byte[21];
        Record doFinal = record(config, "javax.crypto.Cipher.doFinal([B)[B", "cipher", data);
        doFinal.setReturnValue(result);
        // Without anonymizing, the argument and the return value are the same objects that were
        // passed in.
        assertSame(data, doFinal.arguments.get("1"));
        assertSame(result, doFinal.getReturnValue());
        String header = new Serializer(config, new Gson()).headerToString(null);
        // "anonymized":false is followed directly by api_specific, so no sensitive_salt field is
        // written.
        assertTrue(header.contains("\"anonymized\":false,\"api_specific\""), header);
    }
}
