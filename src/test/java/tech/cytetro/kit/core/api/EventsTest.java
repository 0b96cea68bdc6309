/*
 * Checks the library's analytics path in two halves: events tracked through KitComponent's event
 * tracker reach subscribers on its Otto bus, and JSON bodies posted to /log/events are rewritten
 * by the HTTP client's first interceptor into URL-encoded forms. Each test starts from
 * TestKit.init, so KitComponent is rebuilt with a fresh bus and client, and no test reaches the
 * network. The intercept helper plays the rest of the OkHttp chain and records in the sent field
 * whatever request the interceptor forwards. A last test drives FormSerializer directly on two
 * small classes to pin its rules.
 */
package tech.cytetro.kit.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.Connection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.cytetro.kit.KitComponent;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.core.model.Event;
import tech.cytetro.kit.core.model.EventList;

/** Analytics: events on the bus, and /log/events bodies sent as forms. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Media type of the JSON bodies the tests post, as a request would carry them before the
     * interceptor sees it.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    /**
     * Events in delivery order; the assertions that follow the tracking calls rely on the bus
     * having delivered during those calls.
     */
    private final List<Event> received = new ArrayList<>();
    /**
     * Set by each proceed call of the chain in intercept, so after a call it holds the request the
     * interceptor passed on.
     */
    private Request sent;

    @Subscribe
    public void onEvent(Event event) {
        received.add(event);
    }

    @Before
    public void setUp() {
        // Only sets the base the library is started with; its host matches the one
        // eventsJsonBecomesFormBody posts to.
        TestKit.init("http://127.0.0.1:1/");
    }

    @Test
    public void trackedEventsReachBusSubscribers() {
        final KitComponent component = KitComponent.getInstance();
        // Registering the test on the component's bus makes onEvent receive every Event the
        // tracker posts.
        component.getBus().register(this);
        component.getEventTracker().trackEvent(Event.Category.IQNECT_UI, "tap", "scan");
        component.getEventTracker().trackEventWithValue(Event.Category.IQNECT_UI_URL, "open", "link", 5L);

        assertEquals(2, received.size());
        final Event first = received.get(0);
        // The category enum reaches subscribers as a lowercase string, IQNECT_UI as "iqnect_ui",
        // and trackEvent without a value leaves the value null.
        assertEquals(Arrays.asList("iqnect_ui", "tap", "scan", null),
                Arrays.asList(first.getCategory(), first.getAction(), first.getLabel(), first.getValue()));
        assertEquals("iqnect_ui_url", received.get(1).getCategory());
        assertEquals(Long.valueOf(5L), received.get(1).getValue());
    }

    /** Runs a request through the interceptor the library's HTTP client holds. */
    private Request intercept(Request request) throws IOException {
        // Takes entry 0 of the client's interceptor list; the test depends on that entry being the
        // one that rewrites /log/events.
        KitComponent.getInstance().getHttpClient().interceptors().get(0).intercept(new Interceptor.Chain() {
            @Override
            public Request request() {
                return request;
            }

            @Override
            public Response proceed(Request next) {
                sent = next;
                // A bare 200 response is enough, as the test inspects only what was forwarded,
                // never what the interceptor returns.
                return new Response.Builder().request(next).protocol(Protocol.HTTP_1_1).code(200).build();
            }

            @Override
            public Connection connection() {
                return null;
            }
        });
        return sent;
    }

    @Test
    public void eventsJsonBecomesFormBody() throws IOException {
        final EventList events = new EventList();
        events.addEvent(new Event("iqnect_ui", "tap", "scan", 3L));
        events.addEvent(new Event("iqnect_ui", "open", "link"));
        // Serialising with the component's own Gson gives the JSON shape the interceptor has to
        // read back.
        final String json = KitComponent.getInstance().getGson().toJson(events);

        final Request request = intercept(new Request.Builder().url("http://127.0.0.1:1/log/events")
                .post(RequestBody.create(JSON, json)).build());
        // startsWith lets the content type carry a charset suffix.
        assertTrue(request.body().contentType().toString().startsWith("application/x-www-form-urlencoded"));
        final Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        // Wrapping the form in '&' makes each check match a whole key=value pair, so "value%5D=3"
        // cannot match inside "value%5D=30".
        final String form = "&" + buffer.readUtf8() + "&";
        // %5B and %5D are the encoded brackets, so the first pair reads
        // events[0][category]=iqnect_ui.
        for (String pair : Arrays.asList("events%5B0%5D%5Bcategory%5D=iqnect_ui", "events%5B0%5D%5Baction%5D=tap",
                "events%5B0%5D%5Blabel%5D=scan", "events%5B0%5D%5Bvalue%5D=3", "events%5B1%5D%5Baction%5D=open")) {
            assertTrue(pair, form.contains("&" + pair + "&"));
        }
        // Each event also gains a ts_iso timestamp; only its leading '2' is checked because the
        // rest depends on the clock.
        assertTrue(form.contains("&events%5B0%5D%5Bts_iso%5D=2"));
        // The second event was built without a value, so no value key is written for it at all.
        assertFalse(form.contains("events%5B1%5D%5Bvalue%5D"));
        // The rewritten request also carries the app id that TestKit passes to AIQKit.init.
        assertEquals("test-app", request.header("IQ-APP-ID"));

        // Other paths keep their body; other hosts pass untouched.
        final RequestBody body = RequestBody.create(JSON, json);
        // assertSame shows the body object itself is forwarded for other paths, not a re-encoded
        // copy.
        assertSame(body, intercept(new Request.Builder().url("http://127.0.0.1:1/log/match").post(body).build()).body());
        final Request elsewhere = new Request.Builder().url("http://example.org/log/events").post(body).build();
        // For another host the whole request instance goes through unchanged.
        assertSame(elsewhere, intercept(elsewhere));
    }

    /**
     * The marker is what makes toFormBody serialise a class; Inner lacks it and yields null.
     */
    @ApiModelMarker
    static class Outer {
        @SerializedName("name") String name = "n";
        /**
         * Left null, so the expected form has no skipped key.
         */
        @SerializedName("skipped") String skipped;
        @SerializedName("inner") Inner inner = new Inner();
        /**
         * The plain string sits between two Inner objects, yet the expected form numbers them 0
         * and 1, so skipped elements take no index.
         */
        @SerializedName("items") List<Object> items = Arrays.asList(new Inner(), "plain", new Inner());
        String unannotated = "u";
    }

    static class Inner {
        @SerializedName("id") int id = 7;
    }

    @Test
    public void formSerializerRules() throws IOException {
        assertNull(FormSerializer.toFormBody(new Inner()));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormSerializer.toFormBody(new Outer()).writeTo(out);
        // A nested object becomes bracketed keys: inner.id is written as inner[id]=7, encoded as
        // inner%5Bid%5D=7.
        assertEquals("name=n&inner%5Bid%5D=7&items%5B0%5D%5Bid%5D=7&items%5B1%5D%5Bid%5D=7", out.toString("UTF-8"));
    }
}
