/*
 * Holds one process-wide set of shared services built from an Android Context: the Context itself,
 * an Errors helper, a UriHandler and a Gson instance. init must run before instance(). Each getter
 * creates its object on the first call and returns that same object afterwards. The UriHandler is
 * built from getGson(), so it parses with the same adapter set as the rest of the code.
 */
package tech.cytetro.kit;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import tech.cytetro.kit.core.gson.BooleanTypeAdapter;
import tech.cytetro.kit.core.gson.DateTimeTypeAdapter;
import tech.cytetro.kit.core.gson.DoubleDeserializer;
import tech.cytetro.kit.core.gson.ForwardSlashDeserializer;
import tech.cytetro.kit.core.gson.IntegerDeserializer;
import tech.cytetro.kit.core.gson.UriTypeAdapter;
import tech.cytetro.kit.core.gson.YouTubeVideoDeserializer;
import tech.cytetro.kit.core.model.YouTubeVideo;
import tech.cytetro.kit.core.util.Errors;
import tech.cytetro.kit.ui.uri.UriHandler;

public class IQKitComponent {

    private static IQKitComponent sInstance;

    private Context context;
    private Gson gson;
    private Errors errors;
    private UriHandler uriHandler;

    private IQKitComponent(Context context) {
        this.context = context;
    }

    /**
     * Only the first call stores a Context. Later calls, even with a different Context, are
     * ignored.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new IQKitComponent(context);
        }
    }

    /**
     * Throws RuntimeException until init has run.
     */
    public static IQKitComponent instance() {
        if (sInstance == null) {
            throw new RuntimeException("IQKitComponent has not been initialised");
        }
        return sInstance;
    }

    public Context getContext() {
        return context;
    }

    public Errors getErrors() {
        if (errors != null) {
            return errors;
        }
        errors = new Errors(context);
        return errors;
    }

    public UriHandler getUriHandler() {
        if (uriHandler != null) {
            return uriHandler;
        }
        uriHandler = new UriHandler(getGson());
        return uriHandler;
    }

    public Gson getGson() {
        if (gson != null) {
            return gson;
        }
        // disableHtmlEscaping writes characters such as < and = as they are, not as unicode
        // escapes. The String adapter applies to every String field read through this Gson, so an
        // empty string or the text "null" arrives as null.
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(Uri.class, new UriTypeAdapter())
                .registerTypeAdapter(Date.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(Double.class, new DoubleDeserializer())
                .registerTypeAdapter(Integer.class, new IntegerDeserializer())
                .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                .registerTypeAdapter(YouTubeVideo.class, new YouTubeVideoDeserializer())
                .registerTypeAdapter(String.class, new ForwardSlashDeserializer())
                .create();
        return gson;
    }

}
