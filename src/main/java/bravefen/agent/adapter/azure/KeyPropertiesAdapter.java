/*
 * Copies ten properties of an Azure Key Vault key into one flat JSON object, each read by passing
 * the SDK method's exact name to a ReflectionWrapper over the source object. Gson's JsonObject
 * keeps insertion order, so the keys appear in the order of the add calls below.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes the properties of an Azure Key Vault key.
 */
public class KeyPropertiesAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.models.KeyProperties";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("id", wrapper.call("getId"));
        obj.add("name", wrapper.call("getName"));
        obj.add("version", wrapper.call("getVersion"));
        // This getter follows the boolean naming isEnabled, not getEnabled, so the name passed
        // here must keep that prefix.
        obj.add("enabled", wrapper.call("isEnabled"));
        obj.add("createdOn", wrapper.call("getCreatedOn"));
        obj.add("updatedOn", wrapper.call("getUpdatedOn"));
        obj.add("notBefore", wrapper.call("getNotBefore"));
        obj.add("expiresOn", wrapper.call("getExpiresOn"));
        obj.add("recoveryLevel", wrapper.call("getRecoveryLevel"));
        // The tags are handed over whole as one value under "tags", so they nest as a single entry
        // rather than being spread into this object.
        obj.add("tags", wrapper.call("getTags"));

        return obj;
    }
}
