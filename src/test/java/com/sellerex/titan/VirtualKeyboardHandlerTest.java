/*
 * Tests VirtualKeyboardHandler and its KeyboardDialog under Robolectric. show() opens the dialog
 * with showKeyboard and drains the lines that produces. Tests then type into dialog.editText or
 * dispatch keys, and read the engine lines with lines(), which idles the main looper first. setUp
 * resets the static dialog, visibility flag, keyboard size and filters, because these static
 * values would otherwise carry over between tests.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.sellerex.titan.tencent.GameAppTencent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardHandlerTest {
    @Rule public final EngineOutput engine = new EngineOutput();

    @Before
    public void setUp() {
        VirtualKeyboardHandler.sm_keyboardDialog = null;
        VirtualKeyboardHandler.visible = false;
        KeyboardDialog.sm_keyboardSize[0] = 0;
        KeyboardDialog.sm_keyboardSize[1] = 0;
        // The setting that, at the end of the filter test, leaves no filters and accepts non-ASCII
        // text.
        VirtualKeyboardHandler.setMaxTextLength(-1, 1);
        Robolectric.buildActivity(GameAppTencent.class).setup();
    }

    private KeyboardDialog show() {
        VirtualKeyboardHandler.showKeyboard(true, null);
        lines();
        return VirtualKeyboardHandler.sm_keyboardDialog;
    }

    /** Idles the main looper and returns (then forgets) what reached the engine. */
    private List<String> lines() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = engine.lines();
        engine.clear();
        return lines;
    }

    /** One press: key down, then key up. */
    private static void key(KeyboardDialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void typingKeysAndBackReachTheEngine() {
        KeyboardDialog dialog = show();
        assertTrue(dialog.isShowing());
        assertTrue(VirtualKeyboardHandler.visible);
        assertTrue(dialog.editText.hasFocus());

        dialog.editText.append("abc");
        dialog.editText.setSelection(1, 2);
        // Appending reports the new text and moves the cursor to the end (3, 3) before the
        // explicit selection 1–2 is reported.
        assertEquals(Arrays.asList("inputTextChanged(abc)", "inputSelectionChanged(3, 3)",
                "inputSelectionChanged(1, 2)"), lines());
        key(dialog, KeyEvent.KEYCODE_ENTER);
        key(dialog, KeyEvent.KEYCODE_ESCAPE);
        // The IME "done" action is reported the same way as the Enter key.
        dialog.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("inputOkPressed()", "inputEscPressed()", "inputOkPressed()"), lines());
        // Back comes as a separate down and up; together they give a single dismissal, close the
        // dialog and clear visible.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("inputKeyboardDismissed()"), lines());
        assertFalse(dialog.isShowing());
        assertFalse(VirtualKeyboardHandler.visible);
    }

    @Test
    public void touchOutsideCancelTellsTheEngine() {
        // cancel() is the path for a touch outside the dialog and must report the same dismissal
        // as Back.
        show().cancel();
        assertEquals(Arrays.asList("inputKeyboardDismissed()"), lines());
        assertFalse(VirtualKeyboardHandler.visible);
    }

    @Test
    public void lengthAndAsciiFiltersApplyNowAndToTheNextDialog() {
        KeyboardDialog dialog = show();
        // A limit of 3 UTF-16 units. As the later steps show, a second argument of 0 turns on the
        // ASCII-only filter and 1 turns it off.
        VirtualKeyboardHandler.setMaxTextLength(3, 1);
        dialog.editText.append("ab\uD83D\uDE00");
        // "ab" plus the emoji's two surrogate units makes 4 units, over the limit of 3; the pair
        // is dropped whole rather than split.
        assertEquals("ab", dialog.editText.getText().toString());
        // The replaced range is not counted: the whole "ab" gives way to 3 units.
        dialog.editText.getText().replace(0, 2, "xyz");
        assertEquals("xyz", dialog.editText.getText().toString());
        // 2 units free: "e" + combining accent is one cluster and is not cut in half.
        dialog.editText.getText().replace(1, 3, "ae\u0301");
        assertEquals("xa", dialog.editText.getText().toString());

        VirtualKeyboardHandler.setMaxTextLength(-1, 0);
        dialog.editText.setText("ok");
        dialog.editText.append("ab\u00e9cd");
        // With no length limit, the whole append is rejected because "é" is not ASCII, and the IME
        // is asked for ASCII input.
        assertEquals("ok", dialog.editText.getText().toString());
        assertTrue((dialog.editText.getImeOptions() & EditorInfo.IME_FLAG_FORCE_ASCII) != 0);

        // Length first, then ASCII: the cut-off non-ASCII tail no longer rejects the insertion.
        VirtualKeyboardHandler.setMaxTextLength(4, 0);
        dialog.editText.append("ab\u00e9");
        // "ok" leaves 2 free units, so "ab" is kept and "é" is cut off before the ASCII check sees
        // it.
        assertEquals("okab", dialog.editText.getText().toString());

        VirtualKeyboardHandler.hideKeyboard();
        KeyboardDialog next = show();
        assertNotSame(dialog, next);
        next.editText.append("abcd\u00e9");
        // The new dialog takes the current settings: length 4 keeps "abcd" and cuts "é".
        assertEquals("abcd", next.editText.getText().toString());
        assertTrue((next.editText.getImeOptions() & EditorInfo.IME_FLAG_FORCE_ASCII) != 0);

        VirtualKeyboardHandler.setMaxTextLength(-1, 1);
        // Switching both limits off removes every filter and the ASCII flag from the open dialog,
        // while its text stays.
        assertEquals(0, next.editText.getFilters().length);
        next.editText.append("\u00e9\u00e9\u00e9");
        assertEquals("abcd\u00e9\u00e9\u00e9", next.editText.getText().toString());
        assertEquals(0, next.editText.getImeOptions() & EditorInfo.IME_FLAG_FORCE_ASCII);
    }

    @Test
    public void engineTextIsShownButNotEchoed() {
        KeyboardDialog dialog = show();
        // The engine sends UTF-8 bytes; the dialog shows the decoded text and sends no
        // inputTextChanged back.
        VirtualKeyboardHandler.setText("x\u00e9\uD83D\uDE00".getBytes(StandardCharsets.UTF_8));
        List<String> lines = lines();
        assertEquals("x\u00e9\uD83D\uDE00", dialog.editText.getText().toString());
        for (String line : lines)
            assertFalse(line, line.startsWith("inputTextChanged"));

        dialog.editText.append("!");
        // The next edit by the user reports the full text, including the text the engine set.
        assertEquals("inputTextChanged(x\u00e9\uD83D\uDE00!)", lines().get(0));
    }

    @Test
    public void selectionIsCountedInCodePoints() {
        assertEquals(0, TitanEditText.utf8Length(""));
        // "a", one emoji and "b" give 3: code points, not UTF-16 units or UTF-8 bytes.
        assertEquals(3, TitanEditText.utf8Length("a\uD83D\uDE00b"));
        KeyboardDialog dialog = show();
        dialog.editText.setText("a\uD83D\uDE00b");
        lines();
        dialog.editText.setSelection(3);
        dialog.editText.setSelection(1, 4);
        // UTF-16 index 3, just after the emoji, is reported as 2, and the range 1–4 as 1–3.
        assertEquals(Arrays.asList("inputSelectionChanged(2, 2)", "inputSelectionChanged(1, 3)"), lines());
    }

    @Test
    public void sizeFlagsAndHideWithoutCallback() {
        KeyboardDialog dialog = show();
        dialog.setKeyboardSize(320, 200);
        dialog.setKeyboardSize(320, 200);
        // Setting the same size twice reports it only once.
        assertEquals(Arrays.asList("keyboardSizeChanged(320, 200)"), lines());
        assertEquals(320f, VirtualKeyboardHandler.getKeyboardSize(0), 0f);
        assertEquals(200f, VirtualKeyboardHandler.getKeyboardSize(1), 0f);

        dialog.getWindow().getDecorView().setSystemUiVisibility(0);
        VirtualKeyboardHandler.updateUIFlags();
        // updateUIFlags puts GameApp.UI_FLAGS back on the dialog's decor view after they were
        // cleared.
        assertEquals(GameApp.UI_FLAGS, dialog.getWindow().getDecorView().getSystemUiVisibility());

        VirtualKeyboardHandler.hideKeyboard();
        // Hiding reports a zero size and closes the dialog.
        assertEquals(Arrays.asList("keyboardSizeChanged(0, 0)"), lines());
        assertFalse(dialog.isShowing());
        assertEquals(0f, VirtualKeyboardHandler.getKeyboardSize(1), 0f);
    }
}
