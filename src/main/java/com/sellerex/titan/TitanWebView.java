/*
 * Hosts one Android WebView in a full-window layer above the game's activity, driven from native
 * code through the native methods declared below. Public control methods post their work to the UI
 * thread with GameApp.runOnUiThread. WebView and gesture callbacks pass page events back to native
 * code through GameApp.runOnView. A JavaScript bridge is injected at every page start:
 * window.bridge is built from the registered function names and data, and its calls reach this
 * object's postMessage as window.messageHandler, which answers each call's promise through
 * window.__bridgeCallbacks. init must run first, because it creates the layout, clients and
 * WebView that every other method uses.
 */
package com.sellerex.titan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TitanWebView {
    /**
     * The live WebView; renderer recovery replaces it, and it is null when WebView construction
     * threw in createWebView.
     */
    public WebView m_webView;
    /**
     * Set by show and reapplied to a WebView recreated after the renderer died.
     */
    public ViewGroup.MarginLayoutParams m_lastLayoutParams;
    /**
     * Set only by loadURL, not loadHTML, and reloaded after renderer recovery.
     */
    public String m_lastLoadedUrl;
    /**
     * When this and m_wasLandscape are both true, show rotates the geometry into portrait and
     * moveView skips its animation.
     */
    public boolean m_forcePortrait;
    public boolean m_wasLandscape;
    /**
     * Enables the pan soft-input mode in show and the resizing in visibleDisplayFrameListener.
     */
    public boolean m_trackVisibleDisplayFrame;
    public TitanWebChromeClient m_titanWebChromeClient;
    /**
     * Reused between layout passes so the previous size can be compared with the new one; it
     * starts empty, at 0x0.
     */
    public final Rect visibleDisplayFrame = new Rect();
    /**
     * Concurrent collections, because register/unregister change them on the calling thread while
     * injectBridge iterates them from onPageStarted.
     */
    public Set<String> m_bridgeFunctions = ConcurrentHashMap.newKeySet();
    /**
     * Values are spliced into the script as raw JavaScript expressions, not as quoted strings.
     */
    public Map<String, String> m_bridgeData =  new ConcurrentHashMap<>();
    /**
     * The chooser callback the page is waiting on; only one is held at a time.
     */
    public ValueCallback<Uri[]> m_filePathCallback;
    /**
     * Captured by show when the view was not visible, and restored by hide and hideAfterAnimation.
     */
    public int m_originalSoftInputMode;

    /**
     * Implemented natively; the callbacks in this class call these through GameApp.runOnView,
     * except postMessage, whose returned string resolves the page's promise.
     */
    public native void hideNative();
    public native boolean shouldOverrideUrlLoading(String url);
    public native void onPageStarted(String url);
    public native void onPageFinished(String url);
    public native void onReceivedError(String url);
    public native String postMessage(String type, String msgJson);
    public native void onSwipeRight();

    /**
     * Static, so at most one custom view is shown across all instances; the owner lets
     * hideCustomView reach the client that showed it.
     */
    public static View sm_videoView;
    public static TitanWebChromeClient sm_videoViewOwner;
    /**
     * Added to the window after m_webViewLayout, so it draws above the WebView.
     */
    public FrameLayout m_videoFrame;
    public WebChromeClient.CustomViewCallback m_videoCallback;
    public FrameLayout m_webViewLayout;
    /**
     * A per-instance cache written on the UI thread in onPageFinished, so canGoBack can answer
     * from any thread without touching the WebView.
     */
    public boolean sm_canGoBack;
    /**
     * Reset to 0 by close before its UI work runs.
     */
    public long objPtr = 0;

    public long getObjPtr()
    {
        return objPtr;
    }
    public void setObjPtr(long objPtr)
    {
        this.objPtr = objPtr;
    }

    public static boolean isInCustomView() { return sm_videoView != null; }
    /**
     * Does nothing when no custom view is shown; otherwise it delegates to the client that showed
     * it.
     */
    public static void hideCustomView()
    {
        if (sm_videoViewOwner == null)
            return;
        sm_videoViewOwner.onHideCustomView();
    }

    /**
     * Handles fullscreen custom views and file choosers, using the outer instance's video frame
     * and chooser callback.
     */
    public class TitanWebChromeClient extends WebChromeClient {
        public TitanWebView m_titanWebView;
        public TitanWebChromeClient(TitanWebView i_titanWebView) {
            m_titanWebView = i_titanWebView;
        }

        @Override
        public void onShowCustomView(View i_view, CustomViewCallback i_callback) {
            // A second request while any view is shown is refused at once by reporting it as
            // hidden.
            if (sm_videoView != null) {
                i_callback.onCustomViewHidden();
                return;
            }
            sm_videoView = i_view;
            sm_videoViewOwner = this;
            m_videoFrame.setVisibility(View.VISIBLE);
            m_videoFrame.addView(i_view);
            m_videoCallback = i_callback;
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is shown, so a repeated call does nothing.
            super.onHideCustomView();
            if (sm_videoView == null)
                return;

            m_videoFrame.setVisibility(View.GONE);

            sm_videoView.setVisibility(View.GONE);
            m_videoFrame.removeView(sm_videoView);
            // The callback is told only after the view is detached from the frame.
            m_videoCallback.onCustomViewHidden();

            // Clearing both statics lets the next onShowCustomView from any instance proceed.
            sm_videoView = null;
            sm_videoViewOwner = null;
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null, so the page is not left waiting when
            // a new one replaces it.
            if (m_filePathCallback != null) {
                m_filePathCallback.onReceiveValue(null);
            }
            m_filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                // The request code must match the one checked in ActivityResultListener.
                GameApp.getInstance().startActivityForResult(intent, 41019);
                GameApp.getInstance().addActivityResultListener(new ActivityResultListener());
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView that no chooser was shown, so the stored
                // callback is dropped without being called.
                m_filePathCallback = null;
                return false;
            }
            return true;
        }
    }

    /**
     * A one-shot listener: it answers one chooser result and then unregisters itself.
     */
    public class ActivityResultListener implements GameApp.OnActivityResultListener {
        private ActivityResultListener() {}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored, and the listener stays registered.
            if (requestCode == 41019) {
                if (m_filePathCallback != null) {
                    // Cancel delivers null and OK delivers the parsed URIs; any other result code
                    // clears the callback without calling it.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        m_filePathCallback.onReceiveValue(null);
                    } else if (resultCode == Activity.RESULT_OK) {
                        m_filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    }

                    m_filePathCallback = null;
                }
                GameApp.getInstance().removeActivityResultListener(this);
            }
        }
    }

    /**
     * Forwards page lifecycle, errors and navigation decisions to native code, and rebuilds the
     * WebView after its renderer dies.
     */
    public class TitanWebViewClient extends WebViewClient {
        public TitanWebView m_titanWebView;

        public TitanWebViewClient(TitanWebView i_titanWebView) {
            super();
            m_titanWebView = i_titanWebView;
        }

        @Override
        public void onPageStarted(WebView i_webView, final String i_url, Bitmap i_favicon) {
            super.onPageStarted(i_webView, i_url, i_favicon);

            // Injected on every page start, so each new document gets its own window.bridge.
            injectBridge(i_webView);
            final GameApp gameApp = GameApp.getInstance();

            gameApp.runOnView(new Runnable() {
                @Override
                public void run() {
                    m_titanWebView.onPageStarted(i_url);
                }
            });
        }

        /**
         * Builds and runs the bridge script; for example, function "buy" plus data "user" =
         * "{id:1}" yields window.bridge = {buy: function(params = '') { return
         * bridge.postMessage("buy", params); },user: {id:1},postMessage: function(name, body)
         * {...}};.
         */
        public final void injectBridge(WebView i_webView) {
            // The counter is kept across injections and pre-incremented, so the first callback id
            // ends in "_2".
            String script = "window.__bridgePostIndex = window.__bridgePostIndex || 1;";
            script += "window.bridge = {";

            StringBuilder sb = new StringBuilder();
            for (String functionName : m_bridgeFunctions) {
                sb.append(functionName);
                sb.append(": ");
                sb.append(toRegisterFunction(functionName));
                sb.append(",");
            }
            for (Map.Entry<String, String> dataEntry : m_bridgeData.entrySet()) {
                sb.append(dataEntry.getKey());
                sb.append(": ");
                sb.append(dataEntry.getValue());
                sb.append(",");
            }
            // Each entry's trailing comma stays valid, because postMessage always follows.
            script += sb.toString();
            script += "postMessage: function(name, body) {";
            script += "return new Promise((resolve, reject) => {";
            // A random prefix plus the counter keeps ids apart across reinjections of the bridge.
            script += "const callbackId = Math.random().toString() + '_' + (++window.__bridgePostIndex).toString();";
            script += "window.__bridgeCallbacks = window.__bridgeCallbacks || {};";
            script += "window.__bridgeCallbacks[callbackId] = resolve;";
            // Reaches the three-argument postMessage of this class, exposed as messageHandler by
            // createWebView.
            script += "window.messageHandler.postMessage(name, body, callbackId);";
            script += "});";
            script += "}};";
            // A page that set window.__bridgeResolve before the bridge existed gets it resolved
            // with the bridge once; the resolver is then deleted.
            script += "if (window.__bridgeResolve) {window.__bridgeResolve(window.bridge);delete window.__bridgeResolve;}console.log(\"TitanWebView window.bridge ready!\");";
            String finalScript = script;
            GameApp.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    i_webView.evaluateJavascript(finalScript, null);
                }
            });
        }

        @Override
        public void onPageFinished(WebView i_webView, final String i_url) {
            super.onPageFinished(i_webView, i_url);

            final GameApp gameApp = GameApp.getInstance();

            gameApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // canGoBack must be read on the UI thread, so the result is cached in
                    // sm_canGoBack.
                    sm_canGoBack = m_webView.canGoBack();
                }
            });

            gameApp.runOnView(new Runnable() {
                @Override
                public void run() {
                    m_titanWebView.onPageFinished(i_url);
                }
            });
        }

        @Override
        public void onReceivedError(WebView i_webView, int i_errorCode, final String i_description, final String i_failingUrl) {
            super.onReceivedError(i_webView, i_errorCode, i_description, i_failingUrl);
            onError(i_webView, i_errorCode, i_description, i_failingUrl);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView i_webView, WebResourceRequest i_request, WebResourceError i_error) {
            onError(i_webView, i_error.getErrorCode(), i_error.getDescription(), i_request.getUrl().toString());
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView i_webView, WebResourceRequest i_request, WebResourceResponse i_error) {
            super.onReceivedHttpError(i_webView, i_request, i_error);
            // HTTP failures use the status code as the error code, e.g. 404 with its reason
            // phrase.
            onError(i_webView, i_error.getStatusCode(), i_error.getReasonPhrase(), i_request.getUrl().toString());
        }

        /**
         * Reports only main-document failures: those where the current URL is null, about:blank or
         * equal to the failing URL. A failed image on a page at a different URL is not reported.
         */
        public final void onError(WebView i_webView, int i_errorCode, CharSequence i_description, String i_failingUrl) {
            String webViewUrl = i_webView.getUrl();

            if (webViewUrl == null || webViewUrl.equals("about:blank") || webViewUrl.equals(i_failingUrl)) {
                final GameApp gameApp = GameApp.getInstance();
                gameApp.runOnView(new Runnable() {
                    @Override
                    public void run() {
                        m_titanWebView.onReceivedError(i_failingUrl);
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView i_webView, final String i_url) {
            // The base result is discarded; native code decides, and true cancels the navigation.
            super.shouldOverrideUrlLoading(i_webView, i_url);
            return m_titanWebView.shouldOverrideUrlLoading(i_url);
        }

        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView i_webView, RenderProcessGoneDetail detail) {
            // Captured before the post, because the old WebView is destroyed before the new one
            // needs these values.
            final int visibility = i_webView.getVisibility();
            final float alpha = i_webView.getAlpha();

            if (GameApp.getInstance() != null) {
                GameApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_webViewLayout.removeView(m_webView);
                        m_webView.destroy();

                        m_webView = null;
                        // createWebView adds the replacement to m_webViewLayout with the same
                        // clients and JavaScript interface.
                        createWebView();

                        // createWebView leaves the field null when construction throws.
                        if (m_webView == null) {
                            return;
                        }

                        if (m_lastLayoutParams != null) {
                            m_webView.setLayoutParams(m_lastLayoutParams);
                        }

                        // Only URLs from loadURL come back; content from loadHTML is not restored.
                        if (m_lastLoadedUrl != null) {
                            m_webView.loadUrl(m_lastLoadedUrl);
                        }

                        m_webView.setVisibility(visibility);
                        m_webView.setAlpha(alpha);
                    }
                });
            }

            // returning true to prevent app from crashing
            return true;
        }
    }

    /**
     * Detects rightward flings and reports them to native code.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        public TitanWebView m_titanWebView;
        public GestureListener(TitanWebView i_titanWebView)
        {
            m_titanWebView = i_titanWebView;
        }
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Needs a rightward move above 120 and a horizontal speed above 200; e.g. x 100→250 at
            // velocityX 300 triggers, while any leftward fling never does.
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                final GameApp gameApp = GameApp.getInstance();
                gameApp.runOnView(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_titanWebView.onSwipeRight();
                    }
                });
            }
            // The fling is never reported as consumed.
            return false;
        }
    }

    /**
     * m_forcePortrait is set at once on the calling thread; the rest runs on the UI thread, and a
     * second call returns early once a WebView exists.
     */
    public void init(final boolean i_enableDebugging, final boolean i_forcePortrait) {
        final GameApp gameApp = GameApp.getInstance();
        m_forcePortrait = i_forcePortrait;

        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    return;
                }

                // Orientation is sampled once, at init; show and moveView rely on it.
                m_wasLandscape = (gameApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

                m_webViewLayout = new FrameLayout(gameApp);
                gameApp.getWindow().addContentView(m_webViewLayout, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Forced left-to-right so the margins set in show are measured from the left edge.
                m_webViewLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                // Must exist before createWebView, which installs it on the new WebView.
                m_titanWebChromeClient = new TitanWebChromeClient(TitanWebView.this);
                createWebView();

                // If construction failed, setup stops here: no layout listener and no video frame
                // are created.
                if (m_webView == null) {
                    return;
                }

                m_webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        visibleDisplayFrameListener();
                    }
                });

                // Starts GONE; onShowCustomView reveals it.
                m_videoFrame = new FrameLayout(gameApp);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                m_videoFrame.setVisibility(View.GONE);
                layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                gameApp.getWindow().addContentView(m_videoFrame, layoutParams);

                if (i_enableDebugging) {
                    // This setting is process-wide and affects every WebView.
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        });
    }

    /**
     * Runs on the UI thread and needs m_webViewLayout and m_titanWebChromeClient already set. The
     * new view starts invisible, transparent and at alpha 0 until show or setAlpha changes it.
     */
    public final void createWebView() {
        try {
            m_webView = new WebView(GameApp.getInstance());
        } catch (Exception e) {
            m_webView = null;
            return;
        }

        m_webView.setVisibility(View.INVISIBLE);
        m_webView.setBackgroundColor(Color.TRANSPARENT);
        m_webView.setAlpha(0.0f);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setDomStorageEnabled(true);
        m_webView.setWebViewClient(new TitanWebViewClient(this));
        m_webView.setWebChromeClient(m_titanWebChromeClient);
        // Exposes this object to page script as window.messageHandler; only methods annotated with
        // @JavascriptInterface can be called.
        m_webView.addJavascriptInterface(this, "messageHandler");

        // The parent FrameLayout gives it FrameLayout.LayoutParams, a MarginLayoutParams subclass,
        // which show and visibleDisplayFrameListener depend on.
        m_webViewLayout.addView(m_webView);
    }

    public void close() {
        final Activity gameApp = GameApp.getInstance();
        // Cleared on the calling thread, before any of the UI work below runs.
        objPtr = 0;

        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide posts its own runnable, so its alpha, visibility and keyboard changes run
                // after this runnable finishes.
                hide();

                m_webView.removeJavascriptInterface("messageHandler");
                m_webView.clearCache(true);
                // The view stays in its layout showing about:blank; its parent is hidden instead.
                m_webView.loadUrl("about:blank");
                m_webView.freeMemory();
                ((View)m_webView.getParent()).setVisibility(View.GONE);
            }
        });
    }

    public void loadURL(final String i_url) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView != null) {
                    m_webView.loadUrl(i_url);
                    // Recorded so renderer recovery can reload it.
                    m_lastLoadedUrl = i_url;
                }
            }
        });
    }

    public void loadHTML(final String i_html) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Base64 passes the UTF-8 bytes through loadData unchanged, so characters such as
                // '#' and '%' are not read as URL syntax.
                m_webView.loadData(Base64.encodeToString(i_html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html", "base64");
            }
        });
    }

    /**
     * Runs the code in the current page; the result is discarded.
     */
    public void eval(String i_code) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.evaluateJavascript(i_code, null);
            }
        });
    }

    /**
     * Called by page script on the WebView's JavaScript thread. The native call runs synchronously
     * there, and only the promise resolution is posted to the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void postMessage(String i_type, String i_msgJson, final String i_promiseId) {
        final String response = postMessage(i_type, i_msgJson);
        final GameApp gameApp = GameApp.getInstance();

        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote makes the response a JavaScript string literal, e.g. ok "x"
                // becomes "ok \"x\"". The callback entry is deleted after use.
                m_webView.evaluateJavascript("window.__bridgeCallbacks['" + i_promiseId + "'](" + JSONObject.quote(response) + ");delete window.__bridgeCallbacks['" + i_promiseId + "'];", null);
            }
        });
    }

    /**
     * For "buy" this returns function(params = '') { return bridge.postMessage("buy", params); };
     * params defaults to an empty string.
     */
    public static String toRegisterFunction(String i_functionName) {
        String registerFunction = "function(params = '') { return bridge.postMessage(\"";
        registerFunction += i_functionName;
        registerFunction += "\", params); }";
        return registerFunction;
    }

    /**
     * The set makes later page loads include the function; the script patches the page already
     * loaded. A duplicate name leaves the set unchanged but still re-runs the script.
     */
    public void registerBridgeFunction(final String i_functionName) {
        m_bridgeFunctions.add(i_functionName);

        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "window.bridge = window.bridge || {};";
                script += "window.bridge." + i_functionName + " = " + toRegisterFunction(i_functionName) + ";";
                m_webView.evaluateJavascript(script, null);
            }
        });
    }

    public void unregisterBridgeFunction(final String i_functionName) {
        m_bridgeFunctions.remove(i_functionName);

        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "delete window.bridge." + i_functionName + ";";
                m_webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * The value is a JavaScript expression, e.g. "42" or "'abc'"; registering the same name again
     * replaces the stored value.
     */
    public void registerBridgeData(final String i_dataName, final String i_dataValue) {
        m_bridgeData.put(i_dataName, i_dataValue);

        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "window.bridge = window.bridge || {};";
                script += "window.bridge." + i_dataName + " = " + i_dataValue + ";";
                m_webView.evaluateJavascript(script, null);
            }
        });
    }

    public void unregisterBridgeData(final String i_dataName) {
        m_bridgeData.remove(i_dataName);

        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "delete window.bridge." + i_dataName + ";";
                m_webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Returns 0 when the WebView's context is not an Activity.
     */
    public final int getSoftInputMode() {
        int softInputMode = 0;

        Context context = m_webView.getContext();
        if (context instanceof Activity) {
            softInputMode = ((Activity)context).getWindow().getAttributes().softInputMode;
        }

        return softInputMode;
    }

    /**
     * Does nothing when the context is not an Activity.
     */
    public final void setSoftInputMode(int i_softInputMode) {
        Context context = m_webView.getContext();
        if (context instanceof Activity) {
            ((Activity)context).getWindow().setSoftInputMode(i_softInputMode);
        }
    }

    /**
     * A percentage, where 100 is normal size.
     */
    public void setTextZoom(final int i_zoom) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null || m_webView.getSettings() == null)
                    return;
                m_webView.getSettings().setTextZoom(i_zoom);
            }
        });
    }

    public void disableTextZoom() {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null || m_webViewLayout == null || m_webView.getSettings() == null || m_webViewLayout.getContext() == null) {
                    return;
                }
                // Dividing by the system font scale cancels it; e.g. fontScale 1.3 gives 100/1.3 =
                // 76.9, truncated to 76.
                m_webView.getSettings().setTextZoom((int)((100) / m_webViewLayout.getContext().getResources().getConfiguration().fontScale));
            }
        });
    }

    /**
     * Inputs are in game-view units and are divided by the view's scale; i_alpha only chooses
     * between VISIBLE and INVISIBLE, and the view's alpha is left unchanged.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void show(final int i_x, final int i_y, final int i_width, final int i_height, final float i_alpha) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A show while already shown keeps the mode saved by the first one.
                if (m_webView.getVisibility() != View.VISIBLE) {
                    m_originalSoftInputMode = getSoftInputMode();
                }

                if (m_trackVisibleDisplayFrame) {
                    // & binds tighter than |, so only the adjust bits are replaced by ADJUST_PAN;
                    // e.g. 0x15 & ~0xF0 = 0x05, then | 0x20 gives 0x25.
                    setSoftInputMode(m_originalSoftInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }

                m_webView.setVisibility(i_alpha > 0.0f ? View.VISIBLE : View.INVISIBLE);
                ((View)m_webView.getParent()).setVisibility(i_alpha > 0.0f ? View.VISIBLE : View.INVISIBLE);

                // Without margin params, only visibility is updated.
                if(!(m_webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    return;
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_webView.getLayoutParams();
                // E.g. i_x 200 at scaleX 2 gives leftMargin 100.
                float scaleX = GameApp.getInstance().getView().getScaleX();
                float scaleY = GameApp.getInstance().getView().getScaleY();

                if (!m_forcePortrait || !m_wasLandscape) {
                    params.width = (int)(i_width / scaleX);
                    params.height = (int)(i_height / scaleY);
                    params.leftMargin = (int)(i_x / scaleX);
                    params.topMargin = (int)(i_y / scaleY);
                } else {
                    // Forced portrait from a landscape start: the stage view is hidden, immersive
                    // flags are applied, and the axes are swapped, so show(10,20,800,400) at scale
                    // 1 gives width 400, height 800, left 20, top 10.
                    GameApp.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    setStageViewVisibility(View.INVISIBLE);
                    setSystemUiVisibility();

                    // Rotate
                    params.width = (int)(i_height / scaleY);
                    params.height = (int)(i_width / scaleX);
                    params.leftMargin = (int)(i_y / scaleY);
                    params.topMargin = (int)(i_x / scaleX);
                }

                // This is the same object the view holds; it is kept for renderer recovery.
                m_lastLayoutParams = params;
                m_webView.setLayoutParams(params);
            }
        });
    }

    /**
     * TranslateAnimation offsets are relative to the view's laid-out position and scaled like
     * show; the duration is in seconds, e.g. 0.25 becomes 250 ms. In forced-portrait mode there is
     * no animation, and any requested hide happens at once.
     */
    public void moveView(final float i_fromX, final float i_fromY, final float i_toX, final float i_toY, final float i_startAlpha, final float i_endAlpha, final float i_duration, final boolean i_hideAfter) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            public void run() {
                if (!m_forcePortrait || !m_wasLandscape)
                {
                    float scaleX = GameApp.getInstance().getView().getScaleX();
                    float scaleY = GameApp.getInstance().getView().getScaleY();
                    Animation animation = new TranslateAnimation((int)(i_fromX / scaleX), (int)(i_toX / scaleX), (int)(i_fromY / scaleY), (int)(i_toY / scaleY));
                    animation.setDuration((int)(i_duration * 1000.0f));
                    // Keeps the view drawn at the end offset after the animation finishes.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (i_hideAfter) {
                                hideAfterAnimation();
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
                    m_webView.startAnimation(animation);
                }
                else if (i_hideAfter)
                {
                    hideAfterAnimation();
                }
            }
        });
    }

    public void slideUp(View view)
    {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Changes alpha only; visibility still comes from show or hide.
     */
    public void setAlpha(final float i_alpha) {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.setAlpha(i_alpha);
            }
        });
    }

    /**
     * Must run on the UI thread. Unlike hide, it makes the view and its parent GONE and notifies
     * native code through hideNative.
     */
    public final void hideAfterAnimation() {
        m_webView.setVisibility(View.GONE);
        ((View)m_webView.getParent()).setVisibility(View.GONE);

        setSoftInputMode(m_originalSoftInputMode);

        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnView(new Runnable()
        {
            @Override
            public void run()
            {
                hideNative();
            }
        });
    }

    /**
     * Leaves the parent layout visible and does not call hideNative; INVISIBLE keeps the WebView's
     * layout space.
     */
    public void hide() {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.setAlpha(0.0f);
                m_webView.setVisibility(View.INVISIBLE);
                hideKeyboard();

                setSoftInputMode(m_originalSoftInputMode);
            }
        });
    }

    /**
     * Undoes the orientation request and the stage hiding done by show's forced-portrait branch,
     * using GameApp's stored requestedOrientation.
     */
    public static void restoreOrientation()
    {
        GameApp.getInstance().setRequestedOrientation(GameApp.getInstance().requestedOrientation);
        setStageViewVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread, from hide. It uses the WebView's window token, then reapplies
     * GameApp's system UI flags now and once more through the delayed variant with 2000.
     */
    public final void hideKeyboard() {
        final Activity app = GameApp.getInstance();
        InputMethodManager inputMethodManager = (InputMethodManager) app.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
        {
            inputMethodManager.hideSoftInputFromWindow(m_webView.getWindowToken(), 0);
        }

        m_webView.clearFocus();
        
        GameApp.getInstance().setSystemUiVisibility();
        GameApp.getInstance().setSystemUiVisibilityDelayed(2000);
    }

    /**
     * Reads the view directly rather than posting, and ignores alpha.
     */
    public boolean isVisible() {
        return m_webView.getVisibility() == View.VISIBLE;
    }

    public void goBack() {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.goBack();
            }
        });
    }

    public void reload() {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.reload();
            }
        });
    }

    /**
     * Reflects only the state at the last onPageFinished.
     */
    public boolean canGoBack() {
        return sm_canGoBack;
    }

    /**
     * Replaces any existing touch listener, including the one set by setIgnoreTouches.
     */
    public void addSwipeRightRecognizer() {
        final GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final GestureDetector detector = new GestureDetector(GameApp.getInstance(), new GestureListener(TitanWebView.this));
                m_webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Event was "consumed"
                        return detector.onTouchEvent(event);
                    }
                });
            }
        });
    }

    /**
     * When ignoring, every event is copied to the game view, and returning false lets the WebView
     * handle it too.
     */
    public void setIgnoreTouches(boolean i_ignore) {
        if(i_ignore) {
            final GameApp gameApp = GameApp.getInstance();
            gameApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Allow game to receive the gestures
                            gameApp.getView().dispatchTouchEvent(event);
                            return false;
                        }
                    });
                }
            });
        } else {
            // Runs on the calling thread, not posted, and removes any listener, including the
            // swipe recognizer.
            m_webView.setOnTouchListener(null);
        }
    }

    /**
     * '+' also becomes a space, e.g. "a%20b+c" gives "a b c"; "" is returned only if UTF-8 is
     * reported unsupported.
     */
    public String decodeURL(String url) {
        String decoded = "";
        try {
            decoded = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return decoded;
    }

    /**
     * Sticky immersive fullscreen flags, set on the WebView itself.
     */
    public final void setSystemUiVisibility() {
        m_webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Does nothing if the window has no view with id stage.
     */
    public static void setStageViewVisibility(int visibility)
    {
        View view = GameApp.getInstance().getWindow().findViewById(R.id.stage);
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }

    /**
     * Runs on every global layout but resizes only when the visible frame's size changed; e.g. a
     * keyboard shrinking the frame height from 2000 to 1200 makes the WebView 1200 tall, pinned to
     * the top. The first call resizes unless the frame is 0x0.
     */
    public final void visibleDisplayFrameListener() {
        if (m_trackVisibleDisplayFrame) {
            int previousHeight =  visibleDisplayFrame.height();
            int previousWidth =  visibleDisplayFrame.width();
            
            m_webViewLayout.getWindowVisibleDisplayFrame(visibleDisplayFrame);

            int newHeight = visibleDisplayFrame.height();
            int newWidth = visibleDisplayFrame.width();
            if (previousHeight != newHeight || previousWidth != newWidth) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)m_webView.getLayoutParams();
                params.height = newHeight;
                params.width = newWidth;
                params.gravity = Gravity.TOP;

                m_webView.requestLayout();
            }
        }
    }

    /**
     * A plain field write; it affects the next show and the next layout pass.
     */
    public void setTrackVisibleDisplayFrameEnabled(boolean i_enabled) {
        m_trackVisibleDisplayFrame = i_enabled;
    }
}
