package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class AlgorithmParametersAdapter implements
        JsonSerializer<AlgorithmParameters> {

    /**
     * Returns null when the parameters cannot be expressed as the requested spec class, so the
     * caller can try the next one.
     */
    private <T extends AlgorithmParameterSpec> T getParamSpec(Class<T> paramSpecClass, AlgorithmParameters params) {
        try {
            return params.getParameterSpec(paramSpecClass);
        } catch (InvalidParameterSpecException exc) {
            return null;
        }
    }

    /**
     * Spec classes are tried in the order PBE, IV, then the BouncyCastle IES spec; the first that
     * fits wins, and null means none did.
     */
    private AlgorithmParameterSpec getParamSpec(AlgorithmParameters src) {
        AlgorithmParameterSpec spec = getParamSpec(PBEParameterSpec.class, src);
        if (spec != null) {
            return spec;
        }
        spec = getParamSpec(IvParameterSpec.class, src);
        if (spec != null) {
            return spec;
        }
        // the bouncycastle spec is supported directly in order to report its values
        try {
            // Loaded without initialization through the system class loader; if it is absent there
            // or is not an AlgorithmParameterSpec, no spec is reported.
            Class<?> clazz =
                    Class.forName("org.bouncycastle.jce.spec.IESParameterSpec",
                            false,
                            ClassLoader.getSystemClassLoader());
            return getParamSpec(clazz.asSubclass(AlgorithmParameterSpec.class), src);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    @Override
    public JsonElement serialize(AlgorithmParameters src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hashCode", src.hashCode());
        obj.add("provider", context.serialize(src.getProvider()));
        obj.addProperty("algorithm", src.getAlgorithm());
        obj.add("spec", context.serialize(getParamSpec(src)));
        return obj;
    }

}
