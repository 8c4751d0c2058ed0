package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes an Azure Key Vault JsonWebKey by its id, type, operations and public parts: n and e
 * for RSA, the curve, x and y for EC.
 */
public class JsonWebKeyAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.models.JsonWebKey";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("id", wrapper.call("getId"));
        obj.add("keyType", wrapper.call("getKeyType"));
        obj.add("keyOps", wrapper.call("getKeyOps"));
        obj.add("n", wrapper.call("getN"));
        obj.add("e", wrapper.call("getE"));
        obj.add("curveName", wrapper.call("getCurveName"));
        obj.add("x", wrapper.call("getX"));
        obj.add("y", wrapper.call("getY"));

        return obj;
    }
}
