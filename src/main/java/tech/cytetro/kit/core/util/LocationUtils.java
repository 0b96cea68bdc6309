/*
 * Gathers last-known fixes from every enabled location provider and returns the most recent one
 * after ordering by timestamp. It returns null when fine-location permission is missing, no
 * provider list is available or no provider has a fix.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LocationUtils {

    /**
     * Orders locations by getTime ascending, earlier fixes first, with equal times comparing as 0.
     */
    private static final Comparator<Location> timeComparator = new Comparator<Location>() {
        public int compareTime(final Location a, final Location b) {
            return a.getTime() < b.getTime() ? -1 : (a.getTime() == b.getTime() ? 0 : 1);
        }

        @Override
        public int compare(final Location a, final Location b) {
            return compareTime(a, b);
        }
    };

    @Nullable
    public static Location getLastKnownLocation(@NonNull final Context context) {

        // Without ACCESS_FINE_LOCATION the method logs a warning and returns null instead of
        // querying LocationManager.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("LocationUtils", "access to LOCATION_SERVICE is not granted.");
            return null;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to enabled providers; providers that return no fix are
        // skipped below.
        final List<String> providers = locationManager.getProviders(true);

        if (providers == null) return null;

        final List<Location> locations = new ArrayList<>();

        for (String provider : providers) {
            final Location l = locationManager.getLastKnownLocation(provider);

            if (null != l) {
                locations.add(l);
            }
        }

        if (locations.isEmpty()) return null;

        Collections.sort(locations, timeComparator);
        return locations.get(locations.size() - 1);
    }

}
