/*
 * Gson deserializer for String that maps "" and the text "null" to null and turns each
 * backslash-slash pair into a plain slash.
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Converting empty values and "null" strings to null, and unescaping "\/" to "/".
 */
public class StringDeserializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String asString = json.getAsString();
        if (asString.equals("null") || asString.length() == 0) {
            return null;
        }
        // The regex matches a backslash followed by a slash, and the replacement is an escaped
        // slash, so a\/b becomes a/b.
        return asString.replaceAll("\\\\/", "\\/");
    }
}
