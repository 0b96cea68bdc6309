package tech.cytetro.kit.core.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import tech.cytetro.kit.core.model.YouTubeVideo;

public class YouTubeVideoDeserializer implements JsonDeserializer<YouTubeVideo> {

    @Override
    public YouTubeVideo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json instanceof JsonObject) {
            // Expects the shape {"id": {"videoId": "..."}}. Input that is not an object, or an id
            // without videoId, gives null.
            JsonElement videoId = ((JsonObject) json).get("id").getAsJsonObject().get("videoId");
            if(videoId != null) {
                return new YouTubeVideo(videoId.getAsString());
            }
        }
        return null;
    }
}
