package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serialize AWS CryptoStorageMode.
 * 
 * This adapter is only loaded if the AWS Java SDK CryptoStorageMode class is loaded.
 */
public class CryptoStorageModeAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.s3.model.CryptoStorageMode";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        // The keys here are StorageMode and hashcode, cased differently from the other adapters,
        // so consumers must use these exact names.
        obj.addProperty("StorageMode", src.toString());
        obj.addProperty("hashcode", src.hashCode());

        return obj;
    }
}
