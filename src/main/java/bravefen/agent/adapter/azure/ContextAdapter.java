/*
 * Builds a one-field JSON object for an Azure Context, filling "values" from
 * wrapper.call("getValues"). The Azure type is named only by the targetClass string and the
 * serializer is typed on Object, so this file compiles with no reference to the Azure SDK.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes an Azure Context by the key-value pairs it carries.
 */
public class ContextAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.core.util.Context";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("values", wrapper.call("getValues"));

        return obj;
    }
}
