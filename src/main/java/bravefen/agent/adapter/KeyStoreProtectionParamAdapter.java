package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonNull;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;

import java.lang.reflect.Type;
import java.security.KeyStore;

public class KeyStoreProtectionParamAdapter implements JsonSerializer<KeyStore.ProtectionParameter> {
    private final Config config;

    public KeyStoreProtectionParamAdapter(Config config) {
        this.config = config;
    }

    /**
     * Only PasswordProtection carries a value. CallbackHandlerProtection and any other kind give
     * JsonNull.
     */
    private JsonElement valueOf(KeyStore.ProtectionParameter param, JsonSerializationContext context) {
        if (param instanceof KeyStore.PasswordProtection) {
            KeyStore.PasswordProtection pass = (KeyStore.PasswordProtection) param;
            JsonObject obj = new JsonObject();
            // PasswordProtection.getPassword throws IllegalStateException once the parameter is
            // destroyed, so a destroyed parameter, like one without a password, writes null.
            obj.addProperty("isDestroyed", pass.isDestroyed());
            if (pass.isDestroyed() || pass.getPassword() == null) {
                obj.add("password", JsonNull.INSTANCE);
            } else if (config.isAnonymous()) {
                JsonObject nonsensitivePassword = new JsonObject();
                // The char count times 8, e.g. an 8-character password gives 64.
                int length = pass.getPassword().length * 8;
                nonsensitivePassword.add("length", context.serialize(length));
                obj.add("password", nonsensitivePassword);
            } else {
                obj.add("password", context.serialize(pass.getPassword()));
            }

            return obj;
        }

        return JsonNull.INSTANCE;
    }

    public JsonElement serialize(KeyStore.ProtectionParameter src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", AdapterUtils.typeOf(src,
                KeyStore.PasswordProtection.class,
                KeyStore.CallbackHandlerProtection.class));

        obj.add("value", valueOf(src, context));

        return obj;
    }
}
