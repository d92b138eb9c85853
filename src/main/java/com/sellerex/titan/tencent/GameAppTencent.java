/*
 * Extends the base activity with the platform's services. onCreate creates and initialises
 * tdmManager, tgpaManager and the purchase manager, and each lifecycle callback forwards to them
 * after calling the superclass. onResume also removes the waiting indicator and retries a purchase
 * that was deferred while the user logged in. Small helpers read the store configuration from
 * resources, keep string key-values in private shared preferences, and log the user out, passing
 * the reason to the engine.
 */
package com.sellerex.titan.tencent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sellerex.titan.GameApp;
import com.sellerex.titan.PurchaseManager;
import com.sellerex.titan.R;
import com.tencent.msdk.api.WGPlatform;

/**
 * The launcher activity of the Tencent build: hands the activity to Pandora and drives the TDM,
 * TGPA and Midas purchase managers.
 */
public class GameAppTencent extends GameApp
{
    public static final String PREFERENCES_NAME = "titan_key_values";

    public TDMManager tdmManager;
    public TGPAManager tgpaManager;
    public PurchaseManagerTencent purchaseManager;
    public View waitingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so the stage view and the static instance already exist.
        Pandora.setActivity(this);

        tdmManager = new TDMManager(this);
        tdmManager.onCreate(savedInstanceState);
        tgpaManager = new TGPAManager(this);
        tgpaManager.onCreate(savedInstanceState);

        purchaseManager = new PurchaseManagerTencent(this);
        // Constructing the manager makes it PurchaseManager.instance, so the static entry points
        // reach it from here on.
        purchaseManager.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        tdmManager.onStart();
        tgpaManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        tdmManager.onRestart();
        tgpaManager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopWaiting();
        tdmManager.onResume();
        tgpaManager.onResume();
        purchaseManager.onResume();
        // The login that deferred a purchase has come back: buy that product again.
        if (!purchaseManager.startPendingPurchase.isEmpty()) {
            String productId = purchaseManager.startPendingPurchase;
            // Cleared before buyProduct, so a purchase that defers again can set the field anew
            // instead of having its value erased afterwards.
            purchaseManager.startPendingPurchase = "";
            PurchaseManager.buyProduct(productId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        tdmManager.onPause();
        tgpaManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        tdmManager.onStop();
        tgpaManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tdmManager.onDestroy();
        tgpaManager.onDestroy();
    }

    public String getOfferId() {
        // The offer id and the test-payment switch come from build resources, not from
        // preferences.
        return getString(R.string.midas_offer_id);
    }

    public boolean getUseTestPayments() {
        return getResources().getBoolean(R.bool.midas_use_test_payments);
    }

    public String getKeyValue(String key) {
        // A missing key reads as the empty string, so callers cannot tell an unset key from a
        // stored empty value.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(key, "");
    }

    public void storeKeyValue(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but getKeyValue sees the new value at once.
        editor.apply();
    }

    /**
     * Shows a waiting indicator while the sign-in service logs in again; it goes on resume.
     */
    public void startWaiting() {
        // A second call while the indicator is up adds nothing.
        if (waitingView != null) {
            return;
        }
        waitingView = new ProgressBar(this);
        // addContentView places the indicator over the stage view, centred.
        addContentView(waitingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void stopWaiting() {
        if (waitingView != null) {
            ((ViewGroup) waitingView.getParent()).removeView(waitingView);
            waitingView = null;
        }
    }

    public void letUserLogout(final int reason) {
        WGPlatform.WGLogout();
        // The logout runs on the calling thread; only the engine's notification goes through the
        // view's queue.
        runOnView(new Runnable() {
            @Override
            public void run() {
                userLoggedOut(reason);
            }
        });
    }

    public static native void userLoggedOut(int reason);
}
