package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * VerifyResultAdapter serializes AWS Java SDK VerifyResult instances.
 *
 * This adapter is not loaded if the AWS Java SDK VerifyResult class is not loaded.
 */
public class VerifyResultAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.kms.model.VerifyResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        // This key must stay keyId, because AwsKmsClientCallSerializer looks for that top-level
        // name when adding key data to a return value.
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("signingAlgorithm", wrapper.call("getSigningAlgorithm"));
        obj.add("signatureValid", wrapper.call("getSignatureValid"));

        obj.addProperty("hashCode", src.hashCode());

        return obj;
    }
}
