// Stand-in for the in-game activity platform SDK: a plain host that keeps what it is given and
// calls the init args' delegates where the calls imply them; fonts are loaded from the activity's
// assets. It shows no views.
package com.vasd.gamelet.api;

import android.app.Activity;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps fonts, session data and open app windows in static fields; openApp and closeApp report
 * each window as a JSON rectangle to the init args' view delegates, and close shuts all open apps
 * in opening order.
 */
public final class GameletAPI {
    private static Activity activity;
    private static GameletInitArgs initArgs;
    private static final Map<String, Typeface> fonts = new HashMap<>();
    private static String defaultFont;
    private static EGameletEnvironment environment;
    private static String userData;
    // appId -> window info, in opening order
    private static final Map<String, String> openApps = new LinkedHashMap<>();
    private static final Map<String, Boolean> appVisibility = new HashMap<>();

    private GameletAPI() {
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void initialize(GameletInitArgs args) {
        initArgs = args;
    }

    public static void addFont(String name, String path) {
        fonts.put(name, Typeface.createFromAsset(activity.getAssets(), path));
    }

    public static void setDefaultFont(String name) {
        defaultFont = name;
    }

    public static void open(EGameletEnvironment env, String data) {
        environment = env;
        userData = data;
    }

    public static void openApp(String appId, String appLocalData, ViewInfo viewInfo) {
        String windowInfo = windowInfo(viewInfo);
        openApps.put(appId, windowInfo);
        appVisibility.put(appId, true);
        if (initArgs != null) {
            initArgs.OnViewCreatedDelegate(appId, windowInfo);
        }
    }

    public static void closeApp(String appId) {
        if (!openApps.containsKey(appId)) {
            return;
        }
        String windowInfo = openApps.remove(appId);
        appVisibility.remove(appId);
        if (initArgs != null) {
            initArgs.OnViewAboutToDestroyDelegate(appId, windowInfo);
        }
    }

    public static void setAppVisibility(String appId, boolean visible) {
        appVisibility.put(appId, visible);
    }

    public static void refreshUserData(String data) {
        userData = data;
        if (initArgs != null) {
            initArgs.OnRefreshUserDataDelegate();
        }
    }

    /**
     * Loops the message straight back to the host's own message delegate as JSON with appId and
     * content fields.
     */
    public static void sendMessageToApp(String appId, String msg) {
        if (initArgs == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("content", msg);
            initArgs.OnSDKMessageDelegate(json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void close() {
        List<String> appIds = new ArrayList<>(openApps.keySet());
        for (String appId : appIds) {
            closeApp(appId);
        }
    }

    public static void deinitialize() {
        activity = null;
        initArgs = null;
        fonts.clear();
        defaultFont = null;
        environment = null;
        userData = null;
        openApps.clear();
        appVisibility.clear();
    }

    private static String windowInfo(ViewInfo viewInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("x", viewInfo.x);
            json.put("y", viewInfo.y);
            json.put("width", viewInfo.width);
            json.put("height", viewInfo.height);
            json.put("visible", true);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
