package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * ObjectMetadataAdapter serializes AWS Java SDK ObjectMetadata instances: the object's content and
 * encryption headers, and the user metadata where the S3 encryption client keeps its envelope.
 *
 * This adapter is not loaded if the AWS Java SDK ObjectMetadata class is not loaded.
 */
public class ObjectMetadataAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.s3.model.ObjectMetadata";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("contentLength", wrapper.call("getContentLength"));
        obj.add("contentType", wrapper.call("getContentType"));
        obj.add("contentMD5", wrapper.call("getContentMD5"));
        obj.add("sseAlgorithm", wrapper.call("getSSEAlgorithm"));
        obj.add("sseAwsKmsKeyId", wrapper.call("getSSEAwsKmsKeyId"));
        obj.add("userMetadata", wrapper.call("getUserMetadata"));

        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
