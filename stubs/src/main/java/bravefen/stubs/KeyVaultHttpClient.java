// Stand-in for the Azure Key Vault keys service; it is not part of the agent (README.md).
package bravefen.stubs;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpMethod;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stand-in for the Azure Key Vault keys service, as an azure-core {@link HttpClient} that a program
 * hands to the SDK's client builders (KeyClientBuilder, CryptographyClientBuilder) together with
 * {@link #credential()}. It answers a request without a token with the bearer challenge, and with
 * the token: create key (RSA), get key, and encrypt, decrypt, sign, verify, wrapkey and unwrapkey
 * on the keys it made and keeps, with real RSA done with the JDK. Errors come in the service's
 * form, {"error": {"code", "message"}}. Nothing leaves the process.
 */
public class KeyVaultHttpClient implements HttpClient {
    private static final String CHALLENGE =
            "Bearer authorization=\"https://login.microsoftonline.com/stand-in\", resource=\"https://vault.azure.net\"";
    private static final List<String> OPERATIONS = List.of("encrypt", "decrypt", "sign", "verify", "wrapKey", "unwrapKey");
    /** The DER prefix of a DigestInfo, for the RS* algorithms that sign a digest. */
    private static final Map<String, String> DIGEST_INFO = Map.of(
            "RS256", "3031300d060960864801650304020105000420",
            "RS384", "3041300d060960864801650304020205000430",
            "RS512", "3051300d060960864801650304020305000440");

    private final String token = UUID.randomUUID().toString();
    private final Map<String, KeyPair> keys = new HashMap<>();
    private final Map<String, JsonObject> bundles = new HashMap<>();

    /** The credential whose token this vault accepts. */
    public TokenCredential credential() {
        return new StandInCredential(token);
    }

    @Override
    public Mono<HttpResponse> send(HttpRequest request) {
        return Mono.fromCallable(() -> answer(request));
    }

    private synchronized HttpResponse answer(HttpRequest request) {
        HttpHeaders headers = new HttpHeaders().set("Content-Type", "application/json");
        // Only the token of this instance's credential() passes here, unlike Key Vault, which
        // accepts access tokens issued for the vault by Microsoft Entra ID.
        if (!("Bearer " + token).equals(request.getHeaders().getValue("Authorization"))) {
            headers.set("WWW-Authenticate", CHALLENGE);
            return new Response(request, 401, headers, error("Unauthorized", "A bearer token is required"));
        }
        try {
            return new Response(request, 200, headers, route(request));
        } catch (ServiceError exc) {
            return new Response(request, exc.status, headers, error(exc.code, exc.getMessage()));
        }
    }

    private static class ServiceError extends Exception {
        final int status;
        final String code;

        ServiceError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static JsonObject error(String code, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    /** Paths: /keys/{name}/create, /keys/{name}[/{version}] and /keys/{name}/{version}/{operation}. */
    private JsonObject route(HttpRequest request) throws ServiceError {
        String[] path = request.getUrl().getPath().replaceAll("/+$", "").split("/");
        if (path.length < 3 || !path[1].equals("keys")) {
            throw new ServiceError(404, "NotFound", "No such resource: " + request.getUrl().getPath());
        }
        String name = path[2];
        if (request.getHttpMethod() == HttpMethod.POST && path.length == 4 && path[3].equals("create")) {
            return create(request.getUrl().getProtocol() + "://" + request.getUrl().getAuthority(), name, body(request));
        }
        String kid = kid(name, path.length > 3 ? path[3] : null);
        if (request.getHttpMethod() == HttpMethod.GET && path.length <= 4) {
            return bundles.get(kid);
        }
        if (request.getHttpMethod() == HttpMethod.POST && path.length == 5) {
            return operate(kid, path[4], body(request));
        }
        throw new ServiceError(405, "BadParameter", request.getHttpMethod() + " is not served on " + request.getUrl().getPath());
    }

    private static JsonObject body(HttpRequest request) {
        return request.getBodyAsBinaryData() == null ? new JsonObject()
                : JsonParser.parseString(request.getBodyAsBinaryData().toString()).getAsJsonObject();
    }

    /** The full key id of a key's version, the newest for none. */
    private String kid(String name, String version) throws ServiceError {
        String found = null;
        for (String kid : bundles.keySet()) {
            String[] parts = kid.split("/");
            if (parts[parts.length - 2].equals(name) && (version == null || parts[parts.length - 1].equals(version))) {
                found = kid;
            }
        }
        if (found == null) {
            throw new ServiceError(404, "KeyNotFound", "A key with (name/id) " + name + " was not found in this key vault");
        }
        return found;
    }

    private JsonObject create(String vault, String name, JsonObject request) throws ServiceError {
        String type = request.has("kty") ? request.get("kty").getAsString() : "";
        // Only RSA and RSA-HSM keys are made here, while Key Vault also creates EC and EC-HSM
        // keys.
        if (!type.equals("RSA") && !type.equals("RSA-HSM")) {
            throw new ServiceError(400, "BadParameter", "This stand-in makes RSA keys only, not " + type);
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // This accepts any size the JDK generator takes, whereas Key Vault allows only 2048,
            // 3072 and 4096 bits for RSA keys.
            generator.initialize(request.has("key_size") ? request.get("key_size").getAsInt() : 2048);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException | IllegalArgumentException exc) {
            throw new ServiceError(400, "BadParameter", exc.getMessage());
        }
        String kid = vault + "/keys/" + name + "/" + UUID.randomUUID().toString().replace("-", "");
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        JsonObject key = new JsonObject();
        key.addProperty("kid", kid);
        key.addProperty("kty", type);
        JsonArray operations = new JsonArray();
        if (request.has("key_ops")) {
            operations = request.getAsJsonArray("key_ops");
        } else {
            OPERATIONS.forEach(operations::add);
        }
        key.add("key_ops", operations);
        key.addProperty("n", base64(unsigned(publicKey.getModulus().toByteArray())));
        key.addProperty("e", base64(unsigned(publicKey.getPublicExponent().toByteArray())));
        long now = System.currentTimeMillis() / 1000;
        JsonObject attributes = request.has("attributes") ? request.getAsJsonObject("attributes") : new JsonObject();
        if (!attributes.has("enabled")) {
            attributes.addProperty("enabled", true);
        }
        attributes.addProperty("created", now);
        attributes.addProperty("updated", now);
        // The recovery level and days are fixed here, while Key Vault reports them from the
        // vault's soft-delete and purge protection settings.
        attributes.addProperty("recoveryLevel", "Recoverable+Purgeable");
        attributes.addProperty("recoverableDays", 90);
        JsonObject bundle = new JsonObject();
        bundle.add("key", key);
        bundle.add("attributes", attributes);
        bundle.add("tags", request.has("tags") ? request.get("tags") : new JsonObject());
        keys.put(kid, pair);
        bundles.put(kid, bundle);
        return bundle;
    }

    private JsonObject operate(String kid, String operation, JsonObject request) throws ServiceError {
        String algorithm = request.has("alg") ? request.get("alg").getAsString() : "";
        boolean allowed = false;
        for (JsonElement allowedOperation : bundles.get(kid).getAsJsonObject("key").getAsJsonArray("key_ops")) {
            allowed |= allowedOperation.getAsString().equalsIgnoreCase(operation);
        }
        // Only key_ops is checked here. The enabled attribute is not, whereas Key Vault refuses
        // operations on a disabled key.
        if (!allowed) {
            throw new ServiceError(403, "Forbidden", "Operation " + operation + " is not permitted on this key");
        }
        KeyPair pair = keys.get(kid);
        byte[] value = Base64.getUrlDecoder().decode(request.get("value").getAsString());
        JsonObject response = new JsonObject();
        response.addProperty("kid", kid);
        try {
            switch (operation.toLowerCase()) {
                case "encrypt":
                case "wrapkey":
                    response.addProperty("value", base64(cipher(algorithm, Cipher.ENCRYPT_MODE, pair).doFinal(value)));
                    return response;
                case "decrypt":
                case "unwrapkey":
                    response.addProperty("value", base64(cipher(algorithm, Cipher.DECRYPT_MODE, pair).doFinal(value)));
                    return response;
                case "sign": {
                    Signature signature = signature(algorithm, value.length);
                    signature.initSign(pair.getPrivate());
                    signature.update(hex(DIGEST_INFO.get(algorithm)));
                    signature.update(value);
                    response.addProperty("value", base64(signature.sign()));
                    return response;
                }
                case "verify": {
                    byte[] digest = Base64.getUrlDecoder().decode(request.get("digest").getAsString());
                    Signature signature = signature(algorithm, digest.length);
                    signature.initVerify(pair.getPublic());
                    signature.update(hex(DIGEST_INFO.get(algorithm)));
                    signature.update(digest);
                    JsonObject valid = new JsonObject();
                    valid.addProperty("value", signature.verify(value));
                    return valid;
                }
                default:
                    throw new ServiceError(400, "BadParameter", "Unknown operation " + operation);
            }
        } catch (GeneralSecurityException exc) {
            throw new ServiceError(400, "BadParameter", exc.getMessage());
        }
    }

    private static Cipher cipher(String algorithm, int mode, KeyPair pair) throws ServiceError, GeneralSecurityException {
        Cipher cipher;
        Key key = mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate();
        switch (algorithm) {
            case "RSA1_5":
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(mode, key);
                return cipher;
            case "RSA-OAEP":
                cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(mode, key);
                return cipher;
            case "RSA-OAEP-256":
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT));
                return cipher;
            default:
                throw new ServiceError(400, "BadParameter", "Algorithm " + algorithm + " is not valid for an RSA key");
        }
    }

    /** RS256/384/512 over a digest of the matching size. */
    private static Signature signature(String algorithm, int digestLength) throws ServiceError, GeneralSecurityException {
        // Only RS256, RS384 and RS512 pass here. Key Vault also signs and verifies with PS256,
        // PS384 and PS512 on RSA keys, which get a 400 error here.
        String digestInfo = DIGEST_INFO.get(algorithm);
        if (digestInfo == null) {
            throw new ServiceError(400, "BadParameter", "Algorithm " + algorithm + " is not valid for this RSA key");
        }
        if (MessageDigest.getInstance("SHA-" + algorithm.substring(2)).getDigestLength() != digestLength) {
            throw new ServiceError(400, "BadParameter", "The digest does not fit " + algorithm);
        }
        return Signature.getInstance("NONEwithRSA");
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A whole, buffered response. */
    private static final class Response extends HttpResponse {
        private final int status;
        private final HttpHeaders headers;
        private final byte[] body;

        Response(HttpRequest request, int status, HttpHeaders headers, JsonObject body) {
            super(request);
            this.status = status;
            this.headers = headers;
            this.body = body.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getHeaderValue(String name) {
            return headers.getValue(name);
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public Flux<ByteBuffer> getBody() {
            return Flux.just(ByteBuffer.wrap(body));
        }

        @Override
        public Mono<byte[]> getBodyAsByteArray() {
            return Mono.just(body);
        }

        @Override
        public Mono<String> getBodyAsString() {
            return getBodyAsString(StandardCharsets.UTF_8);
        }

        @Override
        public Mono<String> getBodyAsString(Charset charset) {
            return Mono.just(new String(body, charset));
        }
    }
}
