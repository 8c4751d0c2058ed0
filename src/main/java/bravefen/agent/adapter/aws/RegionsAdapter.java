package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * RegionsAdapter serializes AWS Java SDK Regions values by their name and description.
 *
 * This adapter is not loaded if the AWS Java SDK Regions class is not loaded.
 */
public class RegionsAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.regions.Regions";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("name", wrapper.call("getName"));
        obj.add("description", wrapper.call("getDescription"));

        return obj;
    }
}
