/*
 * EditText that shows the soft keyboard each time its window gains focus, and hides it from its
 * window when focus is lost.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PxOverlayedEditText extends EditText {

    public PxOverlayedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PxOverlayedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs on every focus gain, so the keyboard comes back when the window regains focus.
            imm.showSoftInput(this, 0);
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
