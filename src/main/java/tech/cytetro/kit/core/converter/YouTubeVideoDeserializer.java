/*
 * Gson deserializer that builds a YouTubeVideo from an object by reading only the nested
 * id.videoId string. Elements that are not JSON objects, or whose id has no videoId, give null.
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import tech.cytetro.kit.core.model.YouTubeVideo;

public class YouTubeVideoDeserializer implements JsonDeserializer<YouTubeVideo> {

    @Override
    public YouTubeVideo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!(json instanceof JsonObject)) {
            return null;
        }
        JsonObject yt = (JsonObject) json;
        // Expects the shape {"id":{"videoId":...}}; an id without videoId (a channel or playlist)
        // gives null.
        JsonElement videoId = yt.get("id").getAsJsonObject().get("videoId");
        YouTubeVideo video = null;
        if (videoId != null) {
            video = new YouTubeVideo(videoId.getAsString());
        }
        return video;
    }
}
