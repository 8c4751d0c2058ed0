package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * PutObjectRequestAdapter serializes AWS Java SDK PutObjectRequest instances.
 *
 * This adapter is not loaded if the AWS Java SDK PutObjectRequest class is not loaded.
 */
public class PutObjectRequestAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.s3.model.PutObjectRequest";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("bucketName", wrapper.call("getBucketName"));
        obj.add("key", wrapper.call("getKey"));
        // Goes through ObjectMetadataAdapter.
        obj.add("metadata", wrapper.call("getMetadata"));

        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
