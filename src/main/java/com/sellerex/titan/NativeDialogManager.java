/*
 * Shows one alert dialog at a time for the native side and queues the rest in order. ShowDialog
 * hands out an id and either shows the dialog at once or appends it to pendingDialogs, with
 * currentDialog acting as the single slot. The dialog is built on the UI thread from fragment
 * arguments. A button click or a dismissal goes through dialogDismissed, which runs once per
 * dialog: it frees the slot, starts the next queued dialog or reconnects Wi-Fi when none remain,
 * records the id and button, and reports them to GameApp. nativeDialogDismissAll drops both the
 * queue and the current dialog.
 */
package com.sellerex.titan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.Vector;

public class NativeDialogManager extends DialogFragment
{
    public static final String VISIBLE_NATIVE_DIALOG_TAG = "NativeDialog";
    
    
    /**
     * Filled from the fragment arguments in onCreateDialog; -1 until then.
     */
    public int id = -1;
        
    /**
     * The one dialog slot: non-null while a dialog is shown or waiting on the UI thread to be
     * shown.
     */
    public static NativeDialogManager currentDialog = null;
    /**
     * These three record the most recent dismissal in dialogDismissed; doDialogDismiss is cleared
     * again by nativeDialogDismissAll and startupDismiss.
     */
    public static boolean doDialogDismiss = false;
    public static int dismissedDialogID;
    public static int dismissedButtonID = 0;

    /**
     * Pre-incremented in ShowDialog, so the first id handed out is 1001.
     */
    public static int idCounter = 1000;

    public static class PendingDialog {
        public String title = "";
        public String message = "";
        public String button = "";
        public String button2 = "";
        public String button3 = "";
        public int id;

        private PendingDialog() {}
    }
    /**
     * Kept in arrival order; dialogDismissed takes from index 0.
     */
    public static final Vector<PendingDialog> pendingDialogs = new Vector<PendingDialog>();

    public static boolean isDialogVisible() { return currentDialog != null; }
    
    public static int ShowDialog(String title, String message, String button, String button2, String button3) {
        // The id is returned whether the dialog is shown now or queued, and the same id is
        // reported when it is dismissed.
        int id = ++idCounter;
        if (currentDialog == null) {
            createDialog(title, message, button, button2, button3, id);
        } else {
            PendingDialog pending = new PendingDialog();
            pending.title = title;
            pending.message = message;
            pending.button = button;
            pending.button2 = button2;
            pending.button3 = button3;
            pending.id  = id;
            pendingDialogs.add(pending);
        }
        return id;
    }
    
