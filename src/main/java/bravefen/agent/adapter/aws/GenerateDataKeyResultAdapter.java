package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * GenerateDataKeyResultAdapter serializes AWS Java SDK GenerateDataKeyResult instances.
 * 
 * We do not want GenerateDataKeyResult elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK GenerateDataKeyResult class is not loaded.
 */
public class GenerateDataKeyResultAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.kms.model.GenerateDataKeyResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("ciphertext", wrapper.call("getCiphertextBlob"));
        // Both the encrypted and the plaintext copy of the data key are written to the output.
        obj.add("plaintext", wrapper.call("getPlaintext"));
        
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
