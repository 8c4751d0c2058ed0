package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonArray;
import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Serializes KMS client call arguments and return values, and adds data about any key they name.
 * Each lookup is a further live call made through the same client.
 */
public class AwsKmsClientCallSerializer {
    
    private JsonSerializationContext context;
    private Object client;
    
    /**
     * AwsKmsClientCallSerializer constructor.
     * 
     * @param client the KMS client used to look up key data
     * @param context the serialization context
     */
    public AwsKmsClientCallSerializer(Object client, JsonSerializationContext context) {
        this.client = client;
        this.context = context;
    }
    
    /**
     * Returns a JsonElement corresponding to the serialization of the function arguments.
     * If one of arguments has a key Id, then it will also contain the serialized key metadata.
     */
    public JsonElement serializeArgs(Map<String,Object> args) {
        JsonObject result = new JsonObject();
        
        for (Map.Entry<String,Object> arg : args.entrySet()) {
            String argName = arg.getKey();
            Object argValue = arg.getValue();
            // Each argument is enriched after it is serialized. An argument whose JSON has a
            // top-level keyId costs up to four extra client calls. An empty map gives an empty
            // object.
            JsonElement argValueJson = this.context.serialize(argValue);
            this.tryToAddKeyData(argValueJson);
            result.add(argName, argValueJson);
        }
        
        return result;
    }
    
    /**
     * Returns a JsonElement corresponding to the return value serialization, and add key metadata if necessary.
     */
    public JsonElement serializeReturnValue(Object ret) {
        JsonElement result = this.context.serialize(ret);
        this.tryToAddKeyData(result);
        return result;
    }
    
    /**
     * tryToAddKeyData checks if the element has a keyId field and adds, if possible, related key data (metadata, aliases, tags, public key).
     * 
     * This function adds additional parameters to the given element if possible.
     */
    private void tryToAddKeyData(JsonElement elt) {        
        // Only a top-level keyId is seen; ids nested deeper are not enriched. A null argument
        // serializes to JsonNull and is passed over here.
        if (elt.isJsonObject()) {
            JsonObject obj = elt.getAsJsonObject();
            if (obj.has("keyId")) {
                JsonElement id = obj.get("keyId");
                // if there is a valid key id
                if (id != null && id.isJsonPrimitive()) {                
                    String keyId = id.getAsString();
                    
                    // The four lookups are independent. If one fails, only its entry is left out
                    // and the others still run.
                    JsonElement keyMetadata = this.tryToGetKeyMetadata(keyId);
                    if (keyMetadata != null) {
                        obj.add("keyMetadata", keyMetadata);
                    }
                    
                    JsonElement keyAliases = this.tryToGetKeyAliases(keyId);
                    if (keyAliases != null) {
                        obj.add("keyAliases", keyAliases);
                    }
                    
                    JsonElement keyTags = this.tryToGetKeyTags(keyId);
                    if (keyTags != null) {
                        obj.add("keyTags", keyTags);
                    }
                    
                    JsonElement publicKey = this.tryToGetPublicKey(keyId);
                    if (publicKey != null) {
                        obj.add("publicKey", publicKey);
                    }
                }
            }
        }
    }
    
    /**
     * Returns a JsonElement describing the matching master key.
     * This is achieved by calling the DescribeKey KMS function.
     * 
     * If the class com.amazonaws.services.kms.model.DescribeKeyRequest is not loaded, then null is returned.
     */
    private JsonElement tryToGetKeyMetadata(String keyId) {
        // SDK classes are resolved by name through the thread's context class loader. If that
        // loader cannot see them, the result is ClassNotFoundException and null.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> requestClass = Class.forName("com.amazonaws.services.kms.model.DescribeKeyRequest", true, loader);
            Constructor<?> constructor = requestClass.getConstructor();
            Object request = constructor.newInstance();
            Method withKeyIdMethod = requestClass.getDeclaredMethod("withKeyId", String.class);
            request = withKeyIdMethod.invoke(request, keyId);
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones. A client subclass that does not redeclare describeKey gives null.
            Method describeKeyMethod = this.client.getClass().getDeclaredMethod("describeKey", requestClass);
            // Service errors, such as a denied request, arrive wrapped in
            // InvocationTargetException and also give null. Other runtime exceptions are not
            // caught and reach the caller.
            Object result = describeKeyMethod.invoke(this.client, request);
            Method getKeyMetadataMethod = result.getClass().getDeclaredMethod("getKeyMetadata");
            Object keyMetadata = getKeyMetadataMethod.invoke(result);
            // The metadata has its own keyId but is not passed back to tryToAddKeyData, so lookups
            // never recurse.
            return this.context.serialize(keyMetadata);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return null;
    }
    
