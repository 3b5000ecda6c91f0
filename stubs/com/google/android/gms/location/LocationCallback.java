// Stand-in for Google Play services' LocationCallback: receives the locations of a FusedLocationProviderClient.
package com.google.android.gms.location;

/**
 * Lacks Play services' onLocationAvailability.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
