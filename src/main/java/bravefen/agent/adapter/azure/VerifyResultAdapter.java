/*
 * Gson serializer that maps a Key Vault VerifyResult to a JSON object with algorithm, keyId and
 * isValid. Each value is read through a ReflectionWrapper on the source object.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

public class VerifyResultAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.cryptography.models.VerifyResult";

    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        // Gson's JsonObject.add stores a null value as JsonNull, so each of the three keys is
        // written even when a wrapper call returns null.
        obj.add("algorithm", wrapper.call("getAlgorithm"));
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("isValid", wrapper.call("isValid"));
        return obj;
    }

}
