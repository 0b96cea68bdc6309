/*
 * Gson deserializer that reads a Double from the element's string form, so both 3.5 and "3.5" are
 * accepted, while an empty string or the text "null" gives null.
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Parses doubles from their string form, converting empty values and "null" strings to null.
 */
public final class DoubleDeserializer implements JsonDeserializer<Double> {

    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String asString = json.getAsString();
        if (asString.equals("null") || asString.length() == 0) {
            return null;
        }
        // Other non-numeric text makes parseDouble throw NumberFormatException to the caller.
        return Double.parseDouble(asString);
    }
}
