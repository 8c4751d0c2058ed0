package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;

import java.lang.reflect.Type;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

public class KeySpecAdapter implements JsonSerializer<KeySpec> {
    private final Config config;

    public KeySpecAdapter(Config config) {
        this.config = config;
    }

    /**
     * Iteration count, key length and salt are written in both modes, and only the password
     * depends on anonymity. getKeyLength is 0 when no length was given.
     */
    private JsonElement serializePbe(JsonSerializationContext context, PBEKeySpec spec) {
        JsonObject obj = new JsonObject();
        obj.addProperty("iterationCount", spec.getIterationCount());
        obj.addProperty("keyLength", spec.getKeyLength());
        if (config.isAnonymous()) {
            JsonObject nonsensitivePassword = new JsonObject();
            // The char count times 8, e.g. a 12-character password gives 96. PBEKeySpec throws
            // IllegalStateException here if the password was cleared.
            int length = spec.getPassword().length * 8;
            nonsensitivePassword.add("length", context.serialize(length));
            obj.add("password", nonsensitivePassword);
        } else {
            obj.add("password", context.serialize(spec.getPassword()));
        }
        obj.add("salt", context.serialize(spec.getSalt()));

        return obj;
    }

    private JsonElement serializeValue(JsonSerializationContext context, Type typeOfSrc, KeySpec spec) {
        if (spec instanceof PBEKeySpec) {
            return serializePbe(context, (PBEKeySpec) spec);
        }

        // Any other KeySpec keeps only its class name and hashCode.
        return new ObjectAdapter().serialize(spec, typeOfSrc, context);
    }

    public JsonElement serialize(KeySpec src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", AdapterUtils.typeOf(src, PBEKeySpec.class));
        obj.add("value", serializeValue(context, typeOfSrc, src));

        return obj;
    }
}
