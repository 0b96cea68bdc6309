/*
 * Reads and writes booleans in the app's default shared preferences; a key that was never set
 * reads as false.
 */
package tech.cytetro.kit.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class PreferenceStore {
	public static void setBoolean(@NonNull Context context, @NonNull String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk in the background, so an
		// immediate getBoolean already sees the new value.
		getEditor(context).putBoolean(key, value).apply();
	}

	public static boolean getBoolean(@NonNull Context context, @NonNull String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	@NonNull
	private static SharedPreferences.Editor getEditor(@NonNull Context context) {
		return getPrefs(context).edit();
	}

	@NonNull
	private static SharedPreferences getPrefs(@NonNull Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
