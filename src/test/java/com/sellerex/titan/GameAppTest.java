/*
 * Checks that GameApp passes activity results and permission results to every listener registered
 * at the time, in registration order. It also checks that a listener removing itself inside its
 * callback still gets that call but no later one. Both listener factories record each call as one
 * string in calls.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellerex.titan.tencent.GameAppTencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    private final List<String> calls = new ArrayList<String>();

    private GameApp.OnActivityResultListener resultListener(final String name, final GameApp app, final boolean once) {
        return new GameApp.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Records the name, request code, result code and the intent's action. RESULT_OK
                // is -1 and RESULT_CANCELED is 0, which gives "a 41019 -1 picked".
                calls.add(name + " " + requestCode + " " + resultCode + " " + data.getAction());
                if (once) {
                    // Removing itself from inside the callback works because GameApp iterates over
                    // a copy.
                    app.removeActivityResultListener(this);
                }
            }
        };
    }

    private GameApp.ActivityEventListener eventListener(final String name, final GameApp app, final boolean once) {
        return new GameApp.ActivityEventListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                calls.add(name + " " + requestCode + " " + permissions[0] + " " + grantResults[0]);
                if (once) {
                    app.removeActivityEventListener(this);
                }
            }
        };
    }

    @Test
    public void activityResultsReachEachListenerRegisteredThen() {
        GameApp app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        app.addActivityResultListener(resultListener("a", app, false));
        app.addActivityResultListener(resultListener("once", app, true));
        app.addActivityResultListener(resultListener("c", app, false));
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        app.startActivityForResult(picker, 41019);
        // receiveResult calls onActivityResult with the request code of the matching
        // startActivityForResult.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent("picked"));
        app.startActivityForResult(picker, 7);
        shadowOf(app).receiveResult(picker, Activity.RESULT_CANCELED, new Intent("none"));
        // The self-removing listener appears only for the first result, and c still follows it, so
        // the removal during the loop skips no listener.
        assertEquals(Arrays.asList("a 41019 -1 picked", "once 41019 -1 picked", "c 41019 -1 picked",
                "a 7 0 none", "c 7 0 none"), calls);
    }

    @Test
    public void permissionResultsReachEachListenerRegisteredThen() {
        GameApp app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        app.addActivityEventListener(eventListener("once", app, true));
        app.addActivityEventListener(eventListener("b", app, false));
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // Called directly, without any real permission request.
        app.onRequestPermissionsResult(1, location, new int[] {0});
        app.onRequestPermissionsResult(5, location, new int[] {-1});
        assertEquals(Arrays.asList("once 1 " + location[0] + " 0", "b 1 " + location[0] + " 0",
                "b 5 " + location[0] + " -1"), calls);
    }
}
