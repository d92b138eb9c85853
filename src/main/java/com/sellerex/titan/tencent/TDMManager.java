/*
 * Wraps the TDataMaster SDK behind static state. The constructor records the activity. initTDM
 * loads the native library and initializes the SDK on the UI thread. The lifecycle and setting
 * methods forward to the SDK only once initialized is true; until then the string getters return
 * "".
 */
package com.sellerex.titan.tencent;

import android.os.Bundle;

import com.sellerex.titan.GameApp;
import com.tdatamaster.tdm.TDataMaster;

public class TDMManager {
    public static GameApp mainActivity;
    public static Bundle savedBundle;
    public static TDMManager instance;
    public static boolean initialized;

    /**
     * Creating a manager resets initialized, so initTDM has to run again after construction.
     */
    public TDMManager(final GameApp mainActivity) {
        TDMManager.mainActivity = mainActivity;
        TDMManager.instance = this;
        TDMManager.initialized = false;
    }

    /**
     * Does nothing if no manager has been constructed yet. The flag is set later inside the posted
     * runnable, so lifecycle and setting calls made before it runs are skipped.
     */
    public static void initTDM() {
       if(TDMManager.mainActivity == null) {
            return;
        }
        TDMManager.mainActivity.runOnUiThread(new Runnable(){
            public void run() {
                if(TDMManager.initialized) {
                    return;
                }

                try{
                    // A load failure is only printed; initialize() is still called, and its result
                    // alone sets the flag.
                    System.loadLibrary("TDataMaster");
                } catch(Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }

                TDMManager.initialized = TDataMaster.getInstance().initialize();
            }
        });
    }

    public void onCreate(final Bundle savedInstanceState) {
        TDMManager.savedBundle = savedInstanceState;
    }

    public void onStart() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onStart();
        }
    }
    public void onResume() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onResume();
        }
    }

    public void onPause() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onPause();
        }
    }

    public void onStop() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onStop();
        }
    }

    public void onDestroy() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onDestroy();
        }
    }

    public void onRestart() {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().onRestart();
        }
    }

    public static String getTDMSDKVersion(){	
	    return (TDMManager.initialized)?TDataMaster.getInstance().getTDMSDKVersion():"";
    }

    public static void setLogLevel(final int logLevel) {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().setLogLevel(logLevel);
        }
    }

    public static void enableReport(final boolean enable) {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().enableReport(enable);
        }
    }

    public static void enableDeviceInfo(final boolean enable) {
        if(TDMManager.initialized) {
            TDataMaster.getInstance().enableDeviceInfo(enable);
        }
    }

    /**
     * Both this getter and getOAID return "" whatever the SDK state is.
     */
    public static String getCAID(){
        return "";
    }

    public static String getOAID(){
        return "";
    }

    public static String getTDMUID(){
        return TDMManager.initialized?TDataMaster.getInstance().getTDMUID():"";
    }  
}
