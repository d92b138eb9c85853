/*
 * Shows a borderless, undimmed dialog pinned to the bottom of the screen whose single-line field
 * takes the soft keyboard's input, and reports the keyboard's size to the engine. showKeyboard
 * applies the stored filters, IME options, font and colours, then shows the dialog and asks for
 * the input method. dismissKeyboard hides the keyboard, detaches the layout listener and resets
 * the size to zero. The layout listener measures the covered strip on each layout pass, and
 * setKeyboardSize forwards only changes, on the view's queue. The static setters and
 * setTextFromCpp reach the dialog through VirtualKeyboardHandler.sm_keyboardDialog.
 */
package com.sellerex.titan;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * A strip along the bottom of the screen holding the TitanEditText that carries the keyboard's
 * text to the engine. The filters and IME options set through VirtualKeyboardHandler are kept for
 * the next dialog and applied at once to the one that shows.
 */
public class KeyboardDialog extends Dialog
{
    /**
     * An empty array means no filter. setFilters replaces the array rather than copying it.
     */
    public static InputFilter[] sm_filters = new InputFilter[0];
    /**
     * The default stops the input method from taking over the screen with its extract view and
     * gives its action key the Done action.
     */
    public static int sm_imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
    /**
     * Width and height of the part of the screen the input method covers.
     */
    public static final float[] sm_keyboardSize = new float[2];

    public final GameApp gameApp;
    public final TitanEditText editText;
    /**
     * Reused by the layout listener on every pass, so no rectangle is allocated per layout.
     */
    public final Rect visibleFrame = new Rect();

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            View decorView = getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            DisplayMetrics metrics = decorView.getResources().getDisplayMetrics();
            // The covered height is the screen height minus the bottom of the visible frame. For
            // example, a 2400-pixel screen with the frame ending at 1500 gives 900. The result is
            // clamped at 0 when the frame reaches past the metrics' height.
            int height = Math.max(metrics.heightPixels - visibleFrame.bottom, 0);
            // A zero height also reports width 0, so a hidden keyboard is always 0 by 0 rather
            // than full width by 0.
            setKeyboardSize(height > 0 ? metrics.widthPixels : 0, height);
        }
    };

    public KeyboardDialog(GameApp app)
    {
        super(app);
        gameApp = app;

        // Must come before setContentView, which installs the window decor. The platform rejects
        // feature requests made after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        editText = new TitanEditText(app);
        editText.setSingleLine(true);
        setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Keeps the keyboard up while the dialog's window has focus. The window is resized so the
        // strip sits above the keyboard instead of under it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Added once per dialog, here, and removed in dismissKeyboard.
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void showKeyboard(boolean nativeKeyboard, String fontPath)
    {
        editText.setFilters(sm_filters);
        editText.setImeOptions(sm_imeOptions);

        // A null path, a missing file or a path that is not a regular file keeps the current
        // typeface.
        if (fontPath != null && new File(fontPath).isFile())
            editText.setTypeface(Typeface.createFromFile(fontPath));

        // With the native keyboard the field shows its text; otherwise the engine draws the text
        // and the field stays transparent.
        if (nativeKeyboard)
        {
            editText.setTextColor(getContext().getColor(R.color.keyboard_text));
            editText.setBackgroundColor(getContext().getColor(R.color.keyboard_strip));
        }
        else
        {
            editText.setTextColor(Color.TRANSPARENT);
            editText.setBackgroundColor(Color.TRANSPARENT);
        }
        // The cursor follows the same choice, so in engine-drawn mode no part of the field is
        // visible.
        editText.setCursorVisible(nativeKeyboard);

        show();
        // The dialog has its own window, which needs the same full-screen flags as the activity or
        // showing it would bring the system bars back.
        updateUIFlags();

        // The field must hold focus first, because showSoftInput opens the keyboard only for the
        // focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(GameApp.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, 0);
    }

    public void dismissKeyboard(boolean runCallBack, boolean doAnimation)
    {
        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(GameApp.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // Detached before dismiss so that layout passes of the closing window cannot report a size
        // after the reset below.
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (!doAnimation)
            getWindow().setWindowAnimations(0);

        dismiss();
        // Set after dismiss. With the listener already gone, this zero is the last size the engine
        // hears from this dialog.
        setKeyboardSize(0, 0);

        if (runCallBack)
        {
            // Posted to the same view queue as the size change above, so the engine hears of the
            // new size before it hears of the dismissal.
            gameApp.runOnView(new Runnable()
            {
                @Override
                public void run()
                {
                    VirtualKeyboardHandler.inputKeyboardDismissed();
                }
            });
        }
    }

    /**
     * Back and a touch outside the strip cancel the dialog: the keyboard ends and the engine hears
     * of it.
     */
    @Override
    public void cancel()
    {
        // Replaces the default cancel, so no cancel listener runs.
        // VirtualKeyboardHandler.dismissKeyboardDialog does the closing instead.
        VirtualKeyboardHandler.dismissKeyboardDialog(true, true);
    }

    public void updateUIFlags()
    {
        getWindow().getDecorView().setSystemUiVisibility(GameApp.UI_FLAGS);
    }

    public final void setKeyboardSize(final float width, final float height)
    {
        // Exact float comparison works because the values come from whole pixel counts. An
        // unchanged size posts nothing.
        if (sm_keyboardSize[0] == width && sm_keyboardSize[1] == height)
            return;

        sm_keyboardSize[0] = width;
        sm_keyboardSize[1] = height;
        // width and height are final copies, so the engine receives this call's size even if the
        // array changes before the runnable runs.
        gameApp.runOnView(new Runnable()
        {
            @Override
            public void run()
            {
                VirtualKeyboardHandler.keyboardSizeChanged(width, height);
            }
        });
    }

    public static void setFilters(InputFilter[] filters)
    {
        sm_filters = filters;
        KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        // Only a showing dialog is updated at once; otherwise the next showKeyboard applies the
        // stored value.
        if (dialog != null && dialog.isShowing())
            dialog.editText.setFilters(filters);
    }

    public static void setImeOptions(int imeOptions)
    {
        sm_imeOptions = imeOptions;
        KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        if (dialog != null && dialog.isShowing())
            dialog.editText.setImeOptions(imeOptions);
    }

    public static float getKeyboardSize(int index)
    {
        // Index 0 gives the width and 1 the height; any other index throws
        // ArrayIndexOutOfBoundsException.
        return sm_keyboardSize[index];
    }

    /**
     * Puts the engine's text into the showing field without echoing it back.
     */
    public static void setTextFromCpp(final String str)
    {
        // Posted to the UI thread because the field may only be touched there. The dialog is
        // looked up when the runnable runs, and if it is null then the text is dropped.
        GameApp.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
                if (dialog != null)
                    dialog.editText.setTextFromCPP(str);
            }
        });
    }
}
