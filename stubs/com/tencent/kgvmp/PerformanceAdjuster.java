// Stand-in for the device performance service SDK: answers from a few device facts read at init;
// each call logs one line under the tag "PerformanceAdjuster".
package com.tencent.kgvmp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Before init, getDataFromTGPA returns an empty string. After init, the keys model, manufacturer,
 * sdk and cores return values captured once at init, and any other key returns the value argument.
 */
public class PerformanceAdjuster {
    private static final String TAG = "PerformanceAdjuster";

    private Context context;
    private String gameName;
    private boolean initialized;
    private final Map<String, String> deviceFacts = new HashMap<>();

    public PerformanceAdjuster() {
    }

    public void init(Context context, String gameName) {
        this.context = context;
        this.gameName = gameName;
        deviceFacts.put("model", Build.MODEL);
        deviceFacts.put("manufacturer", Build.MANUFACTURER);
        deviceFacts.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        deviceFacts.put("cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        initialized = true;
        Log.d(TAG, "init(" + gameName + ")");
    }

    public void setLogAble(boolean enable) {
        Log.d(TAG, "setLogAble(" + enable + ")");
    }

    public void enableDebugMode() {
        Log.d(TAG, "enableDebugMode()");
    }

    public String getDataFromTGPA(String key, String value) {
        Log.d(TAG, "getDataFromTGPA(" + key + ", " + value + ")");
        if (!initialized) {
            return "";
        }
        String fact = deviceFacts.get(key);
        return fact != null ? fact : value;
    }
}
