package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * EncryptResultAdapter serializes AWS Java SDK EncryptResult instances.
 * 
 * We do not want EncryptResult elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK EncryptResult class is not loaded.
 */
public class EncryptResultAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.kms.model.EncryptResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("encryptionAlgorithm", wrapper.call("getEncryptionAlgorithm"));
        // Written as ciphertext, not under the getter's CiphertextBlob name.
        obj.add("ciphertext", wrapper.call("getCiphertextBlob"));
        
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
