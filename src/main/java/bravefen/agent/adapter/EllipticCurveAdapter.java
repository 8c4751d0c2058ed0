package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.spec.EllipticCurve;

public class EllipticCurveAdapter implements JsonSerializer<EllipticCurve> {
    @Override
    public JsonElement serialize(EllipticCurve src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("type", src.getClass().getSimpleName());
        json.add("A", context.serialize(src.getA()));
        json.add("B", context.serialize(src.getB()));
        // The field goes through the context, so a registered ECField serializer such as
        // EcFieldAdapter applies.
        json.add("field", context.serialize(src.getField()));
        // getSeed returns null when no seed was given, which serializes as JSON null.
        json.add("seed", context.serialize(src.getSeed()));
        return json;
    }
}
