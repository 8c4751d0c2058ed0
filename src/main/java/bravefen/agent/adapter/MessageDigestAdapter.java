package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.MessageDigest;

/**
 * Writes hashCode, provider and algorithm only. The digest's accumulated input and output never
 * appear in the JSON.
 */
public class MessageDigestAdapter implements JsonSerializer<MessageDigest> {
    public JsonElement serialize(MessageDigest src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("algorithm", src.getAlgorithm());
        return obj;
    }
}
