package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonPrimitive;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateAdapter implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date date, Type typeOfSrc,
            JsonSerializationContext context) {
        // Milliseconds since the Unix epoch as a number; one second after the epoch gives 1000.
        return new JsonPrimitive(date.getTime());
    }
}
