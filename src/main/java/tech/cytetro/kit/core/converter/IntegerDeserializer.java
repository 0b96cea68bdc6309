/*
 * Gson deserializer that reads an Integer from the element's string form and returns null for ""
 * or the text "null".
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Converting empty values and null-values to null.
 */
public final class IntegerDeserializer implements JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String asString = json.getAsString();
        if (asString.equals("null") || asString.length() == 0) {
            return null;
        }
        // parseInt throws NumberFormatException on fractions such as "1.0" and on values outside
        // int range.
        return Integer.parseInt(asString);
    }
}
