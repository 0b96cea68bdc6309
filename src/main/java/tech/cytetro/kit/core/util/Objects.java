/*
 * Null-safe emptiness checks for character sequences and collections, where null counts as empty.
 */
package tech.cytetro.kit.core.util;

import android.support.annotation.Nullable;

import java.util.Collection;

public class Objects {

    public static boolean isNullOrEmpty(@Nullable CharSequence s) {
        return s == null || s.length() <= 0;
    }

    public static boolean isNullOrEmpty(@Nullable Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
