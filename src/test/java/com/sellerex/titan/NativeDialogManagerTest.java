/*
 * Checks NativeDialogManager under Robolectric. ShowDialog returns consecutive ids above 1000 and
 * queues the dialogs so only one shows at a time. Each button press reports dialogDismissed with
 * the id and a button code exactly once before the next dialog shows. Dismissing all closes the
 * current dialog and empties the queue without any report. The share methods are checked through
 * the chooser intents they start.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sellerex.titan.tencent.GameAppTencent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogManagerTest {
    @Rule public final EngineOutput engine = new EngineOutput();

    private GameAppTencent app;

    @Before
    public void setUp() {
        // The manager's state is static, so it is reset before each test; otherwise a dialog left
        // over from an earlier test would still be current.
        NativeDialogManager.currentDialog = null;
        NativeDialogManager.pendingDialogs.clear();
        app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
    }

    private List<String> lines() {
        // Runs posted UI work first, then returns and clears what the engine received, so each
        // call sees only the output since the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = engine.lines();
        engine.clear();
        return lines;
    }

    private AlertDialog showing(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently shown dialog is taken as the current one, and its title must match.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
    }

    @Test
    public void queuedDialogsShowInTurnAndReportEachButtonOnce() {
        int first = NativeDialogManager.ShowDialog("A", "m", "OK", "Yes", "No");
        int second = NativeDialogManager.ShowDialog("B", "m", "OK", "", "No");
        int third = NativeDialogManager.ShowDialog("C", "m", "OK", "Yes", "");
        // Ids start above 1000 and grow by one per request.
        assertTrue(first > 1000);
        assertEquals(first + 1, second);
        assertEquals(first + 2, third);

        AlertDialog a = showing("A");
        // A is showing while B and C wait in the queue.
        assertEquals(2, NativeDialogManager.pendingDialogs.size());
        click(a, DialogInterface.BUTTON_POSITIVE);
        // The positive button reports 1, and B is not shown until after this report.
        assertEquals(Arrays.asList("dialogDismissed(" + first + ", 1)"), lines());

        AlertDialog b = showing("B");
        // An empty positive label hides that button.
        assertEquals(View.GONE, b.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(b, DialogInterface.BUTTON_NEGATIVE);
        // The negative button reports 2.
        assertEquals(Arrays.asList("dialogDismissed(" + second + ", 2)"), lines());

        AlertDialog c = showing("C");
        assertEquals(View.GONE, c.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(c, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button reports 0, and after the last dialog nothing is visible.
        assertEquals(Arrays.asList("dialogDismissed(" + third + ", 0)"), lines());
        assertFalse(c.isShowing());
        assertFalse(NativeDialogManager.isDialogVisible());
    }

    @Test
    public void requestsFromTheGameThreadQueueBeforeTheFirstShows() throws Exception {
        // Requests made from a background thread still end up as dialogs shown on the main thread,
        // one at a time.
        Thread game = new Thread(() -> {
            NativeDialogManager.ShowDialog("A", "m", "OK", "", "");
            NativeDialogManager.ShowDialog("B", "m", "OK", "", "");
        });
        game.start();
        game.join();
        showing("A");
        // B stays queued while A shows.
        assertEquals(1, NativeDialogManager.pendingDialogs.size());
    }

    @Test
    public void dismissAllReportsNothingAndDropsTheQueue() {
        NativeDialogManager.ShowDialog("A", "m", "OK", "", "");
        NativeDialogManager.ShowDialog("B", "m", "OK", "", "");
        AlertDialog a = showing("A");

        NativeDialogManager.nativeDialogDismissAll();
        // No dialogDismissed is sent, either for the closed dialog or for the dropped one.
        assertEquals(Collections.emptyList(), lines());
        assertFalse(a.isShowing());
        assertFalse(NativeDialogManager.isDialogVisible());
        assertTrue(NativeDialogManager.pendingDialogs.isEmpty());

        // After dismissAll a new request shows and reports as usual.
        int id = NativeDialogManager.ShowDialog("C", "m", "OK", "", "");
        click(showing("C"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("dialogDismissed(" + id + ", 0)"), lines());
    }

    @Test
    public void shareChoosersCarryTheText() {
        // Shares plain text through a chooser titled with the second argument.
        NativeDialogManager.ShowPostDialog("http://x/1", "Share");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://x/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Here the first argument becomes the subject, the second the chooser title and the third
        // the text.
        NativeDialogManager.ShowPostURLDialog("Name", "Send", "http://x/2");
        chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("Send", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Name", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://x/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
