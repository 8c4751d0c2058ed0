package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.KeyStore;

/**
 * Describes the key store itself by hashCode, provider and type. Entries and their keys are not
 * read here.
 */
public class KeyStoreAdapter implements JsonSerializer<KeyStore> {
    public JsonElement serialize(KeyStore src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("type", src.getType());
        return obj;
    }
}
