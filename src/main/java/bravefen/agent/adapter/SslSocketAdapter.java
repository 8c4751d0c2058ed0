package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.net.ssl.SSLSocket;

public class SslSocketAdapter implements JsonSerializer<SSLSocket> {
    public JsonElement serialize(SSLSocket src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("enabledCipherSuites", context.serialize(src.getEnabledCipherSuites()));
        obj.add("enabledProtocols", context.serialize(src.getEnabledProtocols()));
        // getSession starts the handshake if none has happened yet, so serializing a socket can
        // cause network I/O.
        obj.add("session", context.serialize(src.getSession()));
        return obj;
    }
}
