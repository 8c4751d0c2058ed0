package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * SignResultAdapter serializes AWS Java SDK SignResult instances.
 *
 * This adapter is not loaded if the AWS Java SDK SignResult class is not loaded.
 */
public class SignResultAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.kms.model.SignResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("signingAlgorithm", wrapper.call("getSigningAlgorithm"));
        obj.add("signature", wrapper.call("getSignature"));

        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
