package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class SslSessionAdapter implements JsonSerializer<SSLSession> {
    /**
     * An unverified peer yields null, so sessions without peer authentication still serialize.
     */
    private static Certificate[] getPeerCertificates(SSLSession session) {
        try {
            return session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException ignored) {
            return null;
        }
    }

    public JsonElement serialize(SSLSession src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("cipherSuite", src.getCipherSuite());
        obj.add("localCertificates", context.serialize(src.getLocalCertificates()));
        obj.add("peerCertificates", context.serialize(getPeerCertificates(src)));
        // peerHost may be null and peerPort -1 when the session has no peer information.
        obj.addProperty("peerHost", src.getPeerHost());
        obj.addProperty("peerPort", src.getPeerPort());
        obj.addProperty("protocol", src.getProtocol());
        return obj;
    }
}
