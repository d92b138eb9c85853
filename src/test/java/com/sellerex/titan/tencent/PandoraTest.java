/*
 * Checks that Pandora passes SDK view, message and user-data events to the engine only after
 * setActivity has been called. Each test uses a GameAppTencent whose default display is forced to
 * 1080x2400, so the window JSON in the expected lines stays fixed. Pandora's static state is reset
 * before each test. useApp drives one open, message, refresh and close cycle, then idles the main
 * looper so queued callbacks have run before engine lines are read.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;

import com.sellerex.titan.EngineOutput;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PandoraTest {
    /**
     * Expected window argument of the view delegates; its width and height match the display size
     * set in startApp.
     */
    private static final String WINDOW = "{\"x\":0,\"y\":0,\"width\":1080,\"height\":2400,\"visible\":true}";

    @Rule public final EngineOutput engine = new EngineOutput();

    private GameAppTencent app;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        // Pandora's fields are static and outlive a test, so they are reset here; doing it after
        // the activity is built also clears anything set while the activity was set up.
        Pandora.deinitialize();
        Pandora.mainActivity = null;
        Pandora.isInited = false;
        Display display = app.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2400);
        // Drops lines from activity startup so each assertion sees only what the test itself
        // caused.
        engine.clear();
    }

    private static void useApp(String appId) {
        Pandora.open("user");
        Pandora.openApp(appId, "local");
        Pandora.sendMessageToApp(appId, "hi");
        Pandora.refreshUserData("user2");
        Pandora.closeApp(appId);
        // Runs anything posted to the main looper, so the delegate calls are already in
        // engine.lines() when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nothingHappensBeforeSetActivity() {
        Pandora.initPandora();
        useApp("app1");
        assertFalse(Pandora.isInited());
        // Without an activity, none of the calls in useApp produce an engine line, and initPandora
        // leaves isInited false.
        assertEquals(Arrays.asList(), engine.lines());
    }

    @Test
    public void sdkDelegatesReachEngine() {
        Pandora.setActivity(app);
        Pandora.initPandora();
        // A second initPandora must not duplicate delegates: the expected list below has exactly
        // one line per event.
        Pandora.initPandora();
        useApp("app1");
        // openApp gives a created line, sendMessageToApp gives JSON with appId and content,
        // refreshUserData gives an empty call, and closeApp gives the about-to-destroy line;
        // open("user") adds no line of its own.
        assertEquals(Arrays.asList("nOnViewCreatedDelegate(app1, " + WINDOW + ")",
                "nOnSDKMessageDelegate({\"appId\":\"app1\",\"content\":\"hi\"})",
                "nOnRefreshUserDataDelegate()",
                "nOnViewAboutToDestroyDelegate(app1, " + WINDOW + ")"), engine.lines());

        engine.clear();
        Pandora.openApp("app2", "local");
        Pandora.hideApp("app2");
        // hideApp and close together yield only one about-to-destroy line, as the next assertion
        // requires.
        Pandora.close();
        assertEquals(Arrays.asList("nOnViewCreatedDelegate(app2, " + WINDOW + ")",
                "nOnViewAboutToDestroyDelegate(app2, " + WINDOW + ")"), engine.lines());

        Pandora.deinitialize();
        assertNull(Pandora.getActivity());
        // After deinitialize the activity is null, so this initPandora leaves Pandora
        // uninitialised.
        Pandora.initPandora();
        assertFalse(Pandora.isInited());
    }
}
