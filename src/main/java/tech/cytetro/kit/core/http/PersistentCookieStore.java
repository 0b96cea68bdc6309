/*
 * Implements java.net.CookieStore with an in-memory map from a normalized URI to a set of cookies,
 * mirrored to a private SharedPreferences file. Each preference key is the URI text plus "|" plus
 * the cookie name, and its value is the CookieCodec-encoded cookie, so each URI keeps one stored
 * entry per cookie name. The constructor loads the map from preferences once. After that, add,
 * remove, removeAll and expiry found during lookup write their changes to preferences with apply,
 * which completes asynchronously. All public methods are synchronized on the store instance.
 */
package tech.cytetro.kit.core.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link java.net.CookieStore} which persists cookies to {@link SharedPreferences}
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Keys are the URIs built by uriForCookie, and lookups match request host and path against
     * them rather than by exact URI equality.
     */
    private Map<URI, Set<HttpCookie>> cookiesByUri;
    private SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        loadCookies();
    }

    /**
     * Builds a URI from the request scheme (http if absent), the cookie domain without its leading
     * dot, and the cookie path (/ if absent). A cookie without a domain keeps the request URI, and
     * so does one whose URI cannot be constructed.
     */
    private static URI uriForCookie(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() == null) {
            return uri;
        }

        URI cookieUri = uri;
        String domain = cookie.getDomain();
        if (domain.charAt(0) == '.') {
            domain = domain.substring(1);
        }

        try {
            // The four-argument URI constructor treats the domain as the host and needs an
            // absolute path, otherwise it throws URISyntaxException.
            cookieUri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(),
                    domain, cookie.getPath() == null ? "/" : cookie.getPath(),
                    null);
        } catch (URISyntaxException e) {
            Log.w("PersistentCookieStore", "error getting cookie uri"+e);
        }

        return cookieUri;
    }

    @SuppressWarnings("unchecked")
    private void loadCookies() {
        cookiesByUri = new HashMap<>();

        Map<String, String> cookieMap = (Map<String, String>) prefs.getAll();
        for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
            // The split uses a limit of 2 at the first "|", and only the URI part is used, since
            // the cookie's name comes from the decoded cookie itself.
            String[] uriAndName = entry.getKey().split("\\|", 2);

            try {
                URI uri = new URI(uriAndName[0]);
                String encodedCookie = entry.getValue();
                HttpCookie cookie = new CookieCodec().decodeCookie(encodedCookie);

                Set<HttpCookie> cookies = cookiesByUri.get(uri);
                if (cookies == null) {
                    cookies = new HashSet<>();
                    cookiesByUri.put(uri, cookies);
                }

                // HashSet deduplicates using HttpCookie.equals, which compares name, domain and
                // path.
                cookies.add(cookie);
            } catch (URISyntaxException e) {
                // A key whose URI cannot be parsed skips only that entry.
                Log.w("PersistentCookieStore", "error loading cookies"+e);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // The URI is normalized first, so cookies for subpaths of one domain and path share a
        // single map key.
        uri = uriForCookie(uri, cookie);
        Set<HttpCookie> cookies = cookiesByUri.get(uri);
        if (cookies == null) {
            cookies = new HashSet<>();
            cookiesByUri.put(uri, cookies);
        } else {
            // Removing first lets the new cookie replace an equal one with the same name, domain
            // and path, because HashSet.add would otherwise keep the old instance and its old
            // value.
            cookies.remove(cookie);
        }

        cookies.add(cookie);

        // This overwrites any earlier preference entry stored under the same uri|name key.
        saveCookie(uri, cookie);
    }

    private void saveCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(uri.toString() + "|" + cookie.getName(),
                new CookieCodec().encodeCookie(cookie));
        prefsWriter.apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri){
        return getCookiesFor(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        // getCookiesFor runs once per stored URI, so a cookie that matches several stored keys can
        // appear more than once, and any expired cookies found are purged as a side effect.
        for (URI uri : cookiesByUri.keySet()) {
            cookies.addAll(getCookiesFor(uri));
        }
        return cookies;
    }

    private List<HttpCookie> getCookiesFor(URI uri) {
        // The set merges cookies from every matching stored URI without duplicates.
        Set<HttpCookie> cookies = new HashSet<>();

        Set<URI> uris = cookiesByUri.keySet();
        for (URI storedUri : uris) {
            // The stored URI supplies the defined host and path, and the request URI supplies the
            // ones being checked.
            if (domainMatches(storedUri.getHost(), uri.getHost()) && pathMatches(storedUri.getPath(), uri.getPath())) {
                cookies.addAll(cookiesByUri.get(storedUri));
            }
        }

        // Expired and null cookies are dropped from this result, and the expired ones are passed
        // to removeExpired.
        List<HttpCookie> expired = new ArrayList<>();
        for (Iterator<HttpCookie> cookieIterator = cookies.iterator(); cookieIterator.hasNext(); ) {
            HttpCookie cookie = cookieIterator.next();
            if (cookie == null) {
                cookieIterator.remove();
            } else if(cookie.hasExpired()) {
                expired.add(cookie);
                cookieIterator.remove();
            }
        }

        if (!expired.isEmpty()) {
            removeExpired(expired);
        }

        return new ArrayList<>(cookies);
    }

    /**
     * Matches the host or any subdomain: defined host.org accepts api.host.org but not myhost.org,
     * because of the required leading dot.
     */
    private boolean domainMatches(String definedDomain, String checkDomain) {
        return checkDomain.equals(definedDomain)
                || checkDomain.endsWith("." + definedDomain);
    }

    /**
     * Matches an identical path, a defined path that is a prefix ending in "/", e.g. /docs/
     * accepts /docs/a, or a prefix followed by "/", e.g. /docs accepts /docs/a but not /docsx.
     */
    private boolean pathMatches(String definedPath, String checkPath) {
        return checkPath.equals(definedPath)
                || (checkPath.startsWith(definedPath) &&
                definedPath.charAt(definedPath.length() - 1) == '/')
                || (checkPath.startsWith(definedPath) &&
                checkPath.substring(definedPath.length()).charAt(0) == '/');
    }

    private void removeExpired(Iterable<HttpCookie> cookies) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        for (HttpCookie cookie : cookies) {
            // Each stored URI that holds the cookie drops it, and so does its uri|name preference.
            for (Map.Entry<URI, Set<HttpCookie>> stored : cookiesByUri.entrySet()) {
                if (stored.getValue().remove(cookie)) {
                    prefsWriter.remove(stored.getKey().toString() + "|" + cookie.getName());
                }
            }
        }
        prefsWriter.apply();
    }

    @Override
    public synchronized List<URI> getURIs(){
        // A copy is returned so callers can iterate it without holding the lock.
        return new ArrayList<>(cookiesByUri.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        Set<HttpCookie> cookies = cookiesByUri.get(uri);

        // The URI must equal a stored key, i.e. the normalized form; an unknown URI returns false
        // and leaves preferences untouched.
        boolean cookieRemoved = cookies != null && cookies.remove(cookie);

        if(cookieRemoved) {
            removeCookie(uri, cookie);
        }

        return cookieRemoved;
    }

    private void removeCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.remove(uri.toString() + "|" + cookie.getName());
        prefsWriter.apply();
    }

    @Override
    public synchronized boolean removeAll() {
        // Empties both the map and the whole preference file, and always reports true.
        cookiesByUri.clear();
        clearStorage();
        return true;
    }

    private void clearStorage() {
        prefs.edit().clear().apply();
    }
}
