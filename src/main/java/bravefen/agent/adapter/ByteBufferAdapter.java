package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

public class ByteBufferAdapter implements JsonSerializer<ByteBuffer> {

    /**
     * Absolute get(i) leaves the position untouched. The array has capacity length but only bytes
     * below limit are copied; capacity 8 and limit 5 leave the last 3 zero.
     */
    public byte[] getContent(ByteBuffer bb){
        byte[] content = new byte[bb.capacity()];
        for (int i =0; i < bb.limit(); i++){
            content[i] = bb.get(i);
        }
        return content;
    }

    @Override
    public JsonElement serialize(ByteBuffer src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // ByteBuffer.hashCode depends on the remaining contents, so it changes as the buffer is
        // read or written.
        obj.addProperty("hashCode", src.hashCode());
        obj.addProperty("isReadOnly", src.isReadOnly());
        obj.addProperty("position", src.position());
        obj.addProperty("order", src.order().toString());

        obj.add("content", context.serialize(getContent(src)));
        return obj;
    }
}
