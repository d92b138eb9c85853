/*
 * Tests TitanWebView under Robolectric inside a started GameAppTencent activity. setUp clears the
 * static video view fields, builds the activity, calls init and idles the main looper, because the
 * web view's work is posted there; tests likewise idle before asserting. Assertions read the
 * WebView through ShadowWebView (last URL, evaluated JavaScript, load data, clients) together with
 * the engine lines gathered by EngineOutput. The cases cover placement by show and moveView, the
 * JavaScript bridge, error reporting, the file chooser, the custom video view, gestures, render
 * process recovery, forced portrait and settings.
 */
package com.sellerex.titan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sellerex.titan.tencent.GameAppTencent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TitanWebViewTest {
    @Rule public final EngineOutput engine = new EngineOutput();
    private GameAppTencent app;
    private TitanWebView web;

    @Before
    public void setUp() {
        // These static fields outlive a test, so a custom view left by one test would otherwise
        // carry into the next.
        TitanWebView.sm_videoView = null;
        TitanWebView.sm_videoViewOwner = null;
        app = Robolectric.buildActivity(GameAppTencent.class).setup().get();
        web = new TitanWebView();
        web.init(false, false);
        // Runs the work posted by init; the engine lines it produces are then cleared.
        idle();
        engine.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView shadow() {
        return shadowOf(web.m_webView);
    }

    /**
     * Left margin, top margin, width and height of the WebView, in that order.
     */
    private List<Integer> box() {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) web.m_webView.getLayoutParams();
        return asList(p.leftMargin, p.topMargin, p.width, p.height);
    }

    @Test
    public void pageIsShownLoadedBridgedAndHidden() {
        ViewGroup content = app.findViewById(android.R.id.content);
        assertSame(web.m_webViewLayout, web.m_webView.getParent());
        // The web layout sits at index 1 of the content view and the video frame at index 2, above
        // it.
        assertSame(web.m_webViewLayout, content.getChildAt(1));
        assertSame(web.m_videoFrame, content.getChildAt(2));

        app.getView().setScaleX(2f);
        app.getView().setScaleY(0.5f);
        web.show(100, 50, 400, 300, 1f);
        web.setAlpha(0.8f);
        idle();
        // Coordinates are divided by the stage view's scale: x 100/2 = 50, y 50/0.5 = 100, width
        // 400/2 = 200, height 300/0.5 = 600.
        assertEquals(asList(50, 100, 200, 600), box());
        assertEquals(View.VISIBLE, web.m_webView.getVisibility());
        assertEquals(0.8f, web.m_webView.getAlpha(), 0f);

        web.registerBridgeFunction("buy");
        web.registerBridgeData("level", "7");
        // Makes the shadow run the page start and finish callbacks on the next load, and the
        // bridge script is evaluated on those callbacks.
        shadow().performSuccessfulPageLoadClientCallbacks();
        web.loadURL("http://x/");
        idle();
        assertEquals("http://x/", shadow().getLastLoadedUrl());
        // Functions are listed first, then data with its raw value (the "7" appears unquoted),
        // then postMessage.
        assertTrue(shadow().getLastEvaluatedJavascript().contains(
                "window.bridge = {buy: " + TitanWebView.toRegisterFunction("buy") + ",level: 7,postMessage: "));
        assertEquals(asList("onPageStarted(http://x/)", "onPageFinished(http://x/)"), engine.lines());

        engine.clear();
        ((TitanWebView) shadow().getJavascriptInterface("messageHandler")).postMessage("buy", "{\"id\":'1'}", "p1");
        idle();
        assertEquals(asList("postMessage(buy, {\"id\":'1'})"), engine.lines());
        // the engine's answer keeps its quotes inside a well-formed string literal
        assertEquals("window.__bridgeCallbacks['p1'](\"buy:{\\\"id\\\":'1'}\");delete window.__bridgeCallbacks['p1'];",
                shadow().getLastEvaluatedJavascript());

        // '#' and '%' are page text, not URL syntax
        web.loadHTML("<p>#1 is 100%</p>");
        idle();
        // The HTML is loaded as base64, so it is never parsed as a URL.
        assertEquals("base64", shadow().getLastLoadData().encoding);
        assertEquals("<p>#1 is 100%</p>", new String(Base64.decode(shadow().getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        web.eval("f()");
        engine.clear();
        idle();
        assertEquals("f()", shadow().getLastEvaluatedJavascript());
        // Advancing the looper clock by 500 ms lets the move run to its end; the WebView is then
        // expected to be gone and hideNative() to have reached the engine.
        web.moveView(0, 0, 100, 0, 1f, 1f, 0.1f, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, web.m_webView.getVisibility());
        assertEquals(asList("hideNative()"), engine.lines());

        // Closing is expected to zero the alpha, remove the bridge interface, load about:blank and
        // hide the layout.
        web.close();
        idle();
        assertEquals(0f, web.m_webView.getAlpha(), 0f);
        assertNull(shadow().getJavascriptInterface("messageHandler"));
        assertEquals("about:blank", shadow().getLastLoadedUrl());
        assertEquals(View.GONE, web.m_webViewLayout.getVisibility());
    }

    @Test
    public void errorsReachTheEngineOnlyForThePagesOwnUrl() {
        TitanWebView.TitanWebViewClient client = (TitanWebView.TitanWebViewClient) shadow().getWebViewClient();
        // No page is loaded yet, and an error for an arbitrary URL is still expected to reach the
        // engine.
        client.onReceivedError(web.m_webView, -2, "none", "http://a/");
        web.loadURL("http://x/");
        idle();
        // An error for a sub-resource of the loaded page is not reported; only the error for the
        // page's own URL, on the next line, is.
        client.onReceivedError(web.m_webView, -2, "other", "http://x/img.png");
        client.onReceivedError(web.m_webView, -2, "own", "http://x/");
        web.loadURL("about:blank");
        idle();
        // After about:blank is loaded, errors for other URLs are reported again.
        client.onReceivedError(web.m_webView, -2, "blank", "http://b/");
        idle();
        assertEquals(asList("onReceivedError(http://a/)", "onReceivedError(http://x/)",
                "onReceivedError(http://b/)"), engine.lines());
    }

    @Test
    public void fileChooserResultComesThroughActivityResultListeners() {
        List<Object> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        WebChromeClient.FileChooserParams chooser = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        WebChromeClient chrome = shadow().getWebChromeClient();
        // The count before the chooser opens, used to check that the listener it adds is removed
        // once its result arrives.
        int listeners = app.activityResultListeners.size();

        assertTrue(chrome.onShowFileChooser(web.m_webView, callback, chooser));
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        ((GameApp) app).onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(0, results.size());
        shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
        // A cancelled result is delivered to the callback as a single null.
        assertEquals(asList((Object) null), results);
        assertEquals(listeners, app.activityResultListeners.size());
    }

    @Test
    public void customViewIsShownOnceAndHidden() {
        WebChromeClient chrome = shadow().getWebChromeClient();
        List<String> hidden = new ArrayList<>();
        View video = new View(app);
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        // While a custom view is shown, a second request is turned down at once: its hide callback
        // runs and the first view stays.
        chrome.onShowCustomView(new View(app), () -> hidden.add("second"));
        assertEquals(View.VISIBLE, web.m_videoFrame.getVisibility());
        assertSame(video, web.m_videoFrame.getChildAt(0));
        assertEquals(asList("second"), hidden);

        // Hiding removes the shown view, hides the frame and only then runs the first view's
        // callback.
        TitanWebView.hideCustomView();
        assertEquals(View.GONE, web.m_videoFrame.getVisibility());
        assertEquals(0, web.m_videoFrame.getChildCount());
        assertEquals(asList("second", "first"), hidden);
    }

    @Test
    public void swipeRightAndIgnoredTouches() {
        TitanWebView.GestureListener gestures = web.new GestureListener(web);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        gestures.onFling(down, MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 100, 10, 0), 900, 0);
        // Both flings share the same speed and time. The 90 px move is ignored and the 190 px move
        // is reported, so the swipe threshold lies between them.
        gestures.onFling(down, MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 200, 10, 0), 900, 0);
        idle();
        assertEquals(asList("onSwipeRight()"), engine.lines());

        List<MotionEvent> stage = new ArrayList<>();
        // The stage view's listener records each touch that reaches it.
        app.getView().setOnTouchListener((v, e) -> stage.add(e));
        web.setIgnoreTouches(true);
        idle();
        web.m_webView.dispatchTouchEvent(down);
        web.setIgnoreTouches(false);
        web.m_webView.dispatchTouchEvent(down);
        // Exactly one of the two dispatched touches is expected to reach the stage.
        assertEquals(1, stage.size());
    }

    @Test
    public void renderProcessGoneReloadsInANewWebViewAtTheShownPlace() {
        web.show(100, 50, 400, 300, 1f);
        web.setAlpha(0.8f);
        web.loadURL("http://x/");
        idle();
        WebView old = web.m_webView;
        // Returning true claims the crash. After idling, a new WebView is expected in the same
        // layout, with the old one destroyed and the last URL, visibility, alpha and place
        // restored.
        assertTrue(shadow().getWebViewClient().onRenderProcessGone(old, null));
        idle();
        assertNotSame(old, web.m_webView);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertSame(web.m_webViewLayout, web.m_webView.getParent());
        assertEquals("http://x/", shadow().getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.m_webView.getVisibility());
        assertEquals(0.8f, web.m_webView.getAlpha(), 0f);
        // The raw show values, because this test leaves the stage scale at 1.
        assertEquals(asList(100, 50, 400, 300), box());
        // a later show places the web view from the corner of a layout that still fills the content
        web.show(0, 0, 800, 600, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View layout = web.m_webViewLayout;
        // The layout stays at the content's top-left corner and keeps its full width; only the
        // WebView inside it moves.
        assertEquals(asList(0, 0, ((View) layout.getParent()).getWidth()),
                asList(layout.getLeft(), layout.getTop(), layout.getWidth()));
    }

    @Test
    public void forcedPortraitInLandscapeRotatesAndRestores() {
        // The landscape qualifier must be set before the new TitanWebView is built with
        // init(false, true).
        RuntimeEnvironment.setQualifiers("+land");
        web = new TitanWebView();
        web.init(false, true);
        web.show(100, 50, 400, 300, 1f);
        web.moveView(0, 0, 100, 0, 1f, 1f, 5f, true);
        idle();
        // In forced portrait the placement from show(100, 50, 400, 300) is rotated: x and y swap
        // to 50 and 100, and width and height swap to 300 and 400.
        assertEquals(asList(50, 100, 300, 400), box());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.getRequestedOrientation());
        // The stage view is hidden while the forced portrait is active.
        assertEquals(View.INVISIBLE, app.getView().getVisibility());
        assertEquals(asList("hideNative()"), engine.lines());

        TitanWebView.restoreOrientation();
        // Restoring goes back to the orientation the activity itself keeps in
        // requestedOrientation.
        assertEquals(app.requestedOrientation, app.getRequestedOrientation());
        assertEquals(View.VISIBLE, app.getView().getVisibility());
    }

    @Test
    public void textZoomVisibleFrameAndDecoding() {
        web.setTextZoom(150);
        web.setTrackVisibleDisplayFrameEnabled(true);
        idle();
        assertEquals(150, web.m_webView.getSettings().getTextZoom());
        // A global layout pass makes the tracked visible frame available; the WebView then fills
        // that frame from 0, 0.
        web.m_webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(web.visibleDisplayFrame.width() > 0);
        assertEquals(asList(0, 0, web.visibleDisplayFrame.width(), web.visibleDisplayFrame.height()), box());
        // Percent escapes are decoded: %20 becomes a space and %2F a slash.
        assertEquals("a b/c", web.decodeURL("a%20b%2Fc"));
    }
}
