package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.spec.ECPoint;

public class EcPointAdapter implements JsonSerializer<ECPoint> {
    @Override
    public JsonElement serialize(ECPoint src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // The point at infinity has no affine coordinates, so both are JSON null for it.
        json.add("x", context.serialize(src.getAffineX()));
        json.add("y", context.serialize(src.getAffineY()));
        return json;
    }
}
