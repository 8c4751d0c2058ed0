package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Uses reflection to call methods or read fields of a class looked up by name.
// If the class cannot be found, nothing is fetched and null is returned.
public class ReflectionWrapper {
    private Class<?> clazz;
    private Object src;
    private JsonSerializationContext context;

    /**
     * A class name that cannot be resolved leaves clazz null. The lookup uses the context class
     * loader and does not initialize the class.
     */
    public ReflectionWrapper(String clazzName, Object src, JsonSerializationContext context) {
        this.src = src;
        this.context = context;
        try {
            this.clazz = classForName(clazzName);
        } catch (ClassNotFoundException e) {
            this.clazz = null;
        }
    }

    public static Class<?> classForName(String className) throws ClassNotFoundException {
        return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
    }

    public static boolean isInstance(String className, Object obj) {
        try {
            Class<?> clazz = ReflectionWrapper.classForName(className);
            return clazz.isInstance(obj);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls a public no-argument method on src, inherited ones included. Lookup or invocation
     * failures print a stack trace and return null.
     */
    public JsonElement call(String methodName) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getMethod(methodName);
            return this.context.serialize(method.invoke(src));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JsonElement get(String propertyName) {
        if (clazz == null) {
            return null;
        }
        try {
            // Searches only fields declared on src's runtime class, not its superclasses. clazz
            // only gates the call. setAccessible lets private fields be read.
            Field field = src.getClass().getDeclaredField(propertyName);
            field.setAccessible(true);
            return this.context.serialize(field.get(src));
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
    }
}
