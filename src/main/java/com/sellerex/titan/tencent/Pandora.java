/*
 * Bridges native code and the GameletAPI SDK through static state: an Activity stored by
 * setActivity, an isInited flag, and one shared GameletInitArgs whose callbacks forward SDK events
 * to native methods. setActivity must come first, because initPandora and every request method do
 * nothing while the activity is null. Requests are posted to the activity's UI thread and check
 * isInited again when they run, so a request that runs after deinitialize is dropped. deinitialize
 * is the only SDK call made on the caller's thread.
 */
package com.sellerex.titan.tencent;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.vasd.gamelet.api.EGameletEnvironment;
import com.vasd.gamelet.api.GameletAPI;
import com.vasd.gamelet.api.GameletInitArgs;
import com.vasd.gamelet.api.ViewInfo;

public class Pandora {
    public static final String TAG = "Pandora";
    public static Activity mainActivity = null;
    public static boolean isInited = false;
    /**
     * Passed to GameletAPI.initialize; each override hands its arguments unchanged to the matching
     * native method and always reports 0 back to the SDK.
     */
    public static GameletInitArgs initArgs = new GameletInitArgs()
    {
        public int  OnSDKMessageDelegate(String strMsg)
        {
            nOnSDKMessageDelegate(strMsg);
            return 0;
        }
        public int  OnRefreshUserDataDelegate()
        {
            nOnRefreshUserDataDelegate();
            return 0;
        }
        public int  OnViewCreatedDelegate(String strAppID, String strWindowInfo)
        {
            nOnViewCreatedDelegate(strAppID, strWindowInfo);
            return 0;
        }
        public int  OnViewAboutToDestroyDelegate(String strAppID, String strWindowInfo)
        {
            nOnViewAboutToDestroyDelegate(strAppID, strWindowInfo);
            return 0;
        }
    };
    /**
     * These bodies live in a native library; a callback that arrives before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    public static native void nOnViewCreatedDelegate(String appId, String windowInfo);
    public static native void nOnViewAboutToDestroyDelegate(String appId, String windowInfo);
    public static native void nOnRefreshUserDataDelegate();
    public static native void nOnSDKMessageDelegate(String message);

    public static Activity getActivity() {
        return mainActivity;
    }

    public static boolean isInited() { return isInited; }
    public static GameletInitArgs getInitArgs() { return initArgs; }

    /**
     * If no activity is set, the request is silently dropped; the same guard-then-post pattern is
     * used by every request method below.
     */
    public static void close() {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        GameletAPI.close();
                    }
                }
            });
        }
    }

    public static void closeApp(final String appid) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        GameletAPI.closeApp(appid);
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread rather than the UI thread, and also clears the activity, so
     * setActivity must be called again before initPandora can do anything.
     */
    public static void deinitialize() {
        if (isInited) {
            GameletAPI.deinitialize();
            mainActivity = null;
            isInited = false;
        }
    }

    public static void hideApp(final String appid) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        GameletAPI.setAppVisibility(appid, false);
                    }
                }
            });
        }
    }

    /**
     * Does nothing if the SDK is already initialized or no activity is set; the posted task sets
     * the activity, initializes with the shared callbacks, then registers and selects the bundled
     * font, in that order.
     */
    public static void initPandora() {
        if (mainActivity != null && !isInited) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GameletAPI.setActivity(Pandora.getActivity());
                    GameletAPI.initialize(Pandora.getInitArgs());
                    GameletAPI.addFont("fzlthjt", "font/fzlthjt.ttf");
                    GameletAPI.setDefaultFont("fzlthjt");
                }
            });
            // Set on the calling thread as soon as the task is posted, so requests posted after it
            // pass their isInited check and a second initPandora call is ignored.
            isInited = true;
        }
    }

    public static void open(final String userData) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        // Always uses the Product environment; userData is passed through
                        // unchanged.
                        GameletAPI.open(EGameletEnvironment.Product, userData);
                    }
                }
            });
        }
    }

    public static void openApp(final String appid, final String appLocalData) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The activity is checked again because deinitialize may clear it between
                    // posting and running this task.
                    if (Pandora.isInited() && Pandora.getActivity() != null) {
                        DisplayMetrics displayMetrics= new DisplayMetrics();
                        // Real metrics count the full display including system bar areas, so a
                        // 1080x2400 screen gives ViewInfo(0, 0, 1080, 2400).
                        Pandora.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        int height = displayMetrics.heightPixels;
                        ViewInfo viewInfo = new ViewInfo(0, 0, width, height);
                        GameletAPI.openApp(appid, appLocalData, viewInfo);
                    }
                }
            });
        }
    }

    public static void refreshUserData(final String userData) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        GameletAPI.refreshUserData(userData);
                    }
                }
            });
        }
    }

    public static void sendMessageToApp(final String appid, final String msg) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Pandora.isInited()) {
                        GameletAPI.sendMessageToApp(appid, msg);
                    }
                }
            });
        }
    }

    /**
     * Only stores the reference; it must be called before initPandora, and again after
     * deinitialize.
     */
    public static void setActivity(Activity lActivity) {
        mainActivity = lActivity;
    }
}
