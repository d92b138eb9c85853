/*
 * Checks under Robolectric that a PxOverlayedEditText set as an activity's content opens the soft
 * keyboard when the window gains focus and closes it when focus is lost. The keyboard starts
 * hidden.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class PxOverlayedEditTextTest {
    @Test
    public void keyboardFollowsWindowFocus() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        activity.setContentView(new PxOverlayedEditText(activity, Robolectric.buildAttributeSet().build()));
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        assertFalse(imm.isSoftInputVisible());

        controller.windowFocusChanged(true);
        // The keyboard change is posted, so the main looper must run its queue before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(imm.isSoftInputVisible());
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(imm.isSoftInputVisible());
    }
}