    public static void createDialog(final String title, final String message, final String button, final String button2, final String button3, final int id) {
           GameApp gameApp = GameApp.getInstance();
        // The slot is taken at once, so a request that arrives before the UI thread runs this
        // show is queued.
        final NativeDialogManager dialog = new NativeDialogManager();
        NativeDialogManager.currentDialog = dialog;

        gameApp.runOnUiThread(new Runnable() {
                public void run() {
                // nativeDialogDismissAll may have dropped the dialog before it was shown.
                if (dialog.dismissed) {
                    return;
                }
                dialog.setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);
                
                // Arguments travel in a Bundle so onCreateDialog can read them back, also when the
                // framework recreates the fragment.
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("message", message);
                bundle.putString("button", button);
                bundle.putString("button2", button2);
                bundle.putString("button3", button3);
                bundle.putInt("id", id);
                dialog.setArguments(bundle);
                // Not cancelable, so the back key or an outside tap does not close it; only a
                // button or safeDismiss does.
                dialog.setCancelable(false);
                final FragmentManager fragmentManager = gameApp.getFragmentManager();
                try {
                    dialog.show(fragmentManager, NativeDialogManager.VISIBLE_NATIVE_DIALOG_TAG);
                } catch (Exception e) {
                    // A dialog that could not be shown gives the slot back.
                    NativeDialogManager.currentDialog = null;
                    GameApp.debuggerException(e);
                }
            } 
        });            
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final GameApp activity = GameApp.getInstance();
        if (activity == null) {
            return null;
        }
    
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int button;
                // Positive (button2) reports 1, negative (button3) reports 2, and neutral (button)
                // reports 0. The click handler runs before the dialog closes, so its value is the
                // one recorded and the later onDismiss call returns early.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    button = 1;
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    button = 2;
                } else {
                    button = 0;
                }
                dialogDismissed(id, button);                        
            }
        };
                
        final String title = getArguments().getString("title");
        final String button = getArguments().getString("button");
        final String button2 = getArguments().getString("button2");
        final String button3 = getArguments().getString("button3");
        final String message = getArguments().getString("message");
        id = getArguments().getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(title)
                        .setMessage(message)
                        .setNeutralButton(button, listener);

        // An empty string leaves that button out; button2 and button3 must not be null, since
        // isEmpty would then throw.
        if (!button2.isEmpty()) {
            builder.setPositiveButton(button2, listener);
        }
        if (!button3.isEmpty()) {
            builder.setNegativeButton(button3, listener);
        }
        return builder.create();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A dismissal started by safeDismiss also arrives here, but dismissed is already true
        // then, so nothing is reported or dequeued.
        super.onDismiss(dialog);
        // set view to be system ui invisible
        final GameApp activity = GameApp.getInstance();
        activity.setSystemUiVisibility();
        dialogDismissed(id, 0);
    }
    
    public boolean dismissed;
    public final void dialogDismissed(int id, int button) {
        if (dismissed) {
            return;
        }

        dismissed = true;
        // Freed before the next dialog is created so the slot is empty when the queue is.
        NativeDialogManager.currentDialog = null;

        Context mainActivity = GameApp.getInstance();

        if (!pendingDialogs.isEmpty())
        {
            // Example: with 1001 showing and 1002 and 1003 queued, dismissing 1001 shows 1002 next
            // and leaves 1003 queued.
            PendingDialog pending = pendingDialogs.remove(0);
            createDialog(pending.title, pending.message, pending.button, pending.button2, pending.button3, pending.id);
        }
        else
        {
            // Wi-Fi is reconnected only when no dialog follows; a missing manager or any failure
            // is ignored.
            WifiManager wifiManager = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                try {
                    wifiManager.reconnect();
                } catch (Exception e) { }
            }            
        }
        NativeDialogManager.doDialogDismiss = true;
        NativeDialogManager.dismissedDialogID = id;
        NativeDialogManager.dismissedButtonID = button;
        
        // Reported after the next queued dialog has been requested, so the slot may already be
        // taken again at this point.
        GameApp.dialogDismissed(id, button);
    }
    
    /**
     * Clearing the queue first keeps the dropped dialog from starting a pending one. A dialog that
     * has not been shown yet is skipped by the dismissed check in createDialog's runnable.
     */
    public static void nativeDialogDismissAll() {
        pendingDialogs.clear();
        NativeDialogManager tmp = currentDialog;
        currentDialog = null;
            if (tmp != null) {
            tmp.safeDismiss();
        }

        doDialogDismiss = false;
        GameApp.getInstance().getView();
    }

    public void startupDismiss() {
        safeDismiss();
        doDialogDismiss = false;
    }
    
    public final void safeDismiss() {
        // Set before dismiss so that onDismiss does not report this as a user choice; exceptions
        // from dismiss go to debuggerException.
        this.dismissed = true;
        try {
            this.dismiss();
        } catch (Exception e) { GameApp.debuggerException(e); }

    }
    
    /**
     * Opens a share chooser with szURL as plain text and szMessage as the chooser title; a missing
     * target activity goes to debuggerException.
     */
    public static void ShowPostDialog(String szURL, String szMessage) {
        Context mainActivity = GameApp.getInstance();

        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");         
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_TEXT, szURL);
            mainActivity.startActivity(Intent.createChooser(intent, szMessage));
        }
        catch (ActivityNotFoundException e)
        {
            GameApp.debuggerException(e);
        }
    }
    
    public static void ShowPostURLDialog(String szName, String szMessage, String szURL)
    {
        Context mainActivity = GameApp.getInstance();

        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");         
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            
            // Same as ShowPostDialog, except that szName is also sent as the subject.
            intent.putExtra(Intent.EXTRA_SUBJECT, szName);
            intent.putExtra(Intent.EXTRA_TEXT, szURL);
            mainActivity.startActivity(Intent.createChooser(intent, szMessage));
        }
        catch (ActivityNotFoundException e)
        {
            GameApp.debuggerException(e);
        }
    }
}
