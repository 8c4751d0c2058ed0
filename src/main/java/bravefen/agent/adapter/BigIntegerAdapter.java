package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonPrimitive;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigInteger;

public class BigIntegerAdapter implements JsonSerializer<BigInteger> {
    @Override
    public JsonElement serialize(BigInteger src, Type typeOfSrc,
            JsonSerializationContext context) {
        // Written as a decimal string, so numbers wider than a double keep every digit.
        return new JsonPrimitive(src.toString());
    }
}
