package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes an Azure Key Vault CryptographyClient by the key it works with. getKey is a call to
 * the service, so CryptoAgent turns tracing off inside serialize.
 */
public class CryptographyClientAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.cryptography.CryptographyClient";

    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        // Goes through KeyVaultKeyAdapter.
        obj.add("key", wrapper.call("getKey"));
        obj.addProperty("hashCode", src.hashCode());
        return obj;
    }

}
