/*
 * Turns an AWS KMS KeyMetadata object into a JSON object of its fields, reading one getter at a
 * time. Scalar fields go through a ReflectionWrapper bound to targetClass. The two algorithm lists
 * are read with plain reflection and built into JSON arrays element by element. Keys appear in the
 * order they are added, and a failure in either list step leaves out only that key.
 */
package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonArray;
import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

/**
 * KeyMetadataAdapter serializes AWS Java SDK KeyMetadata instances.
 * 
 * We do not want KeyMetadata elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK KeyMetadata class is not loaded.
 */
public class KeyMetadataAdapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.kms.model.KeyMetadata";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        obj.add("keyId", wrapper.call("getKeyId"));
        obj.add("arn", wrapper.call("getArn"));
        obj.add("awsAccountId", wrapper.call("getAWSAccountId"));
        obj.add("cloudHsmClusterId", wrapper.call("getCloudHsmClusterId"));
        obj.add("creationDate", wrapper.call("getCreationDate"));
        obj.add("customerMasterKeySpec", wrapper.call("getCustomerMasterKeySpec"));
        obj.add("customKeyStoreId", wrapper.call("getCustomKeyStoreId"));
        obj.add("deletionDate", wrapper.call("getDeletionDate"));
        obj.add("description", wrapper.call("getDescription"));
        obj.add("enabled",wrapper.call("getEnabled"));
        
        // getDeclaredMethod looks only at methods declared on the runtime class of src itself, so
        // an inherited getter is not found and control goes to the catch.
        try {
            Method method = src.getClass().getDeclaredMethod("getEncryptionAlgorithms");
            JsonArray encryptionAlgorithms = new JsonArray();
            // Unchecked cast, so each element is used as a String. A null list or a non-String
            // element throws inside the loop, and the catch below handles that too.
            List<String> items = (List<String>) method.invoke(src);
            for (String item : items) {
                encryptionAlgorithms.add(context.serialize(item));
            }
            obj.add("encryptionAlgorithms", encryptionAlgorithms);
        } catch (Exception e) {
            // On any failure the stack trace is printed, encryptionAlgorithms is left out, and
            // serialization continues with the remaining fields.
            e.printStackTrace();
        }
        
        
        obj.add("expirationModel", wrapper.call("getExpirationModel"));
        obj.add("keyManager", wrapper.call("getKeyManager"));
        obj.add("keyState", wrapper.call("getKeyState"));
        obj.add("keyUsage", wrapper.call("getKeyUsage"));
        obj.add("origin", wrapper.call("getOrigin"));
        
        // These are the same steps as the encryption list, for the signing algorithms; a failure
        // here drops only signingAlgorithms.
        try {
            Method method = src.getClass().getDeclaredMethod("getSigningAlgorithms");
            JsonArray signingAlgorithms = new JsonArray();
            List<String> items = (List<String>) method.invoke(src);
            for (String item : items) {
                signingAlgorithms.add(context.serialize(item));
            }
            obj.add("signingAlgorithms", signingAlgorithms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        obj.add("validTo", wrapper.call("getValidTo"));
        
        return obj;
    }
}
