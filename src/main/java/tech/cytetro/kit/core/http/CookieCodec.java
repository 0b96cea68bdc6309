/*
 * encodeCookie writes each HttpCookie attribute into a JSON object, and decodeCookie rebuilds a
 * cookie from that object. A JSON failure on either side comes out as IllegalArgumentException. On
 * decode, name, version, secure, httpOnly and discard must be present; the other strings fall back
 * to null.
 */
package tech.cytetro.kit.core.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a string for PersistentCookieStore's preferences and back. The max age
 * is kept as an expiry time, so a reloaded cookie still expires when it was meant to.
 */
class CookieCodec {

    String encodeCookie(HttpCookie cookie) {
        try {
            final JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("comment", cookie.getComment())
                    .put("commentUrl", cookie.getCommentURL())
                    .put("portList", cookie.getPortlist())
                    .put("version", cookie.getVersion())
                    .put("secure", cookie.getSecure())
                    .put("httpOnly", cookie.isHttpOnly())
                    .put("discard", cookie.getDiscard());
            // A session cookie has max age -1, so no expiry is stored and the decoded cookie stays
            // a session cookie. Example: max age 3600 at time T stores T + 3,600,000 ms.
            if (cookie.getMaxAge() >= 0) {
                json.put("expiry", System.currentTimeMillis() + cookie.getMaxAge() * 1000L);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    HttpCookie decodeCookie(String encodedCookie) {
        try {
            final JSONObject json = new JSONObject(encodedCookie);
            // JSONObject.put leaves out a key whose value is null, and optString with a null
            // fallback restores that null here.
            final HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", null));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            cookie.setComment(json.optString("comment", null));
            cookie.setCommentURL(json.optString("commentUrl", null));
            cookie.setPortlist(json.optString("portList", null));
            cookie.setVersion(json.getInt("version"));
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setHttpOnly(json.getBoolean("httpOnly"));
            cookie.setDiscard(json.getBoolean("discard"));
            if (json.has("expiry")) {
                // Converts the stored expiry back to whole remaining seconds, truncating, and
                // floors it at 0 so an expired cookie decodes with max age 0 rather than a
                // negative value. Example: 90,500 ms left gives 90.
                cookie.setMaxAge(Math.max(0, (json.getLong("expiry") - System.currentTimeMillis()) / 1000L));
            }
            return cookie;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