    /**
     * Return a JsonArray of aliases for the given key.
     * 
     * If the class com.amazonaws.services.kms.model.ListAliasesRequest is not loaded, then null is returned.
     */
    private JsonElement tryToGetKeyAliases(String keyId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> requestClass = Class.forName("com.amazonaws.services.kms.model.ListAliasesRequest", true, loader);
            Constructor<?> constructor = requestClass.getConstructor();
            Object request = constructor.newInstance();
            Method withKeyIdMethod = requestClass.getDeclaredMethod("withKeyId", String.class);
            request = withKeyIdMethod.invoke(request, keyId);
            Method listAliasesMethod = this.client.getClass().getDeclaredMethod("listAliases", requestClass);
            Object result = listAliasesMethod.invoke(this.client, request);
            JsonArray aliases = new JsonArray();
            // Only the page returned by this one call is read; no further pages are requested.
            List<Object> items = (List<Object>) result.getClass().getDeclaredMethod("getAliases").invoke(result);
            for (Object item : items) {
                aliases.add(this.context.serialize(item));
            }
            return aliases;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return null;
    }
    
    /**
     * Return a JsonArray of tags for the given key.
     * 
     * If the class com.amazonaws.services.kms.model.ListResourceTagsRequest is not loaded, then null is returned.
     */
    private JsonElement tryToGetKeyTags(String keyId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> requestClass = Class.forName("com.amazonaws.services.kms.model.ListResourceTagsRequest", true, loader);
            Constructor<?> constructor = requestClass.getConstructor();
            Object request = constructor.newInstance();
            Method withKeyIdMethod = requestClass.getDeclaredMethod("withKeyId", String.class);
            request = withKeyIdMethod.invoke(request, keyId);
            Method listTagsMethod = this.client.getClass().getDeclaredMethod("listResourceTags", requestClass);
            Object result = listTagsMethod.invoke(this.client, request);
            JsonArray tags = new JsonArray();
            List<Object> items = (List<Object>) result.getClass().getDeclaredMethod("getTags").invoke(result);
            
            for (Object item : items) {
                tags.add(this.context.serialize(item));
            }
            return tags;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return null;
    }
    
    /**
     * Return a JsonElement of the public key part from an asymmetric key.
     * Returns null if there is no such key or if the key is not found.
     */
    private JsonElement tryToGetPublicKey(String keyId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> requestClass = Class.forName("com.amazonaws.services.kms.model.GetPublicKeyRequest", true, loader);
            Constructor<?> constructor = requestClass.getConstructor();
            Object request = constructor.newInstance();
            Method withKeyIdMethod = requestClass.getDeclaredMethod("withKeyId", String.class);
            request = withKeyIdMethod.invoke(request, keyId);
            Method getPublicKeyMethod = this.client.getClass().getDeclaredMethod("getPublicKey", requestClass);
            // The service rejects this call for keys with no public part. The rejection ends as
            // null through the caught InvocationTargetException.
            Object result = getPublicKeyMethod.invoke(this.client, request);
            Method extractPublicKeyMethod = result.getClass().getDeclaredMethod("getPublicKey");
            Object keyBuffer = extractPublicKeyMethod.invoke(result);
            return this.context.serialize(keyBuffer);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return null;        
    }
}
