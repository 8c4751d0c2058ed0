package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.Mac;

/**
 * Records the Mac by hashCode, provider and algorithm only. No key or accumulated input is
 * written.
 */
public class MacAdapter implements JsonSerializer<Mac> {
    public JsonElement serialize(Mac src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("algorithm", src.getAlgorithm());
        return obj;
    }
}
