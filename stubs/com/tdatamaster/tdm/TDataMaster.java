// Stand-in for the analytics SDK: reports nothing; each call logs one line under the tag
// "TDataMaster" so that what reached it can be read back.
package com.tdatamaster.tdm;

import android.util.Log;

import java.util.UUID;

/**
 * A single shared instance holds the uid: getTDMUID returns an empty string until initialize runs,
 * and each initialize call replaces the uid with a fresh random UUID.
 */
public class TDataMaster {
    private static final String TAG = "TDataMaster";
    private static final String VERSION = "stand-in-1.0";
    private static final TDataMaster INSTANCE = new TDataMaster();

    private String uid = "";

    private TDataMaster() {
    }

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public boolean initialize() {
        uid = UUID.randomUUID().toString();
        Log.d(TAG, "initialize()");
        return true;
    }

    public void onStart() {
        Log.d(TAG, "onStart()");
    }

    public void onResume() {
        Log.d(TAG, "onResume()");
    }

    public void onPause() {
        Log.d(TAG, "onPause()");
    }

    public void onStop() {
        Log.d(TAG, "onStop()");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    public void onRestart() {
        Log.d(TAG, "onRestart()");
    }

    public String getTDMSDKVersion() {
        Log.d(TAG, "getTDMSDKVersion()");
        return VERSION;
    }

    public void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel(" + level + ")");
    }

    public void enableReport(boolean enable) {
        Log.d(TAG, "enableReport(" + enable + ")");
    }

    public void enableDeviceInfo(boolean enable) {
        Log.d(TAG, "enableDeviceInfo(" + enable + ")");
    }

    public String getTDMUID() {
        Log.d(TAG, "getTDMUID()");
        return uid;
    }
}
