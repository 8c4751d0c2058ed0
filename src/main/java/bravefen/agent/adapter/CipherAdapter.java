package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.Cipher;

public class CipherAdapter implements JsonSerializer<Cipher> {

    @Override
    public JsonElement serialize(Cipher src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // Cipher does not override hashCode, so this is the identity hash: it tells instances
        // apart, not their state.
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("algorithm", src.getAlgorithm());
        // getIV returns null when no IV is in use, which gives JSON null.
        obj.add("iv", context.serialize(src.getIV()));
        return obj;
    }
}
