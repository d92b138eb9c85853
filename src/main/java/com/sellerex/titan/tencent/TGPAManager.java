/*
 * Holds a static PerformanceAdjuster that the constructor creates and Init registers with the
 * activity on the UI thread. Log, debug and data calls reach it only after initialized becomes
 * true, and GetDataFromTGPA returns "" before that. The lifecycle hooks do nothing except
 * onCreate, which stores the bundle.
 */
package com.sellerex.titan.tencent;

import android.os.Bundle;

import com.sellerex.titan.GameApp;
import com.tencent.kgvmp.PerformanceAdjuster;

public class TGPAManager {
    public static GameApp mainActivity;
    public static Bundle savedBundle;
    public static TGPAManager instance;
    public static boolean initialized;
    public static PerformanceAdjuster performanceAdjuster;

    /**
     * Resets initialized, so Init must be called again after a new manager is created.
     */
    public TGPAManager(final GameApp mainActivity) {
        TGPAManager.mainActivity = mainActivity;
        TGPAManager.instance = this;
        TGPAManager.initialized = false;
        TGPAManager.performanceAdjuster = new PerformanceAdjuster();
    }

    /**
     * Returns early when no manager exists. Because initialized is set inside the posted runnable,
     * calls made right after Init can still be ignored.
     */
    public static void Init() {
        if(TGPAManager.mainActivity == null) {
            return;
        }
        TGPAManager.mainActivity.runOnUiThread(new Runnable(){
            public void run() {
                if(TGPAManager.performanceAdjuster == null) {   //未创建
                    TGPAManager.initialized = false;
                    return;
                }

                TGPAManager.performanceAdjuster.init(TGPAManager.mainActivity, "COC");
                TGPAManager.initialized = true;
            }
        });
    }

    public static void EnableLog(final boolean enable) {
        if(!TGPAManager.initialized) {
            return;
        }
        TGPAManager.performanceAdjuster.setLogAble(enable);
    }

    public static void EnableDebugMode() {
        if(!TGPAManager.initialized) {
            return;
        }
        TGPAManager.performanceAdjuster.enableDebugMode();
    }

    public static String GetDataFromTGPA(final String key, final String value) {
        if(!TGPAManager.initialized) {
            return "";
        }
        return TGPAManager.performanceAdjuster.getDataFromTGPA(key, value);
    }

    public void onCreate(final Bundle savedInstanceState) {
        TGPAManager.savedBundle = savedInstanceState;
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
