package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;

public class EcFieldAdapter implements JsonSerializer<ECField> {
    protected JsonElement serializeEcFieldF2m(ECFieldF2m src, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("m", context.serialize(src.getM()));
        // Per ECFieldF2m this is null for a normal basis, and it then serializes as JSON null.
        obj.add("reductionPolynomial", context.serialize(src.getReductionPolynomial()));
        return obj;
    }

    protected JsonElement serializeEcFieldFp(ECFieldFp src, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // p is the prime of the field.
        obj.add("p", context.serialize(src.getP()));
        return obj;
    }

    @Override
    public JsonElement serialize(ECField src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", src.getClass().getSimpleName());
        // fieldSize is written for every field type, including ones only the fallback handles; for
        // F2m it equals m.
        obj.add("fieldSize", context.serialize(src.getFieldSize()));

        if (src instanceof ECFieldF2m) {
            obj.add("value", serializeEcFieldF2m((ECFieldF2m) src, context));
        } else if (src instanceof ECFieldFp) {
            obj.add("value", serializeEcFieldFp((ECFieldFp) src, context));
        } else {
            // Unknown field types fall back to ObjectAdapter.
            obj.add("value", new ObjectAdapter().serialize(src, typeOfSrc, context));
        }

        return obj;
    }
}
