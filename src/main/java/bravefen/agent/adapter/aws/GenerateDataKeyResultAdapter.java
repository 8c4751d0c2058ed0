package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonNull;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;
import bravefen.agent.Util;
import bravefen.agent.adapter.ByteBufferAdapter;
import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

/**
 * GenerateDataKeyResultAdapter serializes AWS Java SDK GenerateDataKeyResult instances.
 * 
 * We do not want GenerateDataKeyResult elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK GenerateDataKeyResult class is not loaded.
 */
public class GenerateDataKeyResultAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.kms.model.GenerateDataKeyResult";

    private final Config config;

    public GenerateDataKeyResultAdapter(Config config) {
        this.config = config;
    }

    /**
     * The data key as an anonymized trace writes any secret key: its bit length and its salted
     * hash.
     */
    private JsonElement nonSensitivePlaintext(Object src, JsonSerializationContext context) {
        try {
            ByteBuffer plaintext = (ByteBuffer) src.getClass().getMethod("getPlaintext").invoke(src);
            if (plaintext == null) {
                return JsonNull.INSTANCE;
            }
            byte[] key = new ByteBufferAdapter().getContent(plaintext);
            JsonObject nonsensitiveKey = new JsonObject();
            nonsensitiveKey.add("length", context.serialize(key.length * 8));
            nonsensitiveKey.add("hash", context.serialize(Util.sensitiveValueHash(config.getSalt(), key)));
            return nonsensitiveKey;
        } catch (ReflectiveOperationException e) {
            return JsonNull.INSTANCE;
        }
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("ciphertext", wrapper.call("getCiphertextBlob"));
        // The plaintext copy of the data key is written only when the trace is not anonymized.
        if (config.isAnonymous()) {
            obj.add("plaintext", nonSensitivePlaintext(src, context));
        } else {
            obj.add("plaintext", wrapper.call("getPlaintext"));
        }
        
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
