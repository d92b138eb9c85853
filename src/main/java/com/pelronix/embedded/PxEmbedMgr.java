/*
 * Static manager for an embedded native engine. StartUp records the calling thread, builds an
 * asset-loading and logging listener, and passes the font, screen and cache settings to
 * PxEmbedNative.Startup; on success it starts a main-looper tick. Each tick first drains the queue
 * filled by runOnUiThread, then calls a native frame tick, then reposts itself after the rest of
 * the interval. Font options are plain static fields that StartUp reads, so they must be set
 * before it, and several calls refuse any thread but the start thread. StartUp and ShutDown are
 * reference-counted, and ShutDown clears the tick, MetaVM, listener and context only when native
 * shutdown returns 0.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelronix.embedded.Native.PxEmbedNative;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

@Keep
public class PxEmbedMgr {

    /**
     * Held weakly so this field does not keep a finished Activity alive; StartUp and SetActivity
     * replace it, and ShutDown resets it to an empty reference.
     */
    private static WeakReference<Activity> gActivity = new WeakReference<>(null);
    
    /**
     * Application context of the StartUp activity; the asset listener and both clipboard methods
     * read it, and ShutDown sets it back to null.
     */
    private static Context gContext;
    private static Handler gTickHandle = null;
    private static Runnable gRunnable = null;

    /**
     * These font options are read once, by StartUp, and handed to native startup;
     * NativeFontAbility and SystemFontAbility refuse to change them while the engine runs.
     */
    private static boolean gBeSupportNativeFont = true;
    private static boolean gBeSupportSystemFont = false;
    private static PxSystemFontLoadType gEmLoadSystemFontType = PxSystemFontLoadType.EPxSystemFontLoadAll;
    private static boolean gBeLoadSystemInAsync = false;
    private static String gStrSystemFontDefaultFontFamily = "";
    private static int gIntSystemFontDefaultSize = 0;
    private static boolean gBeSystemFontSupportFallBackFont = true;
    private static String gStrLibName = "";
    private static int gDpiRatio = 0;
    private static String gStrCachePath = null;
    private static PxMetaVm gPxMetaVm = null;
    /**
     * Set by StartUp from the display density and stays 1.0 until then.
     */
    private static float gNumDpiRatio = 1.0f;
    /**
     * Tick period in ms; StartUp raises any value below 10 to 16.
     */
    private static int gIntervalMS = 20;

    private static Handler gMainTickTimer = null;
    private static Runnable gMainRunnable = null;
    private static com.pelronix.embedded.Native.IPxNativeEmbedListener gIPxNativeEmbedListener = null;

    /**
     * Thread id recorded by the first StartUp; IsSafeThread compares the current thread against
     * it.
     */
    private static long gMgrStartTid = 0;
    /**
     * StartUp calls not yet matched by ShutDown, counted from the first successful start.
     */
    private static int gIntStartUpCount = 0;

    /**
     * Sent to native startup, so SetCoreLibVersionTag must run before StartUp to reach the engine.
     */
    private static int gIntCoreLibVersionTag = 3;

    /**
     * Guards gRunnables, which executeUiRunnables swaps for a new list rather than clearing.
     */
    private static Object gRunnablesLock = new Object();
    private static List<Runnable> gRunnables = new LinkedList<>();

    /**
     * The one view made by MainThreadCreatePxViewToMainUI; this class touches it only inside
     * main-looper runnables.
     */
    static PxView gPxEmbedView = null;


    /**
     * Both registrations are attempted even if the first fails, and the results combine as 0 both
     * succeeded, 1 only the a2.PxFontMgr call succeeded, 2 only the native call succeeded, -2
     * neither, -1 called off the start thread.
     */
    public static int AddFontByBuffer(String strFontName, byte[] aryData) {
        if(!IsSafeThread()) {
            PxLog.Error("PxEmbedMgr AddFontByBuffer must call same as StartUp thread");
            return -1;
        }

        boolean bRet1 = a2.PxFontMgr.J().a(strFontName, aryData);
        boolean bRet2 = PxEmbedNative.AddInnerFontByBuffer(strFontName, aryData) == 0;

        if (bRet1 && bRet2) {
            return 0;
        }
        else if (!bRet1) {
            return bRet2 ? 2 : -2;//字体两个模块均未添加成功，返回-2
        }
        else {
            return 1;//字体管理类添加成功，返回1
        }
    }

    /**
     * Same result codes as AddFontByBuffer, for a font file path; bEnsureUsed goes only to the
     * native call.
     */
    public static int AddFontByPath(String strFontName, String strFontPath, boolean bEnsureUsed) {
        if(!IsSafeThread()) {
            PxLog.Error("PxEmbedMgr AddFontByPath must call same as StartUp thread");
            return -1;
        }

        boolean bRet1 = a2.PxFontMgr.J().b(strFontName, strFontPath);
        boolean bRet2 = PxEmbedNative.AddInnerFontByPath(strFontName, strFontPath, bEnsureUsed) == 0;

        if (bRet1 && bRet2) {
            return 0;
        }
        else if (!bRet1) {
            return bRet2 ? 2 : -2;//字体两个模块均未添加成功，返回-2
        }
        else {
            return 1;//字体管理类添加成功，返回1
        }
    }

    public static boolean BeEnableKeyboardOverlay() {
        return PxKeyboardOverlay.c() == PxKeyboardOverlayMode.Cover;
    }

    /**
     * Tick entry for an app that started the engine off the main thread: it runs only on the start
     * thread, and it returns on the main thread, where the looper tick already renders.
     */
    public static void FrameTick() {
        if(!IsSafeThread()) {
            return;
        }

        if(PxEmbedNative.IsInMainThread()) {
            return;
        }

        if(!IsStartUp()) {
            return;
        }

        PxEmbedNative.MainFrameTick();
    }

    public static Activity GetActivity() {
        return gActivity.get();
    }

    public static String GetCachePath() {
        return gStrCachePath;
    }

    /**
     * Returns an empty string when there is no clip, the clip has no items, or the first item has
     * no text; it needs gContext from StartUp, since GetMainContext is null before it.
     */
    public static String GetClipboard() {
        ClipboardManager cm = (ClipboardManager)GetMainContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(null != cm) {
            if(cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
                if (null != text) {
                    return text.toString();
                }
            }
        }
        return "";
    }

    public static int GetCoreLibVersionTag() {
        return gIntCoreLibVersionTag;
    }

    public static float GetDPIRatio() {
        return gNumDpiRatio;
    }

    public static String GetLibName() {
        return gStrLibName;
    }

    public static Context GetMainContext() {
        return gContext;
    }

    public static String GetNativeFontDefaultFontFamily() {
        return a2.PxFontMgr.J().i();
    }

    public static int GetNativeFontDefaultFontSize() {
        return a2.PxFontMgr.J().j();
    }

    public static String GetSystemFontDefaultFontFamily() {
        return gStrSystemFontDefaultFontFamily;
    }

    public static int GetSystemFontDefaultFontSize() {
        return gIntSystemFontDefaultSize;
    }

    /**
     * Returns null when the engine is not started or no MetaVM can be made; getMetaVM(null)
     * creates one on first use, so the first call may also wait on the ready query with its 5000
     * timeout.
     */
    public static String HotUpdate(String url, int timeout) {
        if(IsStartUp()) {
            PxMetaVm metavm = getMetaVM(null);
            if (null != metavm) {
                return metavm.d(url, metavm.f(), timeout);
            }
        } else {
            PxLog.Error("PxEmbedMgr HotUpdate not startup!!!");
        }
        return null;
    }

    /**
     * True only on the thread recorded by the first StartUp; before any StartUp the stored id is
     * 0.
     */
    public static boolean IsSafeThread() {
        return gMgrStartTid == Thread.currentThread().getId();
    }

    public static boolean IsStartUp() {
        return PxEmbedNative.IsStartUp();
    }

    /**
     * Posts to the main looper, so any thread may call it; the start check runs when the task
     * runs, not at call time. An existing view is removed before the new one replaces it, and
     * c(entrance) runs only after the view is added to the content layout.
     */
    public static void MainThreadCreatePxViewToMainUI(@NonNull final Activity activity, final int left, final int top, final int width, final int height, final boolean show_soft_keyboard_when_click, final boolean focus, final String entrance) {
        Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!IsStartUp())
                    return;
                FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
                if (gPxEmbedView != null) {
                    layout.removeView(gPxEmbedView);
                    gPxEmbedView = null;
                }
                gPxEmbedView = new PxView(activity);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
                lp2.setMargins(left, top, 0, 0);
                gPxEmbedView.setLayoutParams(lp2);
                gPxEmbedView.b(show_soft_keyboard_when_click, focus);
                layout.addView(gPxEmbedView);
                gPxEmbedView.c(entrance);
            }
        });
    }

    /**
     * A call when no view exists does nothing.
     */
    public static void MainThreadDeletePxViewToMainUI(@NonNull final Activity activity) {
        Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gPxEmbedView != null) {
                    FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
                    layout.removeView(gPxEmbedView);
                    gPxEmbedView = null;
                }
            }
        });
    }

    /**
     * Runs ShutDown on the main looper, so the final ShutDown passes its thread check only when
     * StartUp also ran on the main thread.
     */
    public static void MainThreadShutDown() {
        Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                ShutDown();
                ThreadUnInit();
            }
        });
    }

    /**
     * Running StartUp on the main looper makes the main thread the recorded start thread;
     * ThreadInit runs first and acts only if the engine is already started.
     */
    public static void MainThreadStartUp(@NonNull final Activity activity, final int nInterval) {
        Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                ThreadInit();
                StartUp(activity, nInterval);
            }
        });
    }

    /**
     * Calls MainFrameTick on the start thread and MainUIFrameTick on any other, then reposts for
     * the rest of the interval: with 20 ms and a 7 ms frame the next run is 13 ms later, and a 30
     * ms frame reposts at once. Once the engine stops, it returns before reposting, which ends the
     * loop.
     */
    private static void MainUIFrameTick() {
        if(!IsStartUp()) {
            return;
        }

        long begin = System.currentTimeMillis();

        if(IsSafeThread()) {
            PxEmbedNative.MainFrameTick();
        } else {
            PxEmbedNative.MainUIFrameTick();
        }

        long consume = System.currentTimeMillis() - begin;
        // ShutDown nulls the timer, so a tick finishing after it does not repost.
        if (null != gMainTickTimer) {
            gMainTickTimer.postDelayed(gMainRunnable, Math.max(0, gIntervalMS - consume));
        }
    }

    /**
     * Effective only before StartUp; once started it returns false and keeps the old value.
     */
    public static boolean NativeFontAbility(boolean bEnable) {
        if (IsStartUp()) {
            PxLog.Error("native font must register before StartUp");
            return false;
        }
        gBeSupportNativeFont = bEnable;
        return true;
    }

    public static void OnPaused(Activity ac) {
        if(!IsStartUp()) {
            return;
        }
    }

    public static void OnResumed(Activity ac) {
        if(!IsStartUp()) {
            return;
        }
    }

    public static void OnStarted(Activity ac) {
        if(!IsStartUp()) {
            return;
        }
    }

    public static void OnStopped(Activity ac) {
        if(!IsStartUp()) {
            return;
        }
    }

    /**
     * Replaces only the held activity; gContext stays the one StartUp set.
     */
    public static void SetActivity(Activity ac) {
        gActivity = new WeakReference<>(ac);
        PxKeyboardOverlay.j();
    }

    /**
     * Like GetClipboard, this needs gContext from StartUp.
     */
    public static void SetClipboard(String strText) {
        ClipboardManager cm = (ClipboardManager)GetMainContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(null != cm) {
            cm.setPrimaryClip(ClipData.newPlainText(null, strText));
        }
    }

    public static void SetCoreLibVersionTag(int tag) {
        gIntCoreLibVersionTag = tag;
    }

    public static void SetEnableKeyboardOverlay(boolean bEnable) {
        PxKeyboardOverlay.i((bEnable) ? PxKeyboardOverlayMode.Cover : PxKeyboardOverlayMode.NoCover);
    }

    public static void SetLibName(String strName) {
        gStrLibName = strName;
    }

    public static void SetNativeFontDefaultFontFamily(String strFamilyName) {
        a2.PxFontMgr.J().L(strFamilyName);
    }

    public static void SetNativeFontDefaultFontSize(int nSize) {
        a2.PxFontMgr.J().M(nSize);
    }

    /**
     * Stored for the next StartUp and pushed to native at once if already started; the size setter
     * below works the same way.
     */
    public static void SetSystemFontDefaultFontFamily(String strFontFamilyName) {
        gStrSystemFontDefaultFontFamily = strFontFamilyName;
        if (IsStartUp()) {
            PxEmbedNative.nativeSetInnerDefaultFont(gStrSystemFontDefaultFontFamily);
        }
    }

    public static void SetSystemFontDefaultFontSize(int nSize) {
        gIntSystemFontDefaultSize = nSize;
        if (IsStartUp()) {
            PxEmbedNative.nativeSetInnerDefaultFontSize(gIntSystemFontDefaultSize);
        }
    }

    /**
     * While other StartUp calls remain, it only decrements and returns 1. The last call must be on
     * the start thread, else -2; it destroys the MetaVM, then shuts the engine down, and clears
     * the tick, listener, activity and context only on return 0. Returns -3 when not started.
     */
    public static synchronized int ShutDown() {
        if(IsStartUp()) {
            --gIntStartUpCount;
            if (gIntStartUpCount > 0) {
                PxLog.Warn("PxEmbedMgr ShutDown gIntStartUpCount:" + gIntStartUpCount);
                return 1;
            }

            if(!IsSafeThread()) {
                PxLog.Error("PxEmbedMgr ShutDown must call same as StartUp thread");
                return -2;
            }

            if (null != gPxMetaVm) {
                gPxMetaVm.a(-1);
                // A later StartUp builds a new MetaVM instead of reusing the destroyed one.
                gPxMetaVm = null;
            }

            int nRet = PxEmbedNative.Shutdown();
            if(0 == nRet) {
                if(null != gMainTickTimer) {
                    gMainTickTimer.removeCallbacks(gMainRunnable);
                    gMainRunnable = null;
                    gMainTickTimer = null;
                }
                a2.PxFontMgr.m();
                PxKeyboardOverlay.j();
                gIPxNativeEmbedListener = null;
                gActivity = new WeakReference<>(null);
                gContext = null;
            } else {
                PxLog.Error("PxEmbedMgr ShutDown PxEmbedNative.Shutdown error ret:"+nRet);
            }
            return nRet;
        } else {
            PxLog.Warn("PxEmbedMgr ShutDown error not startup !!!!!!!!!!!!!!!!!!!!");
        }
        return -3;
    }

    /**
     * Delegates to the three-argument StartUp.
     */
    public static int StartUp(@NonNull final Activity activity, final int nInterval) {
        PxLog.Warn("This function has been deprecated. Use int StartUp(@NonNull Activity activity, int nInterval, String strSecretKey) instead.");
        return StartUp(activity, nInterval, "");
    }

    /**
     * Keeps the current fallback-font setting.
     */
    public static boolean SystemFontAbility(boolean bEnable, PxSystemFontLoadType emType, boolean bLoadAsync) {
        return SystemFontAbility(bEnable, emType, bLoadAsync, gBeSystemFontSupportFallBackFont);
    }

    public static void ThreadInit() {
        if(IsStartUp()) {
            PxEmbedNative.nativeThreadInit();
        } else {
            PxLog.Error("PxEmbedMgr ThreadInit not startup!!!");
        }
    }

    public static void ThreadUnInit() {
        if(IsStartUp()) {
            PxEmbedNative.nativeThreadUnInit();
        } else {
            PxLog.Error("PxEmbedMgr ThreadUnInit not startup!!!");
        }
    }

    public static String Version() {
        if(IsStartUp()) {
            return PxEmbedNative.Version();
        } else {
            PxLog.Warn("PxEmbedMgr Get Version error not startup");
            return "";
        }
    }

    /**
     * Runs queued tasks in insertion order on the main-looper tick, just before rendering, and
     * skips null entries. Other threads calling runOnUiThread wait while this runs. A task queued
     * by a running task goes to a fresh list and runs on the next tick.
     */
    public static void executeUiRunnables() {
        synchronized (gRunnablesLock) {
            List<Runnable> runnables = gRunnables;
            gRunnables = new LinkedList<>();
            for(ListIterator<Runnable> it = runnables.listIterator(); it.hasNext(); ) {
                Runnable run = it.next();
                if(null != run) {
                    run.run();
                }
            }
        }
    }

    /**
     * Creates the MetaVM lazily, and the listener is applied only at creation, so listeners from
     * later callers are ignored. If the ready query does not answer ok, the VM is destroyed and
     * null is returned, so the next call tries again.
     */
    public static PxMetaVm getMetaVM(PxMetaVmListener listener) {
        if(null == gPxMetaVm) {
            gPxMetaVm = new PxMetaVm();
            gPxMetaVm.e(listener);
            gPxMetaVm.c(true, -1);
            gPxMetaVm.b("asset://metaJs/applet_loader_entrance", -1);
            String strReady = gPxMetaVm.d("ready", gPxMetaVm.f(),5000);
            if (!strReady.equals("ok")) {
                gPxMetaVm.a(-1);
                gPxMetaVm = null;
                PxLog.Error("PxEmbedMgr getMetaVM Create MetaVM failed " + strReady);
            }
        }
        return gPxMetaVm;
    }

    /**
     * Only a tick, or a direct executeUiRunnables call, drains this queue, so tasks added before
     * StartUp wait for its first tick.
     */
    public static void runOnUiThread(Runnable task) {
        synchronized (gRunnablesLock) {
            gRunnables.add(task);
        }
    }

    /**
     * While started, a repeat call only bumps the count and returns 0, changing no setting and not
     * the start thread. A first call records this thread, builds the listener, cache folder and
     * display values, and passes every stored font option to native startup; on 0 it starts the
     * tick loop.
     */
    public static synchronized int StartUp(@NonNull final Activity activity, final int nInterval/*ms*/, String strSecretKey) {
        if(IsStartUp()) {
            ++gIntStartUpCount;
            PxLog.Warn("PxEmbedMgr StartUp gIntStartUpCount:"+gIntStartUpCount);
            return 0;
        }

        gMgrStartTid = Thread.currentThread().getId();

        // a declines every request, b serves app assets, and c forwards log lines to PxLog.
        gIPxNativeEmbedListener = new com.pelronix.embedded.Native.IPxNativeEmbedListener() {
            @Override
            public boolean a(int nRespId, String strPath, int nRequestId) {
                return false;
            }

            @Override
            public boolean b(int nRespId, String strPath, int nRequestId, com.pelronix.embedded.Native.PxResourceResponse response) throws IOException {
                boolean bRet = false;
                InputStream is = null;
                if(null != PxEmbedMgr.gContext) {
                    try{
                        if (strPath.startsWith("http")) {
                            return false;
                        }

                        if (strPath.length() > 2048) {
                            return false;
                        }
                        if (strPath.startsWith("asset://")) {
                            strPath = strPath.substring(8);//8: "asset://".length()
                        }
                        is = PxEmbedMgr.gContext.getAssets().open(strPath);
                        if (null != is) {
                            // True is returned only when at least one byte was read and handed to
                            // response.a; an empty asset gives false.
                            int nRetCount = is.available();
                            if (nRetCount > 0) {
                                byte[] bytes = new byte[nRetCount];
                                is.read(bytes);
                                response.a(nRespId, strPath, nRequestId, bytes);
                                bRet = true;
                                is.close();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // asset missing or unreadable: keep the result reached so far
                    } finally {
                        if (null != is)
                            is.close();
                    }
                }
                return bRet;
            }

            @Override
            public boolean c(PxLogLevel emLevel, PxLogType emType, String strMessage) {
               return PxLog.OutPutLog(emLevel, emType, strMessage);
            }
        };

        // The cache folder is a "pelronix" folder under the path from PxPathHelper.a.
        gStrCachePath = PxPathHelper.a(activity) + "/pelronix";
        File localfile = new File(gStrCachePath);
        if(!localfile.exists()){
            localfile.mkdir();
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthpixels = metrics.widthPixels;
        int heightpixels = metrics.heightPixels;
        // Example: densityDpi 320 gives 320 / 72 = 4.44.
        gNumDpiRatio = metrics.densityDpi / 72.0f;

        gContext = activity.getApplicationContext();
        gActivity = new WeakReference<>(activity);

        //启动点，需要参数如下
        //activity，引擎内部绘制需要获取启动的activity
        //nInterval渲染间隔，单位ms, 如果低于10ms，自动设置为16ms
        //strSecretKey，传给引擎启动的密钥字符串
        int nRet = PxEmbedNative.Startup(gContext, gIPxNativeEmbedListener, gStrCachePath, gIntCoreLibVersionTag, widthpixels, heightpixels, gBeSupportNativeFont, GetNativeFontDefaultFontFamily(), GetNativeFontDefaultFontSize(), gBeSupportSystemFont, gEmLoadSystemFontType.ordinal(), gBeLoadSystemInAsync, gStrSystemFontDefaultFontFamily, gIntSystemFontDefaultSize, gBeSystemFontSupportFallBackFont, gStrLibName, strSecretKey);
        if(0 == nRet) {
            //启动成功
            gIntStartUpCount = 1;
            a2.PxFontMgr.J();/*init*/
            gMainTickTimer = new Handler(Looper.getMainLooper());
            gMainRunnable = new Runnable() {
                @Override
                public void run() {
                    //在渲染前执行队列里面的runnable
                    executeUiRunnables();
                    //主线程渲染
                    MainUIFrameTick();
                }
            };
            // Example: nInterval 5 gives 16 ms, while 33 stays 33.
            gIntervalMS = (nInterval < 10) ? 16 : nInterval;
            // Posted rather than run directly, so the first tick runs on the main looper even when
            // StartUp runs elsewhere.
            gMainTickTimer.post(gMainRunnable);

            if(!PxEmbedNative.IsInMainThread()) {
                PxLog.Warn("PxEmbedMgr StartUp not in main UI thread, need custom to call FrameTick");
            }
        } else {
            PxLog.Warn("PxEmbedMgr StartUp error Code: "+nRet);
        }
        return nRet;
    }

    /**
     * All four values are read only by StartUp, so they are refused once the engine runs.
     */
    public static boolean SystemFontAbility(boolean bEnable, PxSystemFontLoadType emType, boolean bLoadAsync, boolean bSupport) {
        if (IsStartUp()) {
            PxLog.Error("system font must register before StartUp");
            return false;
        }
        gBeSupportSystemFont = bEnable;
        gEmLoadSystemFontType = emType;
        gBeLoadSystemInAsync = bLoadAsync;
        gBeSystemFontSupportFallBackFont = bSupport;
        return true;
    }
}
