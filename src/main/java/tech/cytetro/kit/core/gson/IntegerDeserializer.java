/*
 * Reads an Integer from a JSON number or string and maps an empty string or "null" to null. Text
 * such as "1.5", or a value outside the int range, makes parseInt throw NumberFormatException.
 */
package tech.cytetro.kit.core.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class IntegerDeserializer implements JsonDeserializer<Integer> {
    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        if (value.equals("null") || value.length() == 0) {
            return null;
        }
        return Integer.parseInt(value);
    }
}
