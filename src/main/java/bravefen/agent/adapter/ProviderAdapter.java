package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.TypeAdapter;
import com.bravefen.shadow.com.google.gson.stream.JsonReader;
import com.bravefen.shadow.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;

/**
 * Write-only adapter: read always returns null.
 */
public class ProviderAdapter extends TypeAdapter<Provider> {

    private Boolean getBcFipsApprovedMode() {
        try {
            // Looked up through the system class loader without initializing the class. If it is
            // absent there, a stack trace is printed and null returned.
            Class<?> clazz = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar", false, ClassLoader.getSystemClassLoader());
            Method method = clazz.getDeclaredMethod("isInApprovedOnlyMode");
            return (Boolean) method.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void write(JsonWriter out, Provider src) throws IOException {
        out.beginObject();
        out.name("name").value(src.getName());
        // getVersion is a double and is written as its string form, e.g. 1.0 gives "1.0".
        out.name("version").value(String.valueOf(src.getVersion()));
        if (src.getName().equalsIgnoreCase("BCFIPS")) {
            Boolean approvedMode = getBcFipsApprovedMode();
            // The field is left out when the mode could not be read.
            if (approvedMode != null) {
                out.name("bcFipsApprovedOnlyMode").value(approvedMode);
            }
        }
        out.endObject();
    }

    @Override
    public Provider read(JsonReader in) {
        // Deserialization is not supported
        return null;
    }
}
