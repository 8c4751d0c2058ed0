package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.TypeAdapter;
import com.bravefen.shadow.com.google.gson.stream.JsonReader;
import com.bravefen.shadow.com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class CharArrayAdapter extends TypeAdapter<char[]> {
    /**
     * The characters are written verbatim as one JSON string, with no masking.
     */
    @Override
    public void write(JsonWriter out, char[] src) throws IOException
    {
        out.value(new String(src));
    }

    @Override
    public char[] read(JsonReader in)
    {
        return null;
    }
}
