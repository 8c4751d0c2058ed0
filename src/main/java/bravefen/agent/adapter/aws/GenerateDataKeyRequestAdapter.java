package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * GenerateDataKeyRequestAdapter serializes AWS Java SDK GenerateDataKeyRequest instances.
 * 
 * We do not want GenerateDataKeyRequest elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK GenerateDataKeyRequest class is not loaded.
 */
public class GenerateDataKeyRequestAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.kms.model.GenerateDataKeyRequest";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name to attach key metadata, aliases, tags and public key.
        obj.add("keyId", wrapper.call("getKeyId"));
        // Only the key id and key spec are recorded from the request.
        obj.add("keySpec", wrapper.call("getKeySpec"));
        
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
