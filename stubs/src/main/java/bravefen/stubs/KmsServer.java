// Stand-in for the AWS KMS service; it is not part of the agent (README.md).
package bravefen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the AWS KMS service: an HTTP server on this machine that answers the JSON protocol
 * of the AWS SDK for Java 1.x (POST with X-Amz-Target: TrentService.&lt;Operation&gt;) for
 * CreateKey, CreateAlias, Encrypt, Decrypt, GenerateDataKey, Sign, Verify, DescribeKey,
 * ListAliases, ListResourceTags and GetPublicKey. Keys live in memory and are found by id, ARN or
 * alias; symmetric keys encrypt with AES-GCM and RSA keys sign (PKCS #1 v1.5), both with the JDK. What the
 * service refuses comes back as a KMS error ({"__type": ..., "message": ...}, HTTP 400).
 * Request signatures are not checked.
 *
 * <pre>java -cp stubs/target/stubs.jar bravefen.stubs.KmsServer &lt;port&gt;</pre>
 */
public class KmsServer {
    /**
     * Every ARN and AWSAccountId here carries this one fixed account, whereas KMS uses the
     * caller's account.
     */
    private static final String ACCOUNT = "111122223333";
    /**
     * Only the PKCS #1 v1.5 algorithms are mapped. RSASSA_PSS_SHA_256, _384 and _512, which KMS
     * offers for RSA keys, fail here with ValidationException.
     */
    private static final Map<String, String> SIGNATURES = Map.of(
            "RSASSA_PKCS1_V1_5_SHA_256", "SHA256withRSA",
            "RSASSA_PKCS1_V1_5_SHA_384", "SHA384withRSA",
            "RSASSA_PKCS1_V1_5_SHA_512", "SHA512withRSA");

    /** A KMS error: its __type, as the SDK maps it onto its exception classes. */
    static class KmsException extends Exception {
        final String type;

        KmsException(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** A key: AES for SYMMETRIC_DEFAULT, an RSA pair for RSA_*. */
    private static class Key {
        final String id = UUID.randomUUID().toString();
        final String arn;
        final String spec;
        final String usage;
        final String description;
        final long created = System.currentTimeMillis();
        final SecretKey secret;
        final KeyPair pair;
        final Map<String, String> tags = new LinkedHashMap<>();

        Key(String region, String spec, String usage, String description) throws GeneralSecurityException {
            this.arn = "arn:aws:kms:" + region + ":" + ACCOUNT + ":key/" + id;
            this.spec = spec;
            this.usage = usage;
            this.description = description;
            if (spec.equals("SYMMETRIC_DEFAULT")) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                secret = generator.generateKey();
                pair = null;
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(Integer.parseInt(spec.substring("RSA_".length())));
                pair = generator.generateKeyPair();
                secret = null;
            }
        }
    }

    private final String region;
    private final HttpServer server;
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Map<String, Key> aliases = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public KmsServer(int port, String region) throws IOException {
        this.region = region;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        int status = 200;
        JsonObject response;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                response = answer(target.substring(target.indexOf('.') + 1), request);
            }
        } catch (KmsException exc) {
            status = 400;
            response = error(exc.type, exc.getMessage());
        } catch (GeneralSecurityException | RuntimeException exc) {
            status = 400;
            response = error("ValidationException", exc.toString());
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return error;
    }

    JsonObject answer(String operation, JsonObject request) throws KmsException, GeneralSecurityException {
        JsonObject response = new JsonObject();
        switch (operation) {
            case "CreateKey": {
                String spec = text(request, "KeySpec", text(request, "CustomerMasterKeySpec", "SYMMETRIC_DEFAULT"));
                String usage = text(request, "KeyUsage", "ENCRYPT_DECRYPT");
                // KMS also creates ECC, HMAC and other key specs, which this server refuses.
                if (!spec.equals("SYMMETRIC_DEFAULT") && !spec.matches("RSA_(2048|3072|4096)")) {
                    throw new KmsException("ValidationException", "KeySpec " + spec + " is not supported");
                }
                // KMS lets RSA keys have ENCRYPT_DECRYPT usage, but here the usage is tied to the
                // spec, so such a request fails with ValidationException.
                if (spec.equals("SYMMETRIC_DEFAULT") != usage.equals("ENCRYPT_DECRYPT")) {
                    throw new KmsException("ValidationException", "This stand-in's AES keys encrypt and its RSA keys sign");
                }
                Key key = new Key(region, spec, usage, text(request, "Description", ""));
                if (request.has("Tags")) {
                    for (JsonElement tag : request.getAsJsonArray("Tags")) {
                        key.tags.put(text(tag.getAsJsonObject(), "TagKey", null), text(tag.getAsJsonObject(), "TagValue", ""));
                    }
                }
                keys.put(key.id, key);
                response.add("KeyMetadata", metadata(key));
                return response;
            }
            case "CreateAlias": {
                String alias = text(request, "AliasName", null);
                if (alias == null || !alias.startsWith("alias/")) {
                    throw new KmsException("InvalidAliasNameException", "Alias must start with alias/");
                }
                // An alias under alias/aws/ is accepted here, though KMS reserves that prefix for
                // AWS managed keys.
                if (aliases.containsKey(alias)) {
                    throw new KmsException("AlreadyExistsException", "Alias " + alias + " already exists");
                }
                aliases.put(alias, find(request, "TargetKeyId"));
                return response;
            }
            case "DescribeKey":
                response.add("KeyMetadata", metadata(find(request, "KeyId")));
                return response;
            case "ListAliases": {
                Key only = request.has("KeyId") ? find(request, "KeyId") : null;
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Key> alias : aliases.entrySet()) {
                    if (only == null || alias.getValue() == only) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("AliasName", alias.getKey());
                        entry.addProperty("AliasArn", "arn:aws:kms:" + region + ":" + ACCOUNT + ":" + alias.getKey());
                        entry.addProperty("TargetKeyId", alias.getValue().id);
                        list.add(entry);
                    }
                }
                response.add("Aliases", list);
                response.addProperty("Truncated", false);
                return response;
            }
            case "ListResourceTags": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> tag : find(request, "KeyId").tags.entrySet()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("TagKey", tag.getKey());
                    entry.addProperty("TagValue", tag.getValue());
                    list.add(entry);
                }
                response.add("Tags", list);
                response.addProperty("Truncated", false);
                return response;
            }
            case "GetPublicKey": {
                Key key = find(request, "KeyId");
                if (key.pair == null) {
                    throw new KmsException("UnsupportedOperationException",
                            key.arn + " is a symmetric key and has no public key");
                }
                response.addProperty("KeyId", key.arn);
                response.addProperty("PublicKey", base64(key.pair.getPublic().getEncoded()));
                response.addProperty("KeySpec", key.spec);
                response.addProperty("CustomerMasterKeySpec", key.spec);
                response.addProperty("KeyUsage", key.usage);
                response.add("SigningAlgorithms", algorithms(key, "SIGN_VERIFY"));
                return response;
            }
            case "Encrypt": {
                // Encrypt and Decrypt ignore EncryptionContext here, whereas KMS binds it to the
                // ciphertext and fails a Decrypt whose context differs. The 4096-byte plaintext
                // limit of KMS is not checked either.
                Key key = usable(find(request, "KeyId"), "ENCRYPT_DECRYPT");
                response.addProperty("CiphertextBlob", base64(encrypt(key, blob(request, "Plaintext"))));
                response.addProperty("KeyId", key.arn);
                response.addProperty("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
                return response;
            }
            case "GenerateDataKey": {
                Key key = usable(find(request, "KeyId"), "ENCRYPT_DECRYPT");
                String spec = text(request, "KeySpec", null);
                // With neither KeySpec nor NumberOfBytes this yields 32 bytes, while KMS requires
                // exactly one of the two. NumberOfBytes is also not held to the 1 to 1024 range
                // that KMS enforces.
                int length = request.has("NumberOfBytes") ? request.get("NumberOfBytes").getAsInt()
                        : "AES_128".equals(spec) ? 16 : 32;
                byte[] plaintext = new byte[length];
                random.nextBytes(plaintext);
                response.addProperty("CiphertextBlob", base64(encrypt(key, plaintext)));
                response.addProperty("Plaintext", base64(plaintext));
                response.addProperty("KeyId", key.arn);
                return response;
            }
            case "Decrypt": {
                ByteBuffer blob = ByteBuffer.wrap(blob(request, "CiphertextBlob"));
                byte[] id = new byte[36];
                if (blob.remaining() < 36 + 12 + 16) {
                    throw new KmsException("InvalidCiphertextException", "The ciphertext is not one of this service's");
                }
                blob.get(id);
                Key key = keys.get(new String(id, StandardCharsets.US_ASCII));
                if (key == null || (request.has("KeyId") && find(request, "KeyId") != key)) {
                    throw new KmsException(key == null ? "InvalidCiphertextException" : "IncorrectKeyException",
                            "The ciphertext was not made under this key");
                }
                byte[] iv = new byte[12];
                blob.get(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key.secret, new GCMParameterSpec(128, iv));
                cipher.updateAAD(id);
                byte[] plaintext;
                try {
                    plaintext = cipher.doFinal(blob.array(), blob.position(), blob.remaining());
                } catch (GeneralSecurityException exc) {
                    throw new KmsException("InvalidCiphertextException", "The ciphertext does not authenticate");
                }
                response.addProperty("KeyId", key.arn);
                response.addProperty("Plaintext", base64(plaintext));
                response.addProperty("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
                return response;
            }
            case "Sign":
            case "Verify": {
                Key key = usable(find(request, "KeyId"), "SIGN_VERIFY");
                String algorithm = text(request, "SigningAlgorithm", null);
                // KMS also accepts MessageType DIGEST, which is refused here.
                if (!"RAW".equals(text(request, "MessageType", "RAW"))) {
                    throw new KmsException("ValidationException", "This stand-in signs RAW messages only");
                }
                Signature signature = signature(algorithm);
                byte[] message = blob(request, "Message");
                response.addProperty("KeyId", key.arn);
                response.addProperty("SigningAlgorithm", algorithm);
                if (operation.equals("Sign")) {
                    signature.initSign(key.pair.getPrivate());
                    signature.update(message);
                    response.addProperty("Signature", base64(signature.sign()));
                } else {
                    signature.initVerify(key.pair.getPublic());
                    signature.update(message);
                    if (!signature.verify(blob(request, "Signature"))) {
                        throw new KmsException("KMSInvalidSignatureException", "The signature is not valid");
                    }
                    response.addProperty("SignatureValid", true);
                }
                return response;
            }
            default:
                throw new KmsException("UnknownOperationException", "Operation " + operation + " is not served");
        }
    }

    private static String text(JsonObject request, String name, String otherwise) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : otherwise;
    }

    private static byte[] blob(JsonObject request, String name) throws KmsException {
        String value = text(request, name, null);
        if (value == null) {
            throw new KmsException("ValidationException", name + " is required");
        }
        return Base64.getDecoder().decode(value);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The key named by id, key ARN, alias name or alias ARN. */
    private Key find(JsonObject request, String field) throws KmsException {
        String name = text(request, field, null);
        if (name == null) {
            throw new KmsException("ValidationException", field + " is required");
        }
        String alias = name.contains(":alias/") ? name.substring(name.indexOf(":alias/") + 1) : name;
        String id = name.contains(":key/") ? name.substring(name.indexOf(":key/") + 5) : name;
        Key key = alias.startsWith("alias/") ? aliases.get(alias) : keys.get(id);
        if (key == null) {
            throw new KmsException("NotFoundException", "Key '" + name + "' does not exist");
        }
        return key;
    }

    private static Key usable(Key key, String usage) throws KmsException {
        if (!key.usage.equals(usage)) {
            throw new KmsException("InvalidKeyUsageException", key.arn + " has key usage " + key.usage);
        }
        return key;
    }

    /** Own format: the key id, a 12-byte IV, then AES-GCM of the plaintext with the id as AAD. */
    private byte[] encrypt(Key key, byte[] plaintext) throws GeneralSecurityException {
        byte[] id = key.id.getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key.secret, new GCMParameterSpec(128, iv));
        cipher.updateAAD(id);
        byte[] ciphertext = cipher.doFinal(plaintext);
        return ByteBuffer.allocate(id.length + iv.length + ciphertext.length).put(id).put(iv).put(ciphertext).array();
    }

    private static Signature signature(String algorithm) throws KmsException, GeneralSecurityException {
        String jdkName = SIGNATURES.get(String.valueOf(algorithm));
        if (jdkName == null) {
            throw new KmsException("ValidationException", "SigningAlgorithm " + algorithm + " is not supported");
        }
        return Signature.getInstance(jdkName);
    }

    private JsonArray algorithms(Key key, String usage) {
        JsonArray list = new JsonArray();
        if (!key.usage.equals(usage)) {
            return list;
        }
        List<String> names = new ArrayList<>();
        if (key.pair == null) {
            names.add("SYMMETRIC_DEFAULT");
        } else {
            names.addAll(SIGNATURES.keySet());
            names.sort(null);
        }
        names.forEach(list::add);
        return list;
    }

    private JsonObject metadata(Key key) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("AWSAccountId", ACCOUNT);
        metadata.addProperty("KeyId", key.id);
        metadata.addProperty("Arn", key.arn);
        metadata.addProperty("CreationDate", key.created / 1000.0);
        // Enabled and KeyState are fixed, because unlike KMS, no operation here disables a key or
        // schedules its deletion.
        metadata.addProperty("Enabled", true);
        metadata.addProperty("Description", key.description);
        metadata.addProperty("KeyUsage", key.usage);
        metadata.addProperty("KeyState", "Enabled");
        metadata.addProperty("Origin", "AWS_KMS");
        metadata.addProperty("KeyManager", "CUSTOMER");
        metadata.addProperty("CustomerMasterKeySpec", key.spec);
        metadata.addProperty("KeySpec", key.spec);
        metadata.add("EncryptionAlgorithms", algorithms(key, "ENCRYPT_DECRYPT"));
        metadata.add("SigningAlgorithms", algorithms(key, "SIGN_VERIFY"));
        return metadata;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: KmsServer <port> [<region>]");
            System.exit(2);
        }
        KmsServer server = new KmsServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "us-east-1");
        server.start();
        System.out.println("KMS stand-in listening on http://localhost:" + server.getPort());
    }
}
