package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * TagAdapter serializes AWS Java SDK Tag instances, as listed for a key by ListResourceTags.
 *
 * This adapter is not loaded if the AWS Java SDK Tag class is not loaded.
 */
public class TagAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.kms.model.Tag";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("tagKey", wrapper.call("getTagKey"));
        obj.add("tagValue", wrapper.call("getTagValue"));

        return obj;
    }
}
