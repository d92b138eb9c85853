/*
 * Floating text editor for the engine. showEditor starts PxFloatEditorActivity with the text and
 * an input type code, and the activity fills a full-width window docked at the bottom and closes
 * on the Done action. When it is destroyed, it passes its final text to PxKeyboardOverlay.h.
 * sendFinish broadcasts an action that FinishActivityReceiver answers by finishing the activity
 * held in the static current field.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vasd.gamelet.api.R;

public class PxSoftInputDef {

    public static class PxFloatEditorActivity extends Activity {
        public PxOverlayedEditText editText;

        public final void setupEditText(EditText et, Intent intent) {
            if (null != intent) {
                et.setText(intent.getStringExtra("PX_SOURCE_TEXT"));
                // Code 4 becomes a numeric password and 3 a text password; any other value,
                // including the default 1, is used as raw InputType flags, where 1 equals
                // TYPE_CLASS_TEXT.
                int type = intent.getIntExtra("PX_INPUT_TYPE", 1);

                if(4== type) {
                    type = ((InputType.TYPE_CLASS_NUMBER) | (InputType.TYPE_NUMBER_VARIATION_PASSWORD));
                }else if(3 == type) {
                    type = ((InputType.TYPE_CLASS_TEXT) | (InputType.TYPE_TEXT_VARIATION_PASSWORD));
                }

                // The input type is set first: setting it afterwards puts the cursor back at the
                // start.
                et.setInputType(type);
                // Puts the cursor after the last character.
                et.setSelection(editText.getText().length());
            }
            // Focus is requested even when there is no intent.
            et.requestFocus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.px_soft_input_delegate);

            editText = findViewById(R.id.px_edit_text_delegate);
            setupEditText(editText, getIntent());

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        PxFloatEditorActivity.this.finish();
                    }
                    // Returning true consumes every editor action, not only Done.
                    return true;
                }
            });

            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);

            // Static handle for FinishActivityReceiver, replaced on each create.
            current = this;
        }

        @Override
        public void onDestroy() {
            // Cleared only when a newer instance has not already taken its place.
            if (current == this) {
                current = null;
            }
            // Runs on every destroy, whether it came from Done, the finish broadcast or any other
            // cause.
            PxKeyboardOverlay.h(editText.getText().toString(), true, true, true);
            super.onDestroy();
        }

        public static PxFloatEditorActivity current;

        static public class FinishActivityReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Must match the action string that sendFinish sends.
                if ("receiver_action_finish_".equals(intent.getAction())) {
                    Activity activity = PxFloatEditorActivity.current;
                    if (null != activity) {
                        activity.finish();
                    }
                }
            }
        }
    }

    public Context context;
    public boolean visible;

    public PxSoftInputDef(Context c) {
        context = c;
        visible = false;
    }

    public void sendFinish() {
        context.sendBroadcast(new Intent("receiver_action_finish_"));
    }

    public void showEditor(int type, String text) {
        Intent intent = new Intent();
        intent.setClass(context, PxFloatEditorActivity.class);
        // A null text is sent as an empty string.
        intent.putExtra("PX_SOURCE_TEXT", null == text ? "" : text);
        intent.putExtra("PX_INPUT_TYPE", type);
        context.startActivity(intent);
    }
}
