/*
 * Reads a Double from a JSON number or string and gives null for an empty string or the text
 * "null". Other non-numeric text makes parseDouble throw NumberFormatException.
 */
package tech.cytetro.kit.core.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class DoubleDeserializer implements JsonDeserializer<Double> {

    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        if (value.equals("null") || value.length() == 0) {
            return null;
        }
        return Double.parseDouble(value);
    }

}
