/*
 * Turns an Azure DecryptResult into a JSON object by reading three getters through a
 * ReflectionWrapper, which is built from the targetClass name, the source object and the Gson
 * context passed to serialize. Unlike the AWS adapters, no hashCode is added, so two results
 * cannot be told apart by identity in the output.
 */
package bravefen.agent.adapter.azure;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serializes an Azure Key Vault DecryptResult as a JSON object with algorithm, keyId and
 * plaintext.
 */
public class DecryptResultAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.azure.security.keyvault.keys.cryptography.models.DecryptResult";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);

        obj.add("algorithm", wrapper.call("getAlgorithm"));
        obj.add("keyId", wrapper.call("getKeyId"));
        // The output key is "plaintext" but the method name must stay getPlainText, spelled
        // exactly as on the SDK class.
        obj.add("plaintext", wrapper.call("getPlainText"));

        return obj;
    }
}
