package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.KeyGenerator;

/**
 * Records a key generator by algorithm, instance hashCode and provider only, so no generator state
 * or generated key is written.
 */
public class KeyGeneratorAdapter implements JsonSerializer<KeyGenerator> {
    public JsonElement serialize(KeyGenerator src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("algorithm", src.getAlgorithm());
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        return obj;
    }
}
