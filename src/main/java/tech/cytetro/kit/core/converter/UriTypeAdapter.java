/*
 * Gson adapter that converts Uri to and from its string form with Uri.parse and toString.
 */
package tech.cytetro.kit.core.converter;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson converter for {@link Uri}
 */
public final class UriTypeAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Uri.parse does not validate, so any string, even a malformed one, yields a Uri object.
        return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // Written as a plain JSON string primitive.
        return new JsonPrimitive(src.toString());
    }
}
