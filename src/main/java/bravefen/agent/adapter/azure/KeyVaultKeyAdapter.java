/*
 * Serializes an Azure Key Vault key into a JSON object of six entries, each read through a
 * ReflectionWrapper over the source object by its SDK method name. Two entries, key and
 * properties, hold further SDK objects, so the output nests them rather than staying flat.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes an Azure Key Vault key: its id, name, type and operations, its JsonWebKey and its
 * properties.
 */
public class KeyVaultKeyAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.models.KeyVaultKey";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("id", wrapper.call("getId"));
        obj.add("name", wrapper.call("getName"));
        obj.add("keyType", wrapper.call("getKeyType"));
        obj.add("keyOperations", wrapper.call("getKeyOperations"));
        // Here getKey is a getter on the key object itself, unlike CryptographyClient.getKey,
        // which CryptographyClientAdapter notes is a call to the service.
        obj.add("key", wrapper.call("getKey"));
        obj.add("properties", wrapper.call("getProperties"));

        return obj;
    }
}
