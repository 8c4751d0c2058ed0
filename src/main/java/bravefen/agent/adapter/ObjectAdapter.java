package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Used for values without a dedicated adapter. It keeps the runtime class name and hashCode, never
 * field contents.
 */
public class ObjectAdapter implements JsonSerializer<Object> {
    @Override
    public JsonElement serialize(Object object, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("className", object.getClass().getName());
        json.addProperty("hashCode", object.hashCode());
        return json;
    }
}
