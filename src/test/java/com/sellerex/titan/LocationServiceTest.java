/*
 * Checks LocationService in a GameAppTencent activity under Robolectric. Starting updates requests
 * fine location with request code 1, and only a grant for that code starts tracking. After that,
 * each new position reaches the engine as locationChanged with the id passed to init. The tests
 * also check that the service reads the system location mode and opens the location settings
 * screen.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.sellerex.titan.tencent.GameAppTencent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Rule public final EngineOutput engine = new EngineOutput();

    private GameApp app;
    private LocationService service;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        service = new LocationService();
        // 7 is the id expected in the engine output below.
        service.init(7);
        // Drops the output produced during setup, so each test sees only its own engine calls.
        engine.clear();
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Feeds the position through Robolectric's LocationManager, then runs the main looper so
        // that listeners posted there fire.
        shadowOf(service.locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionForwardsLocationsUntilStopped() {
        service.startUpdatingLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(FINE, request.requestedPermissions);

        shadowOf(app.getApplication()).grantPermissions(FINE);
        app.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        // The service unregisters itself once it has its answer.
        assertFalse(app.activityEventListeners.contains(service));
        moveTo(52.5, 13.4);
        assertEquals(Arrays.asList("locationChanged(7, 52.5, 13.4)"), engine.lines());

        service.stopUpdatingLocation();
        moveTo(48.1, 11.6);
        // Still one line, because after stopUpdatingLocation the second move is not forwarded.
        assertEquals(1, engine.lines().size());
    }

    @Test
    public void otherRequestCodeOrDeniedPermissionStartsNoTracking() {
        service.startUpdatingLocation();
        // Code 2 is not the service's request, so the service stays registered and keeps waiting.
        app.onRequestPermissionsResult(2, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(app.activityEventListeners.contains(service));
        // A denial also ends the wait but starts no tracking, so the move below prints nothing.
        app.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(app.activityEventListeners.contains(service));
        moveTo(52.5, 13.4);
        assertTrue(engine.lines().isEmpty());
    }

    @Test
    public void locationSettingIsReadAndOpened() {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(service.isEnabled());
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(service.isEnabled());

        assertTrue(service.showSystemSettings());
        // showSystemSettings returns true here and starts the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
