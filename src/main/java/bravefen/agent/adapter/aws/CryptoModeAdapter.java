package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * CryptoModeAdapter serializes AWS Java SDK CryptoMode instances.
 * 
 * We do not want CryptoMode elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK CryptoMode class is not loaded.
 */
public class CryptoModeAdapter implements JsonSerializer<Object> {
    
    public static final String targetClass = "com.amazonaws.services.s3.model.CryptoMode";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        // The mode as text, as given by its toString.
        obj.addProperty("cryptoMode", src.toString());
        // This key is spelled hashcode, unlike hashCode in most adapters here, so readers of the
        // output must match each spelling.
        obj.addProperty("hashcode", src.hashCode());

        return obj;
    }
}
