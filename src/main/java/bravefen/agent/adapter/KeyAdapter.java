package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonNull;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;
import bravefen.agent.Util;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

/**
 * Serializes any Key; in anonymous mode secret and private key material and PBE passwords are
 * replaced by derived values.
 */
public class KeyAdapter implements JsonSerializer<Key> {
    private final Config config;

    public KeyAdapter(Config config) {
        this.config = config;
    }

    private JsonElement serializePbeSpecific(JsonSerializationContext context, PBEKey pbeKey) {
        JsonObject obj = new JsonObject();
        obj.addProperty("iterationCount", pbeKey.getIterationCount());
        // Only a length is sent, computed as the character count times eight, so a 12-character
        // password reports 96.
        if (config.isAnonymous()) {
            JsonObject nonsensitivePassword = new JsonObject();
            int length = pbeKey.getPassword().length * 8;
            nonsensitivePassword.add("length", context.serialize(length));
            obj.add("password", nonsensitivePassword);
        } else {
            obj.add("password", context.serialize(pbeKey.getPassword()));
        }
        // The salt is sent even in anonymous mode.
        obj.add("salt", context.serialize(pbeKey.getSalt()));
        return obj;
    }

    private JsonElement serializeIeSpecific(JsonSerializationContext context, Key key) {
        // Only the private and public parts are serialized, read through their getters by reflection.
        JsonObject json = new JsonObject();
        Class<?> clazz = key.getClass();
        // A failure on either getter, including one not declared on the runtime class, sets only
        // that part to JSON null.
        try {
            Method method = clazz.getDeclaredMethod("getPrivate");
            Object obj = method.invoke(key);
            json.add("private", context.serialize(obj));
        } catch (Exception e) {
            json.add("private", JsonNull.INSTANCE);
        }
        try {
            Method method = clazz.getDeclaredMethod("getPublic");
            Object obj = method.invoke(key);
            json.add("public", context.serialize(obj));
        } catch (Exception e) {
            json.add("public", JsonNull.INSTANCE);
        }
        return json;
    }

    private JsonElement algoSpecific(JsonSerializationContext context, Key key, Type typeOfSrc) {
        if (key instanceof PBEKey) {
            PBEKey pbeKey = (PBEKey) key;
            JsonObject obj = new JsonObject();
            obj.addProperty("type", PBEKey.class.getSimpleName());
            obj.add("value", serializePbeSpecific(context, pbeKey));
            return obj;
        } else if (typeOfSrc.getTypeName().equals("org.bouncycastle.jce.spec.IEKeySpec")) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "IEKeySpec");
            json.add("value", serializeIeSpecific(context, key));
            return json;
        } else {
            return JsonNull.INSTANCE;
        }
    }

    @Override
    public JsonElement serialize(Key key, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("algorithm", key.getAlgorithm());
        obj.addProperty("format", key.getFormat());
        // Public keys are never masked; only secret and private keys are replaced in anonymous
        // mode.
        if (config.isAnonymous() && (key instanceof SecretKey || key instanceof PrivateKey)) {
            if (key instanceof SecretKey && key.getEncoded() == null) { // some keys do not return an encoding
                obj.add("encoded", JsonNull.INSTANCE);
            } else if (key instanceof SecretKey) {
                JsonObject nonsensitiveKey = new JsonObject();
                // Bit length of the encoding; a 16-byte AES key reports 128.
                int length = key.getEncoded().length * 8;
                nonsensitiveKey.add("length", context.serialize(length));
                // The raw bytes are replaced by Util.sensitiveValueHash of them with the
                // configured salt.
                nonsensitiveKey.add("hash", context.serialize(Util.sensitiveValueHash(config.getSalt(), key.getEncoded())));
                obj.add("encoded", nonsensitiveKey);
            }
            else {
                // The private key is replaced by whatever Util.nonSensitivePrivateKey returns for
                // it.
                obj.add("encoded", context.serialize(Util.nonSensitivePrivateKey((PrivateKey) key, context)));
            }
        } else {
            try {
                byte[] encodedKey = key.getEncoded();
                if (encodedKey == null) { // some keys do not return an encoding
                    obj.add("encoded", JsonNull.INSTANCE);
                } else {
                    obj.add("encoded", context.serialize(encodedKey));
                }

            } catch (Exception e) { // some keys fail to return an encoding
                obj.add("encoded", JsonNull.INSTANCE);
            }
        }
        // SecretKey, PrivateKey and PublicKey are tested in that order; a key matching none
        // reports its own class name.
        obj.addProperty("nature",
                AdapterUtils.typeOf(
                        key,
                        SecretKey.class,
                        PrivateKey.class, PublicKey.class)
                );
        obj.add("algoSpecific", algoSpecific(context, key, typeOfSrc));
        return obj;
    }
}
