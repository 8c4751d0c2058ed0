package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.KeyAgreement;

/**
 * Writes only the algorithm name, the instance hashCode and the provider. No key or agreement
 * state is taken from the object.
 */
public class KeyAgreementAdapter implements JsonSerializer<KeyAgreement> {
    public JsonElement serialize(KeyAgreement src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("algorithm", src.getAlgorithm());
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        return obj;
    }
}
