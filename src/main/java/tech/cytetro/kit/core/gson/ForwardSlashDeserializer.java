/*
 * Reads every String field and maps an empty string or the text "null" to null.
 */
package tech.cytetro.kit.core.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class ForwardSlashDeserializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        if (value.equals("null") || value.length() == 0) {
            return null;
        }
        // The regex matches a backslash followed by a slash, and the replacement writes a plain
        // slash, so a\/b becomes a/b.
        return value.replaceAll("\\\\/", "\\/");
    }

}
