/*
 * Keeps static keyboard state shared with TitanEditText and KeyboardDialog and bridges it to
 * native code. Show and dismiss requests record or clear state at once on the calling thread. They
 * then queue the dialog work with runOnUiThread, where sm_keyboardDialog is created, reused or
 * dropped. setMaxTextLength turns a length and a keyboard type into input filters and IME options
 * for KeyboardDialog, and setText decodes UTF-8 bytes into dialog text. The native methods carry
 * edits, key presses, selection and size changes back.
 */
package com.sellerex.titan;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.inputmethod.EditorInfo;

import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;

public class VirtualKeyboardHandler
{
    public static boolean visible;
    /**
     * A value of -1 means no limit until setMaxTextLength runs. Type 0 is the ASCII-only keyboard,
     * so the default of 1 allows any characters.
     */
    public static int     maxTextLength = -1;
    public static int     currentKeyboardType = 1;

    public static String m_lastFontUsed;

    public static boolean m_lastKeyboardWasNative;

    public static void showKeyboard()
    {
        // Replays the arguments of the last two-argument call. Before any such call, these are
        // false and null.
        showKeyboard(m_lastKeyboardWasNative, m_lastFontUsed);
    }

    public static void showKeyboard(boolean nativeKeyboard, String fontPath)
    {
        final GameApp gameApp = GameApp.getInstance();

        m_lastKeyboardWasNative = nativeKeyboard;
        m_lastFontUsed = fontPath;
        
        gameApp.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A dialog that is still showing is reused. Otherwise, including after a dialog
                // has stopped showing, a new one is built.
                if (sm_keyboardDialog == null || sm_keyboardDialog.isShowing() == false)
                    sm_keyboardDialog = new KeyboardDialog(gameApp);

                sm_keyboardDialog.showKeyboard(nativeKeyboard, fontPath);
                
                // Only set once the UI thread has shown the dialog, whereas dismissal clears it at
                // once on the calling thread and again when its queued dismissal runs.
                VirtualKeyboardHandler.visible = true;
            }
        });
    }
    
    public static void dismissKeyboardDialog(final boolean runCallBack, final boolean doAnimation)
    {
        // Queued even while no dialog exists yet, so it also ends a show still waiting in the
        // queue.
        GameApp.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked here because an earlier queued dismissal may already have cleared
                // the dialog, or no show came before.
                if (sm_keyboardDialog != null)
                {
                    sm_keyboardDialog.dismissKeyboard(runCallBack, doAnimation);
                    sm_keyboardDialog = null;
                    visible = false;
                }
            }
        });
        
        visible = false;
    }
   
    public static void setMaxTextLength(int maxTextLength, int keyboardType)
    {
        // A negative length means no limit
        InputFilter[] filterArray;
        int filterCount = 0;
        int imeOptions;

        // The count must follow the same two conditions as the fills below, so the array is sized
        // exactly and holds no null entry. For (10, 0) it holds the length filter and then
        // asciiFilter, with forced-ASCII IME options. For (-1, 1) it is empty.
        if (keyboardType == 0)
            filterCount++;
        
        if (maxTextLength >= 0)
            filterCount++;

        VirtualKeyboardHandler.maxTextLength = maxTextLength;
        VirtualKeyboardHandler.currentKeyboardType = keyboardType;

        
        filterArray = new InputFilter[filterCount];
        int filterId = 0;
        
        // Android input filters run in array order, each on the previous result, so asciiFilter
        // sees text the length filter has already cut.
        if (maxTextLength >= 0)
            filterArray[filterId++] = new BetterLengthFilter(maxTextLength);
        
        if (keyboardType == 0)
        {
            filterArray[filterId++] = asciiFilter;
            
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        }
        else
        {
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        }
        
        KeyboardDialog.setFilters(filterArray);
        KeyboardDialog.setImeOptions(imeOptions);
    }

    public static float getKeyboardSize(int index)
    {
        return KeyboardDialog.getKeyboardSize(index);
    }
    
    public static void hideKeyboard()
    {
        dismissKeyboardDialog(false, true);
    }
    
    public static void setText(byte[] text)
    {
        String str;
        
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch only covers the
            // exception this String constructor declares.
            str = new String(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            GameApp.debuggerException(e);
            return;
        }

        KeyboardDialog.setTextFromCpp(str);
    }
    
    public static void updateUIFlags()
    {
        // Read once into a local, so the null check and the call use the same dialog even if the
        // field changes meanwhile.
        KeyboardDialog keyboard = sm_keyboardDialog;
        
        if (keyboard != null)
            keyboard.updateUIFlags();
    }
    
    /*
     * Static JNI methods implemented in C++
     */
    public static native void inputTextChanged(String str);
    public static native void inputEscPressed();
    public static native void inputOkPressed();
    public static native void inputKeyboardDismissed();
    public static native void inputSelectionChanged(int selectionStart, int selectionEnd);
    public static native void keyboardSizeChanged(float width, float height);
    public static native String getFontPath(String fontName);
    
    public static KeyboardDialog sm_keyboardDialog;
    
    public static final InputFilter   asciiFilter  = new InputFilter() 
    {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // A single character of 128 or above rejects the whole insertion, so pasting "café"
            // adds nothing. A deletion has an empty source, skips the loop and passes unchanged.
            for (int i = start; i < end; i++)
            {
                if (source.charAt(i) >= 128)
                    return "";
            }
            
            return null;
        }
    };
    
    // Length filter that never cuts a character cluster in half
    public static class BetterLengthFilter implements InputFilter
    {
        public final int m_maxTextLength;
        
        public BetterLengthFilter(int maxTextLength)
        {
            m_maxTextLength = maxTextLength;
        }
        
        @Override
        public CharSequence filter(CharSequence src, int startSrc, int endSrc, Spanned dst, int startDst, int endDst)
        {
            // Lengths here are UTF-16 units, unlike the code point counts sent for selections. For
            // example, with a maximum of 5 and a destination "abcd" where one character is being
            // replaced, 3 remain, so 2 are free. A source "xyz" then gets cluster ends at 1, 2 and
            // 3, the loop stops at 3, and "xy" is kept.
            int destinationTextLength = dst.length() - (endDst - startDst);
            int availableCharacterCount = m_maxTextLength - destinationTextLength;
            int sourceLength = endSrc - startSrc;
            
            // This is zero or negative when the text is already at or over the maximum, so nothing
            // is inserted.
            if (availableCharacterCount <= 0) 
            {
                return ""; 
            }
            else if (availableCharacterCount >= sourceLength) 
            {
                return null; // Just accept everything
            }
            else
            {
                int selectedTextLength = 0;
                
                BreakIterator breakIterator = BreakIterator.getCharacterInstance();
                breakIterator.setText(src.subSequence(startSrc, endSrc).toString());
                int beforePosition = breakIterator.first();
                int afterPosition = breakIterator.next();
                while (afterPosition != BreakIterator.DONE 
                && afterPosition <= availableCharacterCount)
                {
                    int amountOfCharacters = (afterPosition - beforePosition);
                    selectedTextLength += amountOfCharacters;
                    beforePosition = afterPosition;
                    afterPosition = breakIterator.next();
                }

                // The loop stops at the first cluster that would overflow. A two-unit emoji with
                // one unit free therefore yields an empty result rather than half a surrogate
                // pair.
                return src.subSequence(startSrc, startSrc + selectedTextLength);
            }
        }
    }
}
