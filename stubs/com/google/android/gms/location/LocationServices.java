// Stand-in for Google Play services location (LocationServices): the Play services app is a device service
// this host lacks. The client it hands out answers from Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    /**
     * Only the Activity overload; Play services also takes a Context.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
