/*
 * Gson adapter that writes Boolean values as JSON booleans and reads them from booleans, numbers
 * or strings, mapping JSON null to a null Boolean both ways.
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Conforms boolean representation to Java Boolean. Accepts JSON booleans, numbers (non-zero is
 * true) and strings.
 */
public final class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value);
    }

    @Override public Boolean read(JsonReader in) throws IOException {
        JsonToken peek = in.peek();
        switch (peek) {
            case NULL:
                in.nextNull();
                return null;
            case NUMBER:
                // nextInt throws on a fractional number such as 1.5 instead of rounding, while 2
                // and -1 both read as true.
                return (in.nextInt() != 0);
            case STRING:
                // parseBoolean ignores case and gives false for anything but "true", so "1" or
                // "yes" read as false.
                return Boolean.parseBoolean(in.nextString());
            default:
                // Any other token, such as an object or array, makes nextBoolean throw.
                return in.nextBoolean();

        }
    }
}
