/*
 * Passes the device's GPS fixes to native code. startUpdatingLocation checks the fine location
 * permission on the UI thread. If it is held, tracking starts at once; if not, the object
 * registers as an activity event listener and requests the permission with request code 1, and
 * onRequestPermissionsResult starts tracking only when it is granted. Each fix is stored in
 * smLocation and sent through locationChanged with the pointer given to init. stopUpdatingLocation
 * undoes both the update request and the listener registration.
 */
package com.sellerex.titan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class LocationService implements LocationListener, GameApp.ActivityEventListener {

    /**
     * Last fix received by any instance; it is static and nothing clears it, so it keeps its value
     * after updates stop.
     */
    public static Location smLocation;
    /**
     * Handle passed back unchanged with every fix; it stays 0 until init is called, so init should
     * come before tracking starts.
     */
    public long mCsideInstancePointer;
    public final GameApp mActivity; // keep gameapp as final, since gameapp is single ton
    public final String[] requiredPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    public final LocationManager locationManager; // keep locationmanager as final

    public LocationService() {
        mActivity = GameApp.getInstance();
        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void init(long instance) {
        mCsideInstancePointer = instance;
    }

    public void startUpdatingLocation() {
        final LocationService self = this;
        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Registers before the request so the result callback can reach this object;
                    // the callback removes the registration again.
                    mActivity.addActivityEventListener(self);
                    // The request code 1 must match the check in onRequestPermissionsResult, or
                    // the result is ignored.
                    ActivityCompat.requestPermissions(mActivity, requiredPermissions, 1);
                } else {
                    startLocationTracking();
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    public void stopUpdatingLocation() {
        final LocationService self = this;
        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If removeUpdates throws SecurityException, the listener removal below is skipped
                // and the exception is dropped.
                try {
                    locationManager.removeUpdates(self);
                    mActivity.removeActivityEventListener(self);
                } catch (SecurityException e) {
                }
            }
        });
    }

    public boolean isEnabled() {
        // Starting from OFF makes a missing setting count as disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {

        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Returns true once the settings screen has been started. On the UI thread, runOnUiThread runs
     * the task at once, so get returns right away; from another thread the caller blocks until it
     * has run. An exception from startActivity surfaces in get and yields false.
     */
    public boolean showSystemSettings() {
        try {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                public Boolean call() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mActivity.startActivity(intent);
                    return true;
                }
            });

            mActivity.runOnUiThread(task);
            Boolean result = false;
            try
            {
                result = task.get();
            }
            catch (Exception e)
            {
            }
            return result;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A new location update is received; pass it on to the native side.
        smLocation = location;
        // smLocation is set at once on the calling thread, while the native call is posted through
        // runOnView.
        mActivity.runOnView(new Runnable() {
            @Override
            public void run() {
                locationChanged(mCsideInstancePointer, location.getLatitude(), location.getLongitude());
            }
        });
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        showMessage("onStatusChanged provider = " + provider + "status = " + status);
    }

    public void onProviderEnabled(String provider) {
        // A new provider was enabled.
        showMessage("onProviderEnabled = " + provider);
    }

    public void onProviderDisabled(String provider) {
        // A provider was disabled.
        showMessage("onProviderDisabled = " + provider);
    }

    public static native void locationChanged(long _csideInstancePointer, double latitude, double longitude);

    public final void showMessage(String message) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        showMessage("Permission results are in from settings " + requestCode);
        if (requestCode == 1) {
            // since the permission result is for me, I should unregister it
            mActivity.removeActivityEventListener(this);
            // With one required permission, tracking starts at most once per result. Example:
            // permissions {ACCESS_FINE_LOCATION} with grantResults {PERMISSION_GRANTED} starts
            // tracking; a denial does nothing more.
            for (String s : requiredPermissions) {
                for (int i = 0; i < permissions.length; ++i) {
                    if (permissions[i].equals(s)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            startLocationTracking();
                            break;
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void startLocationTracking() {
        // A minimum time of 0 ms and distance of 0 m requests every update the GPS provider
        // produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }
}
