/*
 * Gives the Azure EncryptionAlgorithm type a compact JSON form by way of its toString. The type is
 * named only by the targetClass string and the serializer is typed on Object, so this file
 * compiles without the Azure SDK on the classpath.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

public class EncryptionAlgorithmAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.cryptography.models.EncryptionAlgorithm";

    /**
     * Returns the value's toString directly as the JSON element, not wrapped in an object.
     */
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        return wrapper.call("toString");
    }

}
