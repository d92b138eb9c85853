package com.sellerex.titan.tencent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellerex.titan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: surefire's default includes skip this name. Runs the launcher
 * activity under Robolectric through create, start and resume; the engine stand-in prints the
 * lines that reach the engine.
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        GameAppTencent activity = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AppLauncher: started " + activity.getClass().getName()
                + ", stage view " + activity.findViewById(R.id.stage)
                + ", managers " + activity.tdmManager + ", " + activity.tgpaManager + ", " + activity.purchaseManager);
    }
}
