/*
 * Serializes an S3 CryptoConfiguration object into JSON. It calls getCryptoMode and getStorageMode
 * by name through a ReflectionWrapper bound to targetClass, then appends the object's hash code.
 */
package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * CryptoConfigurationAdapter serializes AWS Java SDK CryptoConfiguration instances.
 * 
 * This adapter is not loaded if AWS S3 crypt client is not loaded.
 */
public class CryptoConfigurationAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.s3.model.CryptoConfiguration";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // The wrapper is built from the class name string rather than a class reference, so no SDK
        // type is needed to compile this adapter.
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("cryptoMode", wrapper.call("getCryptoMode"));
        obj.add("storageMode", wrapper.call("getStorageMode"));
        
        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
