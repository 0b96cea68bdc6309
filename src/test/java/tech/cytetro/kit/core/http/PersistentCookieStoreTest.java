/*
 * Checks PersistentCookieStore: cookies set through the HTTP client's cookie handler land in the
 * store and can be read back by a new store on the same context, lookups follow cookie domain and
 * path matching, and expired cookies, remove and removeAll act as asserted. Building a fresh
 * PersistentCookieStore(context) is how each test reads what an earlier instance persisted.
 * TestKit.init runs first so KitComponent holds a client with its cookie handler.
 */
package tech.cytetro.kit.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.cytetro.kit.KitComponent;
import tech.cytetro.kit.TestKit;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestKit.init("http://127.0.0.1:1/");
    }

    /**
     * Every test cookie has the value "v"; only name, domain and path vary.
     */
    private static HttpCookie cookie(String name, String domain, String path) {
        final HttpCookie cookie = new HttpCookie(name, "v");
        cookie.setDomain(domain);
        cookie.setPath(path);
        return cookie;
    }

    private static int count(PersistentCookieStore store, String uri) {
        return store.get(URI.create(uri)).size();
    }

    @Test
    public void cookiesOfTheHttpClientKeptAcrossNewStore() throws Exception {
        // The HTTP client stores what the service sets through its cookie handler.
        final CookieHandler handler = KitComponent.getInstance().getHttpClient().getCookieHandler();
        final URI uri = URI.create("http://127.0.0.1:1/search/image");
        // The handler takes headers as a name-to-values map, as a response presents them;
        // Path=/search limits the cookie to paths under /search.
        handler.put(uri, Collections.singletonMap("Set-Cookie",
                Collections.singletonList("session=abc; Path=/search; Max-Age=3600")));

        // A separate instance reads back what the handler saved, so this checks persisted state
        // rather than memory.
        final PersistentCookieStore restored = new PersistentCookieStore(context);
        final List<HttpCookie> cookies = restored.get(URI.create("http://127.0.0.1:1/search/barcode"));
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).getValue());
        assertFalse(cookies.get(0).hasExpired());
        // Max-Age 3600 was given; a bound of 3500 leaves room for elapsed time while showing the
        // lifetime survived the round trip.
        assertTrue(cookies.get(0).getMaxAge() > 3500);
        // /log/match lies outside the /search path, so nothing matches.
        assertEquals(0, count(restored, "http://127.0.0.1:1/log/match"));
    }

    @Test
    public void domainAndPathMatching() {
        final PersistentCookieStore store = new PersistentCookieStore(context);
        // The leading-dot domain matches example.org itself and its subdomains, as the first two
        // counts below show.
        store.add(URI.create("http://www.example.org/docs/x"), cookie("a", ".example.org", "/docs"));
        store.add(URI.create("http://shop.example.com/"), cookie("b", "shop.example.com", "/cart/"));

        assertEquals(1, count(store, "http://example.org/docs"));
        assertEquals(1, count(store, "http://api.example.org/docs/a"));
        assertEquals(1, count(store, "https://shop.example.com/cart/1"));
        // myexample.org ends in the same text but is not a subdomain, so the domain does not
        // match.
        assertEquals(0, count(store, "http://myexample.org/docs/a"));
        // /docsx starts with /docs but is not beneath it, so path matching fails.
        assertEquals(0, count(store, "http://example.org/docsx"));
        assertEquals(0, count(store, "http://example.org/"));
        // example.com is the parent of shop.example.com, and a cookie for the child does not match
        // its parent.
        assertEquals(0, count(store, "https://example.com/cart/1"));
    }

    @Test
    public void expiredRemovedAndRemoveAll() {
        final PersistentCookieStore store = new PersistentCookieStore(context);
        final HttpCookie expired = cookie("old", "example.org", "/");
        // Max-Age 0 makes the cookie expired at once.
        expired.setMaxAge(0);
        store.add(URI.create("http://example.org/"), expired);
        store.add(URI.create("http://example.org/"), cookie("new", "example.org", "/"));

        assertEquals(1, count(store, "http://example.org/a"));
        assertEquals(1, store.getCookies().size());
        // The expired cookie is gone from persisted storage too, not only filtered out of lookups.
        assertEquals(1, new PersistentCookieStore(context).getCookies().size());

        // remove takes the stored URI; another URI removes nothing.
        assertFalse(store.remove(URI.create("http://example.org/a"), cookie("new", "example.org", "/")));
        assertTrue(store.remove(URI.create("http://example.org/"), cookie("new", "example.org", "/")));
        // The removal is persisted, so a new store finds nothing.
        assertEquals(0, new PersistentCookieStore(context).getCookies().size());

        store.add(URI.create("http://example.org/"), cookie("again", "example.org", "/"));
        // With one cookie stored, removeAll reports true and empties the persisted copy as well.
        assertTrue(store.removeAll());
        assertTrue(store.getURIs().isEmpty());
        assertTrue(new PersistentCookieStore(context).getURIs().isEmpty());
    }
}
