package com.zenvolor.eyoklama.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Reads the location from the GPS provider, or from the network provider when GPS has none. The
 * fix is the provider's last known one at construction, replaced by each update that arrives later.
 * Updates are requested only when a location permission is granted. Without any fix, the latitude
 * and longitude are 0 and the accuracy is Float.MAX_VALUE, which is never close enough.
 */
public class GPSTracker implements LocationListener {

    private static final long MIN_TIME = 60000;
    private static final long MIN_DISTANCE = 10;

    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        this(context, MIN_TIME, MIN_DISTANCE);
    }

    /**
     * minTime is in milliseconds and minDistance in metres, as LocationManager takes them.
     */
    public GPSTracker(Context context, long minTime, long minDistance) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permitted)
            return;

        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                if (location == null)
                    location = locationManager.getLastKnownLocation(provider);
            }
        }
    }

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * In metres.
     */
    public float getAccuracy() {
        return location != null ? location.getAccuracy() : Float.MAX_VALUE;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    /**
     * This and the two provider callbacks are declared here because Android before 11 has no
     * default for them.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
