// Stand-in for Google Play services' fused location API (LocationServices.FusedLocationApi): it hands on
// the framework LocationManager's last known location and its network-provider updates (balanced power).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix among the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(client.getContext());
    }

    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // updates reach the listener only while its client stays connected, as with Play services;
        // the first update after a disconnect ends them
        android.location.LocationListener frameworkListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    locationManager(client).removeUpdates(this);
                }
            }
        };
        locationManager(client).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval,
                request.smallestDisplacement, frameworkListener, Looper.getMainLooper());
    }
}
