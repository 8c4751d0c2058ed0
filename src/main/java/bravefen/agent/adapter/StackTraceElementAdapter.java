package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class StackTraceElementAdapter implements JsonSerializer<StackTraceElement> {
    @Override
    public JsonElement serialize(StackTraceElement elem, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("declaringClass", elem.getClassName());
        json.addProperty("methodName", elem.getMethodName());
        // fileName may be null and is then written as JSON null. lineNumber is negative when
        // unknown, and -2 for native methods.
        json.addProperty("fileName", elem.getFileName());
        json.addProperty("lineNumber", elem.getLineNumber());
        return json;
    }
}
