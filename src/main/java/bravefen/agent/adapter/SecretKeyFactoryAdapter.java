package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.SecretKeyFactory;

/**
 * Records the factory by hashCode, provider and algorithm. No key specs or derived keys pass
 * through this adapter.
 */
public class SecretKeyFactoryAdapter implements JsonSerializer<SecretKeyFactory> {
    public JsonElement serialize(SecretKeyFactory src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("algorithm", src.getAlgorithm());
        return obj;
    }
}
