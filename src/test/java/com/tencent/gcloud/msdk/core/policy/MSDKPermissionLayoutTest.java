/*
 * Checks both permission layouts inside a Robolectric activity. HTML content must show as styled,
 * non-clickable text, and each button must forward its click to the listener set on the layout.
 * Visibility and enable setters must reach only their own views. After onDestroy, every setter and
 * click is ignored, so the views keep their first state.
 */
package com.tencent.gcloud.msdk.core.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.sellerex.titan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKPermissionLayoutTest {
    /**
     * Listener calls in the order they happened; within a test both layouts write here.
     */
    private final List<String> clicks = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Listener for the second layout that records which of its three buttons was pressed.
     */
    private MSDKPermissionLayoutSecond.OnClickListener recorder() {
        return new MSDKPermissionLayoutSecond.OnClickListener() {
            public void onQuitBtnClick() { clicks.add("quit"); }
            public void onSettingBtnClick() { clicks.add("setting"); }
            public void onConfirmBtnClick() { clicks.add("confirm"); }
        };
    }

    private static void assertHtmlShown(TextView content) {
        // The b tag is removed from the text but kept as exactly one StyleSpan, and the content
        // view is left not clickable.
        assertEquals("We need storage", content.getText().toString());
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), StyleSpan.class).length);
        assertFalse(content.isClickable());
    }

    @Test
    public void permissionLayoutShowsContentAndForwardsConfirm() {
        MSDKPermissionLayout layout = new MSDKPermissionLayout(activity);
        activity.setContentView(layout);
        TextView content = layout.findViewById(R.id.msdk_permission_content_tv);
        View confirm = layout.findViewById(R.id.msdk_permission_confirm_btn);

        layout.setPermissionContentWithHtml("We need <b>storage</b>");
        assertHtmlShown(content);

        // The first layout's listener has a single method, so a lambda fits.
        layout.setOnClickListener(() -> clicks.add("confirm"));
        confirm.performClick();
        assertEquals(Arrays.asList("confirm"), clicks);

        // The setter takes a View visibility constant and applies it to the confirm button only;
        // setLayoutVisibility applies it to the whole layout.
        layout.setConfirmBtnVisible(View.GONE);
        assertEquals(View.GONE, confirm.getVisibility());
        layout.setLayoutVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, layout.getVisibility());
    }

    @Test
    public void permissionLayoutSecondShowsContentAndForwardsEachButton() {
        MSDKPermissionLayoutSecond layout = new MSDKPermissionLayoutSecond(activity);
        activity.setContentView(layout);
        TextView content = layout.findViewById(R.id.msdk_permission_second_content_tv);
        View quit = layout.findViewById(R.id.msdk_permission_second_quit_btn);
        View setting = layout.findViewById(R.id.msdk_permission_second_setting_btn);
        View confirm = layout.findViewById(R.id.msdk_permission_second_confirm_btn);

        layout.setPermissionContentWithHtml("We need <b>storage</b>");
        assertHtmlShown(content);

        // Each of the three buttons calls its own listener method, in the order clicked.
        layout.setOnClickListener(recorder());
        quit.performClick();
        setting.performClick();
        confirm.performClick();
        assertEquals(Arrays.asList("quit", "setting", "confirm"), clicks);

        layout.setQuitBtnVisible(View.GONE);
        layout.setSettingBtnVisible(View.INVISIBLE);
        layout.setConfirmBtnVisible(View.GONE);
        // Each setter changed only its own button, so the three visibilities differ as set.
        assertEquals(Arrays.asList(View.GONE, View.INVISIBLE, View.GONE),
                Arrays.asList(quit.getVisibility(), setting.getVisibility(), confirm.getVisibility()));
        // enableConfirmButton switches the enabled state both ways.
        layout.enableConfirmButton(false);
        assertFalse(confirm.isEnabled());
        layout.enableConfirmButton(true);
        assertTrue(confirm.isEnabled());
        layout.setLayoutVisibility(View.GONE);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void destroyedLayoutsIgnoreClicksAndSetters() {
        MSDKPermissionLayout first = new MSDKPermissionLayout(activity);
        MSDKPermissionLayoutSecond second = new MSDKPermissionLayoutSecond(activity);
        first.setOnClickListener(() -> clicks.add("first"));
        second.setOnClickListener(recorder());
        // Listeners are set before destroy, so the empty click list later proves destroy cut them
        // off.
        first.onDestroy();
        second.onDestroy();

        first.setPermissionContentWithHtml("<b>gone</b>");
        first.setConfirmBtnVisible(View.GONE);
        first.setLayoutVisibility(View.GONE);
        second.setPermissionContentWithHtml("<b>gone</b>");
        second.setQuitBtnVisible(View.GONE);
        second.setSettingBtnVisible(View.GONE);
        second.setConfirmBtnVisible(View.GONE);
        second.enableConfirmButton(false);
        second.setLayoutVisibility(View.GONE);
        // The first id belongs to the first layout and the rest to the second; the loop picks the
        // layout by comparing each id with buttons[0].
        int[] buttons = {R.id.msdk_permission_confirm_btn, R.id.msdk_permission_second_quit_btn,
                R.id.msdk_permission_second_setting_btn, R.id.msdk_permission_second_confirm_btn};
        for (int id : buttons) {
            View button = (id == buttons[0] ? first : second).findViewById(id);
            button.performClick();
            // Every button stays visible and enabled, despite the GONE and false values passed
            // after destroy.
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.isEnabled());
        }
        assertTrue(clicks.isEmpty());
        // The content stays empty because setPermissionContentWithHtml was ignored after destroy.
        assertEquals("", first.<TextView>findViewById(R.id.msdk_permission_content_tv).getText().toString());
        assertEquals("", second.<TextView>findViewById(R.id.msdk_permission_second_content_tv).getText().toString());
        // Both layouts keep their default visibility, since setLayoutVisibility was ignored too.
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }
}
