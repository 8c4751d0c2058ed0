package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;

/**
 * Declared for Object so the parameter class need not be named here; both getters are looked up by
 * name on the runtime class only, through getDeclaredMethod.
 */
public class DomainLoadStoreParameterAdapter implements JsonSerializer<Object> {
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        Class<?> clazz = src.getClass();
        URI uri;
        try {
            Method getConfigurationMethod = clazz.getDeclaredMethod("getConfiguration");
            uri = (URI) getConfigurationMethod.invoke(src);
        } catch (ReflectiveOperationException e) {
            // the getter is unavailable; the remaining arguments are still sent
            uri = null;
        }
        Map<?, ?> protectionParams;
        try {
            Method getProtectionParamsMethod = clazz.getDeclaredMethod("getProtectionParams");
            protectionParams = (Map<?, ?>) getProtectionParamsMethod.invoke(src);
        } catch (ReflectiveOperationException e) {
            // the getter is unavailable; the remaining arguments are still sent
            protectionParams = null;
        }
        // A null URI gives JSON null, because addProperty stores a null string as JsonNull.
        obj.addProperty("uri", uri == null ? null : uri.toString());
        obj.add("protectionParams", context.serialize(protectionParams));
        return obj;
    }
}
