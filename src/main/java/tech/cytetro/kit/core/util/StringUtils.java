/*
 * Null-or-empty string checks and URL scheme defaulting.
 */
package tech.cytetro.kit.core.util;

import android.support.annotation.Nullable;

public final class StringUtils {

    public static boolean isNullOrEmpty(final String data) {
        return data == null || data.isEmpty();
    }

    @Nullable
    public static String withScheme(@Nullable final String url, boolean isHttps) {
        if (url == null) return null;
        if (!url.startsWith("http")) {
            return isHttps ? "https://" + url : "http://" + url;
        }
        return url;
    }

}
