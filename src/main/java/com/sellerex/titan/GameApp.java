/*
 * Hosts the engine in a full-screen activity. onCreate stores the activity in the static instance,
 * builds the stage view and hides the system bars, and each later gain of window focus hides them
 * again. Other code reaches the activity through getInstance and posts engine work with runOnView.
 * It can also register listeners for activity results and permission results, which the two
 * overridden callbacks hand to a snapshot of the registered listeners. The native library loads
 * when the class is initialised, before any of its native methods can run.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * The activity the engine runs in. The engine draws on the stage view and is reached through
 * runOnView; the helpers reach the activity through getInstance.
 */
public class GameApp extends Activity
{
    public static final String TAG = "GameApp";

    /**
     * Hides both the status bar and the navigation bar and lays the content out beneath them. The
     * sticky immersive flag lets a swipe show the bars briefly without clearing the other flags.
     */
    public static final int UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    static {
        // Runs once, at class initialisation, so the native methods declared in these files are
        // bound before their first call.
        System.loadLibrary("titan");
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface ActivityEventListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Set in onCreate, so it stays null until an activity is created and then refers to the most
     * recent one. The static helpers in the other classes reach the activity through it.
     */
    public static GameApp instance;

    /**
     * The orientation asked for at start; TitanWebView.restoreOrientation gives it back.
     */
    public int requestedOrientation;

    public View stageView;
    /**
     * Created on the constructing thread's looper, which is the main thread for an activity, so
     * setSystemUiVisibilityDelayed runs its work there.
     */
    public final Handler handler = new Handler();
    /**
     * Each list is guarded by its own monitor. The dispatchers copy a list under its lock and call
     * the listeners outside it.
     */
    public final ArrayList<OnActivityResultListener> activityResultListeners = new ArrayList<OnActivityResultListener>();
    public final ArrayList<ActivityEventListener> activityEventListeners = new ArrayList<ActivityEventListener>();

    public static GameApp getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestedOrientation = getRequestedOrientation();

        // The engine's surface in the real app; a plain coloured placeholder here.
        stageView = new View(this);
        stageView.setId(R.id.stage);
        stageView.setBackgroundColor(getResources().getColor(R.color.stage_placeholder, null));
        setContentView(stageView);
        // Applied once here; onWindowFocusChanged applies the flags again each time the window
        // regains focus.
        setSystemUiVisibility();
    }

    public View getView() {
        return stageView;
    }

    /**
     * Runs the runnable on the stage view's queue, the engine's thread in the real app.
     */
    public void runOnView(Runnable runnable) {
        // View.post queues the runnable instead of running it inline, so the caller never waits
        // for it and gets no result back.
        stageView.post(runnable);
    }

    public static void debuggerException(Throwable t) {
        Log.e(TAG, "Exception", t);
    }

    public void addActivityResultListener(OnActivityResultListener listener) {
        synchronized (activityResultListeners) {
            activityResultListeners.add(listener);
        }
    }

    public void removeActivityResultListener(OnActivityResultListener listener) {
        synchronized (activityResultListeners) {
            activityResultListeners.remove(listener);
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        synchronized (activityEventListeners) {
            activityEventListeners.add(listener);
        }
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        synchronized (activityEventListeners) {
            activityEventListeners.remove(listener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy, because a listener may remove itself while it is called.
        ArrayList<OnActivityResultListener> listeners;
        synchronized (activityResultListeners) {
            listeners = new ArrayList<OnActivityResultListener>(activityResultListeners);
        }
        // Listeners run on the thread that delivers the result, outside the lock, in registration
        // order. A listener added during the loop first hears of the next result.
        for (OnActivityResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses the same snapshot as onActivityResult. A listener that removes itself once it has
        // its answer, as LocationService does, therefore leaves the iteration intact.
        ArrayList<ActivityEventListener> listeners;
        synchronized (activityEventListeners) {
            listeners = new ArrayList<ActivityEventListener>(activityEventListeners);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setSystemUiVisibility() {
        getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS);
    }

    /**
     * The delay is in milliseconds. Each call posts its own runnable, so repeated calls apply the
     * flags several times instead of rescheduling one call.
     */
    public void setSystemUiVisibilityDelayed(int ms) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSystemUiVisibility();
            }
        }, ms);
    }

    public void handleFocusGained() {
        setSystemUiVisibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss is ignored; only a gain hides the bars again.
        if (hasFocus) {
            handleFocusGained();
        }
    }

    /**
     * Implemented in native code. In the dialog tests a press on dialog id prints
     * dialogDismissed(id, button), with 1 for positive, 2 for negative and 0 for neutral.
     */
    public static native void dialogDismissed(int id, int button);
}
