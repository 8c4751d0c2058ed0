package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * CryptoModuleDispatcher serializes CryptoModuleDispatcher objects from AWS SDK.
 * 
 * We do not want these elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the CryptoModuleDispatcher class from AWS SDK is not loaded.
 */
public class CryptoModuleDispatcher implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.s3.internal.crypto.v1.CryptoModuleDispatcher";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // Read by field name through wrapper.get instead of a getter. It depends on the SDK
        // keeping that field name.
        obj.add("defaultCryptoMode", wrapper.get("defaultCryptoMode"));
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
