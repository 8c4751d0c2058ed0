package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonPrimitive;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Serializes a parameter spec as {type, value}: type is the runtime class's simple name, and value
 * depends on which known spec matched.
 */
public class AlgorithmParameterSpecAdapter implements
        JsonSerializer<AlgorithmParameterSpec> {

    private final Config config;

    public AlgorithmParameterSpecAdapter(Config config) {
        this.config = config;
    }

    protected JsonElement serializeIv(IvParameterSpec src,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("iv", context.serialize(src.getIV()));
        return obj;
    }

    protected JsonElement serializePbe(PBEParameterSpec src,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // In anonymous mode the salt bytes are never sent and a placeholder string takes their
        // place; the iteration count is always kept.
        if (config.isAnonymous()) {
            obj.add("salt", context.serialize(""));
        } else {
            obj.add("salt", context.serialize(src.getSalt()));
        }
        obj.add("iterationCount",
                new JsonPrimitive(src.getIterationCount()));
        return obj;
    }

    protected JsonElement serializeGcm(GCMParameterSpec src,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("iv", context.serialize(src.getIV()));
        // tLen is the GCM tag length in bits, for example 128.
        obj.addProperty("tLen", src.getTLen());
        return obj;
    }

    /**
     * getDeclaredMethod looks only at the runtime class itself, not its superclasses; any
     * reflective failure yields null, which serializes as JSON null.
     */
    protected Object getProperty(AlgorithmParameterSpec src, String propertyName) {
        Class<?> clazz = src.getClass();
        try {
            Method method = clazz.getDeclaredMethod(propertyName);
            return method.invoke(src);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    protected JsonElement serializeIes(AlgorithmParameterSpec src,
                                       JsonSerializationContext context) {
        // the bouncycastle spec is read through its getters by reflection
        JsonObject obj = new JsonObject();
        obj.add("cipherKeySize", context.serialize(getProperty(src, "getCipherKeySize")));
        obj.add("derivationVector", context.serialize(getProperty(src, "getDerivationV")));
        obj.add("encodingVector", context.serialize(getProperty(src, "getEncodingV")));
        obj.add("macKeySize", context.serialize(getProperty(src, "getMacKeySize")));
        obj.add("nonce", context.serialize(getProperty(src, "getNonce")));
        obj.add("pointCompression", context.serialize(getProperty(src, "getPointCompression")));
        return obj;
    }

    protected JsonElement serializeEcGen(ECGenParameterSpec src,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("name", context.serialize(src.getName()));
        return obj;
    }

    protected JsonElement serializeEc(ECParameterSpec src,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.add("cofactor", context.serialize(src.getCofactor()));
        // Curve and generator go through the context, so any serializers registered for
        // EllipticCurve and ECPoint apply.
        obj.add("curve", context.serialize(src.getCurve()));
        obj.add("generator", context.serialize(src.getGenerator()));
        obj.add("order", context.serialize(src.getOrder()));
        return obj;
    }

    @Override
    public JsonElement serialize(AlgorithmParameterSpec src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", src.getClass().getSimpleName());
        // instanceof also matches subclasses, so a subclass of a listed spec takes that branch
        // while type still reports the subclass name.
        if (src instanceof IvParameterSpec) {
            obj.add("value", serializeIv((IvParameterSpec) src, context));
        } else if (src instanceof PBEParameterSpec) {
            obj.add("value", serializePbe((PBEParameterSpec) src, context));
        } else if (src instanceof GCMParameterSpec) {
            obj.add("value", serializeGcm((GCMParameterSpec) src, context));
        } else if (src instanceof ECGenParameterSpec) {
            obj.add("value", serializeEcGen((ECGenParameterSpec) src, context));
        } else if (src instanceof ECParameterSpec) {
            obj.add("value", serializeEc((ECParameterSpec) src, context));
        } else if (typeOfSrc.getTypeName().equals("org.bouncycastle.jce.spec.IESParameterSpec")) {
            obj.add("value", serializeIes(src, context));
        } else {
            // Any other spec falls back to ObjectAdapter.
            obj.add("value", new ObjectAdapter().serialize(src, typeOfSrc,
                    context));
        }
        return obj;
    }

}
