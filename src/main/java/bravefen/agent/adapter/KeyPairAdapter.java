package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;

import java.lang.reflect.Type;
import java.security.KeyPair;

public class KeyPairAdapter implements JsonSerializer<KeyPair> {
    private final Config config;

    public KeyPairAdapter(Config config) {
        this.config = config;
    }

    /**
     * The "public" half is written the same way in both modes.
     */
    public JsonElement serialize(KeyPair keyPair, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("public", context.serialize(keyPair.getPublic()));
        // In anonymous mode the "private" field holds the public key wrapped as "public_key", so
        // no private key material is serialized.
        if (config.isAnonymous()) {
            JsonObject sensitiveKey = new JsonObject();
            sensitiveKey.add("public_key", context.serialize(keyPair.getPublic()));
            json.add("private", sensitiveKey);
        } else {
            json.add("private", context.serialize(keyPair.getPrivate()));
        }

        return json;
    }
}
