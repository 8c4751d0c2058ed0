package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonNull;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;
import bravefen.agent.Util;

import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

public class KeyStoreEntryAdapter implements JsonSerializer<KeyStore.Entry> {
    private final Config config;

    public KeyStoreEntryAdapter(Config config) {
        this.config = config;
    }

    /**
     * Entry types other than the three handled give JsonNull, while serialize still writes their
     * "type" tag.
     */
    private JsonElement valueOf(KeyStore.Entry entry, JsonSerializationContext context) {
        if (entry instanceof KeyStore.TrustedCertificateEntry) {
            return context.serialize(((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
        }

        if (entry instanceof KeyStore.SecretKeyEntry) {
            JsonObject obj = new JsonObject();
            SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            // A key with no encoding goes to KeyAdapter, which writes its encoding as null.
            if (config.isAnonymous() && key.getEncoded() != null) {
                JsonObject nonsensitiveKey = new JsonObject();
                // Encoded byte count times 8, e.g. a 16-byte key gives 128. In this mode the key
                // is reported only by this length and a salted hash from Util.
                int length = key.getEncoded().length * 8;
                nonsensitiveKey.add("length", context.serialize(length));
                nonsensitiveKey.add("hash", context.serialize(Util.sensitiveValueHash(config.getSalt(), key.getEncoded())));
                obj.add("secretKey", nonsensitiveKey);
            } else {
                obj.add("secretKey", context.serialize(key));
            }
            return obj;
        }

        if (entry instanceof KeyStore.PrivateKeyEntry) {
            JsonObject obj = new JsonObject();
            if (config.isAnonymous()) {
                PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                // In this mode only the result of Util.nonSensitivePrivateKey is written under
                // "privateKey".
                obj.add("privateKey", context.serialize(Util.nonSensitivePrivateKey(privateKey, context)));
            } else {
                obj.add("privateKey", context.serialize(((KeyStore.PrivateKeyEntry) entry).getPrivateKey()));
            }
            return obj;
        }

        return JsonNull.INSTANCE;
    }

    public JsonElement serialize(KeyStore.Entry src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // Keep this class list in step with the checks in valueOf, so each tagged type also gets a
        // value.
        obj.addProperty("type", AdapterUtils.typeOf(src,
                KeyStore.TrustedCertificateEntry.class,
                KeyStore.SecretKeyEntry.class,
                KeyStore.PrivateKeyEntry.class));
        obj.add("value", valueOf(src, context));
        return obj;
    }
}
