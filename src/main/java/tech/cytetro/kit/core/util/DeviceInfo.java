/*
 * Reads per-device values from the Context given at construction: the app's version code via
 * PackageUtils and the Settings.Secure Android ID.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }


    public int getVersionCode() {
        return PackageUtils.getVersionCode(context);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
