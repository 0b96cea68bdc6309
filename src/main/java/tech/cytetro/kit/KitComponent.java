/*
 * Builds and caches the SDK's shared objects, such as Gson, the HTTP client, the Retrofit search
 * API, the database session and the Otto bus, behind Lombok lazy getters. Each object is made on
 * first request and reused after that. The getters call each other, so asking for one object
 * builds its dependencies in turn: getClient builds the HTTP client, which first builds the cookie
 * store, Gson and device info. initialize must run before getInstance, and App's constructor does
 * both in that order.
 */
package tech.cytetro.kit;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;

import java.net.CookieStore;

import lombok.Getter;

import org.joda.time.DateTime;

import retrofit.client.Client;
import retrofit.client.OkClient;

import tech.cytetro.kit.core.analytics.EventTracker;
import tech.cytetro.kit.core.api.SearchResultRepository;
import tech.cytetro.kit.core.api.SearchService;
import tech.cytetro.kit.core.converter.BooleanTypeAdapter;
import tech.cytetro.kit.core.converter.DateTimeTypeAdapter;
import tech.cytetro.kit.core.converter.DoubleDeserializer;
import tech.cytetro.kit.core.converter.IntegerDeserializer;
import tech.cytetro.kit.core.converter.StringDeserializer;
import tech.cytetro.kit.core.converter.UriTypeAdapter;
import tech.cytetro.kit.core.converter.YouTubeVideoDeserializer;
import tech.cytetro.kit.core.dao.DaoSession;
import tech.cytetro.kit.core.http.PersistentCookieStore;
import tech.cytetro.kit.core.http.TrustAllHttpClient;
import tech.cytetro.kit.core.util.ApiFactory;
import tech.cytetro.kit.core.util.DatabaseManager;
import tech.cytetro.kit.core.util.DeviceInfo;
import tech.cytetro.kit.core.util.ErrorMessages;
import tech.cytetro.kit.core.util.ForegroundTracker;
import tech.cytetro.kit.core.model.YouTubeVideo;
import tech.cytetro.kit.ui.link.UriHandler;

public class KitComponent {

    /**
     * This is the context passed to initialize. App passes the application context from
     * KitConfiguration, so no activity is held here.
     */
    @Getter private android.content.Context context;

    private static KitComponent instance;

    /**
     * Lazy getters move these initializers into the getter. Fields such as context are therefore
     * read on the first call, after the constructor has set them, not at construction when they
     * would still be null.
     */
    @Getter(lazy = true) private final ErrorMessages errorMessages = new ErrorMessages(context);
    @Getter(lazy = true) private final UriHandler uriHandler = new UriHandler(getEventTracker(), getGson());
    @Getter(lazy = true) private final Client client = new OkClient(getHttpClient());
    @Getter(lazy = true) private final TrustAllHttpClient httpClient = new TrustAllHttpClient(context, getCookieStore(), getGson(), getDeviceInfo());
    /**
     * ApiFactory receives the whole component, so it can pull the client, Gson and other pieces
     * through these getters.
     */
    @Getter(lazy = true) private final SearchService searchService = ApiFactory.createApi(this);
    /**
     * This is the core.search SearchService wrapped around the Retrofit searchService; the
     * different field name keeps the two apart.
     */
    @Getter(lazy = true) private final tech.cytetro.kit.core.search.SearchService searchManager = new tech.cytetro.kit.core.search.SearchService(getSearchService());
    @Getter(lazy = true) private final DaoSession daoSession = DatabaseManager.newDaoSession(context);
    /**
     * Built with only an identifier, Otto's bus enforces main-thread use, so posting or
     * registering from another thread throws.
     */
    @Getter(lazy = true) private final Bus bus = new Bus("Global IQKit Bus");
    @Getter(lazy = true) private final DeviceInfo deviceInfo = new DeviceInfo(getContext());
    /**
     * Adapters are registered for Uri, Joda DateTime, YouTubeVideo and boxed Double, Integer,
     * Boolean and String. HTML escaping is off, so characters such as < and & are written as they
     * are.
     */
    @Getter(lazy = true) private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(Uri.class, new UriTypeAdapter())
            .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
            .registerTypeAdapter(Double.class, new DoubleDeserializer())
            .registerTypeAdapter(Integer.class, new IntegerDeserializer())
            .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
            .registerTypeAdapter(YouTubeVideo.class, new YouTubeVideoDeserializer())
            .registerTypeAdapter(String.class, new StringDeserializer())
            .create();

    @Getter(lazy = true) private final ForegroundTracker foregroundTracker = new ForegroundTracker();
    @Getter(lazy = true) private final CookieStore cookieStore = new PersistentCookieStore(context);
    @Getter(lazy = true) private final EventTracker eventTracker = new EventTracker(getBus());
    @Getter(lazy = true) private final SearchResultRepository searchResultRepository = new SearchResultRepository(getSearchService(), getDaoSession(), context, getCookieStore(), getBus());

    private KitComponent(android.content.Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the component. Later calls keep the first context and return
     * silently, unlike App.initialize, which throws.
     */
    public static void initialize(android.content.Context context) {
        if (instance == null) {
            instance = new KitComponent(context);
        }
    }

    public static KitComponent getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("IQKitComponent has not been initialised");
    }
}
