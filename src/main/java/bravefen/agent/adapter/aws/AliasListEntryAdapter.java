package bravefen.agent.adapter.aws;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.ReflectionWrapper;

import java.lang.reflect.Type;

/**
 * AliasListEntryAdapter serializes AWS Java SDK AliasListEntry instances.
 * 
 * We do not want AliasListEntry elements to be serialized just as the type name, but as their internal data.
 * 
 * This adapter is not loaded if the AWS Java SDK AliasListEntry class is not loaded.
 */
public class AliasListEntryAdapter implements JsonSerializer<Object> {
    
    /**
     * Named by string rather than imported, so this adapter compiles and loads without the SDK;
     * the string must match the SDK's fully qualified class name exactly.
     */
    public static final String targetClass = "com.amazonaws.services.kms.model.AliasListEntry";

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        ReflectionWrapper wrapper = new ReflectionWrapper(targetClass, src, context);
        
        // The output has these three keys in this order, whatever the getters return.
        obj.add("aliasName", wrapper.call("getAliasName"));
        obj.add("aliasArn", wrapper.call("getAliasArn"));
        obj.add("targetKeyId", wrapper.call("getTargetKeyId"));
        
        return obj;
    }
}
