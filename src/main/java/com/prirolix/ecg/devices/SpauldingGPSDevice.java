package com.prirolix.ecg.devices;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.prirolix.ecg.jniwrappers.SpauldingSingleton;

/**
 * Passes the device's location to the native core, which keeps it with the acquisition.
 */
public class SpauldingGPSDevice implements LocationListener {
    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult tells
     * this answer apart by it.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1;

    private final Activity activity;
    private LocationManager locationManager;

    public SpauldingGPSDevice(Activity activity) {
        this.activity = activity;
        connect();
    }

    /**
     * Starts the location updates when the location permission is granted; else asks for it, once (the answer goes
     * to the activity's onRequestPermissionsResult, which calls connect() again when it is granted).
     */
    public void connect() {
        // Without the permission no updates are requested and locationManager stays null, so
        // stop() has nothing to remove.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Once the user has answered, the request is not shown again, even if it was refused.
            if (!activity.getSharedPreferences("com.prirolix.ecg", Activity.MODE_PRIVATE).getBoolean("hasUserRespondedToLocationPermissionRequest", false)) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Listens to every enabled provider, with no minimum time or distance, so every fix
        // reaches the core.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            // The last known fix is passed on at once so the core has coordinates before the first
            // new fix.
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null) {
                onLocationChanged(lastKnown);
            }
        }
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Whichever provider reported last wins; its name goes along with the coordinates.
        SpauldingSingleton.SetGPSCoords(location.getLatitude(), location.getLongitude(), location.getProvider());
    }

    // Abstract before API 30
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
