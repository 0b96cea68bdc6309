package tech.cytetro.kit.core.model;

/**
 * A YouTube video named by its id.
 */
public class YouTubeVideo {

    private final String videoId;

    public YouTubeVideo(String videoId) {
        this.videoId = videoId;
    }
}
