package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * DecryptResultAdapter serializes AWS Java SDK DecryptResult instances.
 * 
 * We do not want DecryptResult elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK DecryptResult class is not loaded.
 */
public class DecryptResultAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.kms.model.DecryptResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("encryptionAlgorithm", wrapper.call("getEncryptionAlgorithm"));
        // The decrypted data itself goes into the output under plaintext.
        obj.add("plaintext", wrapper.call("getPlaintext"));
        
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
