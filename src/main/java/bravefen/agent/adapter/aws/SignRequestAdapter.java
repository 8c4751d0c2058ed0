package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * SignRequestAdapter serializes AWS Java SDK SignRequest instances.
 *
 * This adapter is not loaded if the AWS Java SDK SignRequest class is not loaded.
 */
public class SignRequestAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.kms.model.SignRequest";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name to attach key metadata, aliases, tags and public key.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("signingAlgorithm", wrapper.call("getSigningAlgorithm"));
        obj.add("messageType", wrapper.call("getMessageType"));
        obj.add("message", wrapper.call("getMessage"));

        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
