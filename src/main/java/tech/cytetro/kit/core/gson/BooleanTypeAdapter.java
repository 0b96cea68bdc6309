/*
 * Reads booleans leniently from JSON strings, numbers or literals, and writes them as plain JSON
 * booleans or null.
 */
package tech.cytetro.kit.core.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter writer, Boolean aBoolean) throws IOException {
        if (aBoolean == null) {
            writer.nullValue();
            return;
        }
        writer.value(aBoolean);
    }

    @Override
    public Boolean read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case NULL:
                reader.nextNull();
                return null;
            case STRING:
                // parseBoolean gives true only for "true" in any letter case, so the strings "yes"
                // or "1" give false.
                return Boolean.parseBoolean(reader.nextString());
            case NUMBER:
                // Any nonzero number means true, so 1 or -3 give true and 0 gives false. A
                // fractional number such as 1.5 makes nextInt throw.
                return reader.nextInt() != 0;
            default:
                return reader.nextBoolean();
        }
    }
}
