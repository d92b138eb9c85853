/*
 * Checks that TGPAManager passes calls to PerformanceAdjuster only after Init. Before Init,
 * GetDataFromTGPA answers an empty string and nothing is logged. Calls are read back from the log
 * lines under the PerformanceAdjuster tag.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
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
public class TGPAManagerTest {
    private static List<String> adjusterCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PerformanceAdjuster")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void answersOnlyAfterInit() {
        Robolectric.buildActivity(GameAppTencent.class).setup();
        TGPAManager.EnableLog(true);
        TGPAManager.EnableDebugMode();
        assertEquals("", TGPAManager.GetDataFromTGPA("model", "unknown"));
        assertEquals(Arrays.asList(), adjusterCalls());

        TGPAManager.Init();
        // Init's work runs on the main looper, so it reaches PerformanceAdjuster only after this
        // idle; the logged game name is COC.
        shadowOf(Looper.getMainLooper()).idle();
        TGPAManager.EnableLog(true);
        TGPAManager.EnableDebugMode();
        // The model key answers with Build.MODEL, not the default "unknown", because the value was
        // read when Init ran.
        assertEquals(Build.MODEL, TGPAManager.GetDataFromTGPA("model", "unknown"));
        assertEquals(Arrays.asList("init(COC)", "setLogAble(true)", "enableDebugMode()",
                "getDataFromTGPA(model, unknown)"), adjusterCalls());
    }
}
