/*
 * Tests GameAppTencent's launch, its forwarding of lifecycle steps to TDM, its key-value storage
 * and its logout handling under Robolectric. Engine lines come from the EngineOutput rule and the
 * recorded TDM calls from TDMManagerTest.tdmCalls().
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.sellerex.titan.EngineOutput;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.PurchaseManager;
import com.sellerex.titan.R;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameAppTencentTest {
    @Rule public final EngineOutput engine = new EngineOutput();

    @Test
    public void launchCreatesManagersAndLifecycleReachesTdmOnceInitialised() {
        ActivityController<GameAppTencent> controller = Robolectric.buildActivity(GameAppTencent.class).setup();
        GameAppTencent app = controller.get();
        assertNotNull(app.stageView);
        assertSame(app.stageView, app.findViewById(R.id.stage));
        // Launching is expected to publish this activity and its managers through the static
        // instance fields.
        assertSame(app, GameApp.getInstance());
        assertSame(app, Pandora.mainActivity);
        assertSame(app.tdmManager, TDMManager.instance);
        assertSame(app.tgpaManager, TGPAManager.instance);
        assertSame(app.purchaseManager, PurchaseManager.instance);
        assertNotNull(app.tgpaManager);
        assertNotNull(app.purchaseManager);

        // TDM is initialised before any lifecycle step is driven. The expected list starts at
        // onPause, so nothing from launch or initialisation may count.
        TDMManager.initTDM();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        controller.pause().stop().restart().resume().pause().stop().destroy();
        // restart() is expected to reach TDM as onRestart followed by onStart.
        assertEquals(Arrays.asList("onPause()", "onStop()", "onRestart()", "onStart()", "onResume()",
                "onPause()", "onStop()", "onDestroy()"), TDMManagerTest.tdmCalls());
    }

    @Test
    public void keyValuesPersist() {
        GameAppTencent app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        // A key that was never stored reads as an empty string, not null.
        assertEquals("", app.getKeyValue("never stored"));
        app.storeKeyValue("receipt", "gems_100");
        // A second activity reads what the first stored, so the stored value outlives the activity
        // instance.
        GameAppTencent again = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        assertEquals("gems_100", again.getKeyValue("receipt"));
    }

    @Test
    public void logoutReachesEngineAndSignsOutAndWaitingGoesOnResume() {
        ActivityController<GameAppTencent> controller = Robolectric.buildActivity(GameAppTencent.class).setup();
        GameAppTencent app = controller.get();
        ViewGroup content = app.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // Logs in first so the logout below has a session to end.
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);

        app.startWaiting();
        app.startWaiting();
        // A second startWaiting adds no second view.
        assertEquals(children + 1, content.getChildCount());
        assertSame(content, app.waitingView.getParent());

        app.letUserLogout(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.lines().contains("userLoggedOut(2)"));
        assertEquals("", WGPlatform.record.open_id);
        // Logout is expected to clear the recorded open_id and leave flag 1001.
        assertEquals(1001, WGPlatform.record.flag);

        controller.pause().resume();
        // A pause and resume removes the waiting view and clears the field; startWaiting then
        // attaches a view again.
        assertNull(app.waitingView);
        assertEquals(children, content.getChildCount());
        app.startWaiting();
        assertNotNull(app.waitingView.getParent());
    }
}
