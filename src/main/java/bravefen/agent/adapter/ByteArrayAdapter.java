package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.TypeAdapter;
import com.bravefen.shadow.com.google.gson.stream.JsonReader;
import com.bravefen.shadow.com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ByteArrayAdapter extends TypeAdapter<byte[]> {
    private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex, two characters per byte; for example {0x0A, 0xFF} becomes "0aff".
     */
    @Override
    public void write(JsonWriter out, byte[] src) throws IOException
    {
        char[] hexEncoding = new char[src.length * 2];
        for (int i = 0; i < src.length; ++i)
        {
            // Without the mask a negative byte would shift to an out-of-range index; -1 becomes
            // 255, giving "ff".
            int value = src[i] & 0xFF;  // unsign the byte
            hexEncoding[i * 2] = HEX_CHARS[value >>> 4];  // get the 4 first bits
            hexEncoding[i * 2 + 1] = HEX_CHARS[value & 0x0F];  // get the 4 last bits
        }
        out.value(new String(hexEncoding));
    }

    @Override
    public byte[] read(JsonReader in)
    {
        return null;
    }
}
