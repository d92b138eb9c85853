/*
 * Subclasses EditText to forward user input to native code through VirtualKeyboardHandler, posting
 * each report with GameApp.runOnView. A Done action from the input method, the Enter and Escape
 * keys, text edits and selection moves each become a native call, with text and selection captured
 * on the calling thread and sent as snapshots. Text written by setTextFromCPP raises
 * setTextCalledFromCpp around the edit, so the text watcher skips reporting it back. When the
 * window regains focus, the keyboard is reopened if the handler still marks it visible.
 */
package com.sellerex.titan;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class TitanEditText extends EditText
{
    public TitanEditText(Context context)
    {
        super(context);

        setOnEditorActionListener(new OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is reported, through the shared okRunnable. Returning false
                // leaves the action unconsumed, so the view's own handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                    GameApp.getInstance().runOnView(okRunnable);

                return false;
            }
        });
        
        setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning true consumes the key, so the field does not act on Enter or Escape
                // itself. A press is reported on its key down only.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        VirtualKeyboardHandler.inputOkPressed();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_ESCAPE)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        VirtualKeyboardHandler.inputEscPressed();
                    return true;
                }
                
                return false;
            }
        });        
    
        addTextChangedListener(new TextWatcher()
        {
           // Snapshot of the text taken in beforeTextChanged. An edit that leaves the text as it
           // was, such as replacing "ab" with "ab", is therefore not reported.
           public String beforeChange = "";
           
           @Override
           public void afterTextChanged(final Editable editable)
           {
                final String textString = editable.toString();

                if (textString.equals(beforeChange))
                    return;
                
                // The flag is true only while setTextFromCPP runs its replace, and the watcher is
                // called inside that replace, so text sent from native code is not echoed back.
                // beforeChange is still updated for that text.
                if (setTextCalledFromCpp)
                    return;
                
                GameApp.getInstance().runOnView(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        VirtualKeyboardHandler.inputTextChanged(textString);
                    }
                });
           }

           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after)
           {
               beforeChange = s.toString();
           }
           
           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count)
           {
               
           }
        });
    }
    
    @Override
    public void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        
        final GameApp gameApp = GameApp.getInstance();
        
        final int actualSelectionStart;

        final CharSequence text = this.getText();
        // Selection indices are UTF-16 positions but are sent as code point counts. In "a😀b" with
        // the cursor after the emoji, selStart is 3, and the count for "a😀" is 2.
        actualSelectionStart = utf8Length(text.subSequence(0, selStart).toString());
        
        final int actualSelectionEnd;

        if (selEnd == selStart)
        {
            actualSelectionEnd = actualSelectionStart;
        }
        else
        {
            actualSelectionEnd = utf8Length(text.subSequence(0, selEnd).toString());
        }
        
        gameApp.runOnView(new Runnable()
        {
            @Override
            public void run()
            {
                VirtualKeyboardHandler.inputSelectionChanged(actualSelectionStart, actualSelectionEnd);
            }
        });
    }
   
    public void setTextFromCPP(String str)
    {
        setTextCalledFromCpp = true;
        Editable e = getEditableText();
        // Going through the Editable runs the installed input filters, so this text is also held
        // to the length and ASCII rules. Any selection change it causes is still reported, because
        // onSelectionChanged ignores the flag.
        e.replace(0, e.length(), str);
        setTextCalledFromCpp = false;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);    
        
        if (hasFocus)
        {
            boolean visible = VirtualKeyboardHandler.visible;
            
            // The handler's visible flag alone is not enough: the keyboard is reopened only if
            // this field also holds focus.
            if (hasFocus() && visible)
                VirtualKeyboardHandler.showKeyboard();
            
            GameApp gameApp = GameApp.getInstance();
            
            if (gameApp != null)
            {
                gameApp.handleFocusGained();
                VirtualKeyboardHandler.updateUIFlags();
            }
        }    
    }

    // Counts code points, not UTF-16 units
    public static int utf8Length(String text)
    {
        int length = 0;
        int index  = 0;

        // Steps over one or two UTF-16 units per code point. For "a😀" the index goes 0, 1, 3 and
        // the result is 2.
        while (index < text.length())
        {
            index += Character.charCount(text.codePointAt(index));
            length++;
        }

        return length;
    }
    
    public boolean setTextCalledFromCpp;
    
    public static final Runnable okRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            VirtualKeyboardHandler.inputOkPressed();
        }
    };
}
