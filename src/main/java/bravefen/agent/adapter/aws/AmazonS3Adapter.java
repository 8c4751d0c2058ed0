/*
 * Serializes an S3 client object into a small JSON object holding only whether it is an instance
 * of the encryption client class named by targetClass, plus its hash code. No other client state
 * is read.
 */
package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * Serialize AWS S3 client instances.
 * 
 * This adapter is not loaded if AmazonS3EncryptionClient is not loaded.
 */
public class AmazonS3Adapter implements JsonSerializer<Object> {

    public static final String targetClass = "com.amazonaws.services.s3.AmazonS3EncryptionClient";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        // The check is made by class name, so this adapter compiles without any SDK type.
        obj.addProperty("isEncryptedClient", ReflectionWrapper.isInstance(targetClass, src));
        obj.addProperty("hashCode", src.hashCode());
        
        return obj;
    }
}
