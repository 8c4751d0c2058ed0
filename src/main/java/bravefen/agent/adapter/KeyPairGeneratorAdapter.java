package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.KeyPairGenerator;

/**
 * Same shape as the other engine adapters: algorithm, instance hashCode and provider, with no
 * generator parameters or generated keys.
 */
public class KeyPairGeneratorAdapter implements JsonSerializer<KeyPairGenerator> {
    public JsonElement serialize(KeyPairGenerator src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("algorithm", src.getAlgorithm());
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        return obj;
    }
}
