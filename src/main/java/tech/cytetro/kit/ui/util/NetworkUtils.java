/*
 * Reports whether any network is connected. It checks Wi-Fi, then mobile, then the active network,
 * and returns true at the first connected one.
 */
package tech.cytetro.kit.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Network related utilities.
 */
public final class NetworkUtils {
	public static boolean isNetworkAvailable(@NonNull final Context context) {
		// The system service is fetched from the application context rather than the caller's
		// context.
		ConnectivityManager connectivityManager =
				((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));

		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			return true;
		}

		NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
			return true;
		}

		// Covers connected network types that are neither Wi-Fi nor mobile.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		}

		return false;
	}
}
