/*
 * Thin wrappers over Context that give the app's own package name and its versionCode.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's own package name and version code.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the version code is reported as 0
            // instead of throwing.
            return 0;
        }
    }
}
