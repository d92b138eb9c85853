/*
 * Checks that TDMManager forwards calls to TDataMaster only once initTDM has run with an activity
 * present. Calls are read back from the log lines under the TDataMaster tag. Before that, the UID
 * and version getters answer empty strings and nothing is logged.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TDMManagerTest {
    /**
     * Returns the logged messages in call order; each TDataMaster call writes one line.
     */
    static List<String> tdmCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDataMaster")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static void forward() {
        TDMManager.setLogLevel(3);
        TDMManager.enableReport(true);
        TDMManager.enableDeviceInfo(false);
        TDMManager.instance.onStart();
    }

    @Test
    public void forwardsOnlyAfterInitTDM() {
        TDMManager.mainActivity = null;
        // With no activity, initTDM does nothing, and building an activity afterwards does not
        // start TDataMaster by itself.
        TDMManager.initTDM();
        Robolectric.buildActivity(GameAppTencent.class).setup();
        forward();
        assertEquals("", TDMManager.getTDMUID());
        assertEquals("", TDMManager.getTDMSDKVersion());
        assertEquals(Arrays.asList(), tdmCalls());

        TDMManager.initTDM();
        // Two initTDM calls but only one initialize() in the expected list, so a repeat init is
        // ignored; the looper idle lets the queued init run.
        TDMManager.initTDM();
        shadowOf(Looper.getMainLooper()).idle();
        forward();
        assertEquals(Arrays.asList("initialize()", "setLogLevel(3)", "enableReport(true)",
                "enableDeviceInfo(false)", "onStart()"), tdmCalls());
        assertFalse(TDMManager.getTDMUID().isEmpty());
        assertFalse(TDMManager.getTDMSDKVersion().isEmpty());
    }
}
