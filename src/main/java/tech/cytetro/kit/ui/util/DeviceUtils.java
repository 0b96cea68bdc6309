/*
 * Static device queries. It detects an emulator from build strings, reads screen state through the
 * API that suits the running version, and picks a lowercase country code from the SIM, then the
 * network, then the default locale. It also looks up two hidden InputMethodManager methods once,
 * by reflection, at class load; either may stay null.
 */
package tech.cytetro.kit.ui.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {

	@Nullable
	private static Method closeCurrentInputMethod;
	@Nullable
	private static Method showSoftInputMethod;

	static {
		try {
			// If this lookup throws, the second one is never attempted, so both stay null.
			closeCurrentInputMethod = InputMethodManager.class.getDeclaredMethod("closeCurrentInput");
			showSoftInputMethod = InputMethodManager.class.getDeclaredMethod("showSoftInputUnchecked", int.class,
					ResultReceiver.class);
		} catch (NoSuchMethodException e) {
			// A hidden method that is absent or blocked from reflection stays null.
		}
	}

	public static boolean isEmulator() {
		// Emulators are detected by one of these three product names, or by running on virtualbox.
		return Build.PRODUCT.equals("Genymotion") ||
				Build.PRODUCT.equals("sdk") ||
				Build.PRODUCT.equals("sdk_x86") ||
				Build.DISPLAY.contains("vbox86p");
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(@NonNull Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20; older versions fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return powerManager.isInteractive();
		} else {
			return powerManager.isScreenOn();
		}
	}

	@NonNull
	public static String getCountryCode(@NonNull Context context) {
		TelephonyManager telephonyManager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			String countryIso = telephonyManager.getSimCountryIso();
			// A null or empty ISO code falls through to the next source.
			if (!TextUtils.isEmpty(countryIso)) {
				return countryIso.toLowerCase();
			}
			countryIso = telephonyManager.getNetworkCountryIso();
			if (!TextUtils.isEmpty(countryIso)) {
				return countryIso.toLowerCase();
			}
		}
		// Example: a default locale of en_US gives "us". A locale with no country gives an empty
		// string.
		return Locale.getDefault().getCountry().toLowerCase();
	}
}
