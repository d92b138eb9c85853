/*
 * Bridges Java and a native embedded engine through JNI. Static wrappers forward view, script-VM,
 * font, logging and lifecycle calls to native methods, and the CallJava* methods are invoked back
 * from native code. A created view or VM has its Java listener bound in an id-keyed map, so later
 * native callbacks can route by id to the right object. A zero result from a destroy call removes
 * that binding, and a zero Shutdown clears every map and the engine listener stored by Startup.
 * Most view callbacks are delivered on the Android main thread, directly or by posting to the main
 * looper, while VM callbacks run on whichever thread native code calls from.
 */
package com.pelronix.embedded.Native;

import a2.PxFontMgr;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.e_2;
import com.pelronix.embedded.f_2;
import com.pelronix.embedded.h_2;
import com.pelronix.embedded.i_2;
import com.pelronix.embedded.k_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Keep annotation stops code shrinkers from removing or renaming this class and its members.
 * Native code reaches the CallJava* callbacks and binds the native methods through JNI by name and
 * signature, so renaming, re-signing or removing any of them breaks that link at runtime.
 */
@Keep
public class PxEmbedNative {

    /**
     * The platform maps this base name to the shared library file name that the static block
     * loads. Changing it changes which library is searched for.
     */
    static String libName = "PxEmbedded";
    static {
        // A failed load is only logged, so the class still initializes. The failure shows up
        // later, when the first native method is called and throws UnsatisfiedLinkError.
        try
        {
            // libPxEmbedded.so
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            PxLog.Error(e.toString());
            PxLog.Error(libName + "PxEmbedNative library not loaded and required!  ");
        }
    }

    public static void EnableJniLog(boolean enable){
        nativeEnableJniLog(enable);
    };
    /**
     * Only the enum's ordinal crosses to native code, so native code depends on the declaration
     * order of b_2. Reordering its constants silently switches a different group.
     */
    public static void SwitchJniLogGroup(com.pelronix.embedded.b_2 eGroup, boolean enable){
        nativeSwitchJniLogGroup(eGroup.ordinal(), enable);
    };
    /**
     * Same ordinal contract as the group switch, here on the declaration order of c_2.
     */
    public static void SwitchJniLogType(com.pelronix.embedded.c_2 eType, boolean enable){
        nativeSwitchJniLogType(eType.ordinal(), enable);
    }
    public static void EnableJniLogToJava(boolean enable){
        nativeEnableJniLogToJava(enable);
    };

    /**
     * Font registration codes come straight from native. This wrapper neither checks nor
     * translates them.
     */
    public static int AddInnerFontByBuffer(String strFontName, byte[] pFontData){
        return nativeAddInnerFontByBuffer(strFontName, pFontData);
    };
    public static int AddInnerFontByPath(String strFontName, String strFilePath, boolean bBinary){
        return nativeAddInnerFontByPath(strFontName, strFilePath, bBinary);
    };

    /**
     * Only a positive id counts as success. In that case a c_2 is built from the two Java objects
     * and bound under the id, so later paint data and callbacks for that id can find it. A zero or
     * negative id is returned unchanged and nothing is bound.
     */
    public static int ViewCreate(h_2 uJavaView, z1.f_2 uJavaResource, Surface pSurface, int nWidth, int nHeight, float fDensityScale, boolean bHWAccelerate) {
            int nViewId = nativeViewCreate(pSurface, nWidth, nHeight, fDensityScale, bHWAccelerate);
            if (nViewId > 0) {
                c_2 uListener = new c_2(uJavaView, uJavaResource);
                BindViewListener(nViewId, uListener);
            }
            return nViewId;
    };
    /**
     * The binding is removed only when native returns 0. Any other result leaves the listener
     * bound, so callbacks for this id still route to it.
     */
    public static int ViewDestroy(int nViewId) {
        int nRet = nativeViewDestroy(nViewId);
        if (nRet == 0)
            RemoveViewListenerById(nViewId);
        return nRet;
    };
    public static int ViewLoadUrl(int nViewId, String szUrl) {
        return nativeViewLoadUrl(nViewId, szUrl);
    };
    public static int ViewLoadData(int nViewId, byte[] szData, String szType) {
        return nativeViewLoadData(nViewId, szData, szType);
    }
    public static void ViewUpdateScreenSize(int nViewId, int nWidth, int nHeight) {
        nativeViewUpdateScreenSize(nViewId, nWidth, nHeight);
    };

    public static int ViewUpdateSize(int nViewId, int nWidth, int nHeight) {
        return nativeViewUpdateSize(nViewId, nWidth, nHeight);
    };

    /**
     * Unlike ViewPostMessage, which returns only an int status, this hands back the native String
     * result to the caller.
     */
    public static String ViewSendMessage(int nViewId,  String szMessage, int nLen) {
        return nativeViewSendMessage(nViewId, szMessage, nLen);
    };
    public static int ViewPostMessage(int nViewId, String szMessage, int nLen) {
        return nativeViewPostMessage(nViewId, szMessage, nLen);
    };

    public static boolean ViewTouchEvent(int nViewId, int nTouchType, int nPoint0Id, int nPoint0X, int nPoint0Y) {
        return nativeViewTouchEvent(nViewId, nTouchType, nPoint0Id, nPoint0X, nPoint0Y);
    };
    public static boolean ViewMouseEvent(int nViewId, int nType, int nWValue,
                                  int nLValue, int nButton, int nX, boolean bIsAsyncMsg) {
        return nativeViewMouseEvent(nViewId, nType, nWValue, nLValue, nButton, nX, bIsAsyncMsg);
    };

    public static boolean ViewKeyEvent(int nViewId, int nCode) {
        return nativeViewKeyEvent(nViewId, nCode);
    };
    public static int ViewKeyBoardInput(int nViewId, String wstrText, boolean bIsCompose, boolean bIsComplete, boolean bIsSpecial) {
        return nativeViewKeyBoardInput(nViewId, wstrText, bIsCompose, bIsComplete, bIsSpecial);
    }

    /**
     * Unlike ViewDestroy, this leaves the listener binding in place whatever native returns.
     */
    public static int ViewClose(int nViewId) {
        int nRet = nativeViewClose(nViewId);
        return nRet;
    };

    public static void ViewPause(int nViewId) {
        nativeViewPause(nViewId);
    }
    public static void ViewResume(int nViewId) {
        nativeViewResume(nViewId);
    }


    /**
     * bLoadAllLibs is a boxed Boolean that is unboxed for the native call, so it must be non-null
     * or a NullPointerException is thrown before native code runs. As with views, only a positive
     * id gets a listener bound.
     */
    public static int ScriptVMCreate(i_2 uJavaVMEvent, boolean bAutoFreeScript, Boolean bLoadAllLibs, int nMaxJsonLevel) {
        int nVMId = nativeVMCreate(bAutoFreeScript, bLoadAllLibs, nMaxJsonLevel);
        if (nVMId > 0) {
            BindVmListener(nVMId, uJavaVMEvent);
        }
        return nVMId;
    }
    /**
     * The VM listener is unbound only on a zero result. Any other result keeps it, so callbacks
     * can still reach it.
     */
    public static int ScriptVMDestroy(int nVMId, int nFlags) {
        int nRet = nativeVMDestroy(nVMId, nFlags);
        if (nRet == 0)
            RemoveVmListenerById(nVMId);
        return nRet;
    }
    public static int ScriptVMFrameTick(int nVMId) {
        return nativeVMFrameTick(nVMId);
    }
    /**
     * Forwards to nativeVMClose. Unlike ScriptVMDestroy, it never touches the listener binding.
     */
    public static int ScriptVMFrameClose(int nVMId, int flags) {
        return nativeVMClose(nVMId, flags);
    }
    public static int ScriptVMDoBuffer(int nVMId, byte[] szData, String strContext, boolean bCompressed, int flags) {
        return nativeVMDoBuffer(nVMId, szData, strContext, bCompressed, flags);
    }
    public static int ScriptVMDoFile(int nVMId, String szPath, int flags) {
        return nativeVMDoFile(nVMId, szPath, flags);
    }
    public static int ScriptVMPostMessage(int nVMId, String szMessage, int nLen) {
        return nativeVMPostMessage(nVMId, szMessage, nLen);
    }
    /**
     * Looper.myLooper() returns null on a thread that has no looper, so such a thread compares
     * unequal to the main looper and is reported as not the main thread. Native code receives that
     * flag along with the message.
     */
    public static int ScriptVMPostMessageSafeThread(int nVMId, String szMessage, int nLen) {
        Looper looper = Looper.myLooper();
        Looper MainLooper = Looper.getMainLooper();
        boolean bInMainThread = looper == MainLooper;
        return nativeVMPostMessageSafeThread(nVMId, szMessage, nLen, bInMainThread);
    }
    /**
     * nWaitMs is passed through as the native timeout in milliseconds, and the String reply is
     * returned unchanged.
     */
    public static String ScriptVMSendMessage(int nVMId,  String szMessage, int nLen, int nWaitMs) {
        return nativeVMSendMessage(nVMId, szMessage, nLen, nWaitMs);
    }

    /**
     * Same main-thread detection as the posting variant, added to the blocking send with its
     * timeout.
     */
    public static String ScriptVMSendMessageSafeThread(int nVMId,  String szMessage, int nLen, int nWaitMs) {
        Looper looper = Looper.myLooper();
        Looper MainLooper = Looper.getMainLooper();
        boolean bInMainThread = looper == MainLooper;
        return nativeVMSendMessageSafeThread(nVMId, szMessage, nLen, nWaitMs, bInMainThread);
    }

    public static void BackGround() {
        nativeBackGround();
    }
    public static void ForeGround() {
        nativeForeGround();
    }
    public static boolean ScriptVMAttachCurrentThread(int nVmId) {
        return nativeVMAttachCurrentThread(nVmId);
    }
    public static boolean ScriptVMDetachCurrentThread(int nVmId) {
        return nativeVMDetachCurrentThread(nVmId);
    }

    /**
     * The synchronized wrapper makes each single get, put, remove or clear atomic. This matters
     * because lookups happen both on the main thread and on native callback threads. A containsKey
     * followed by put is still two separate steps.
     */
    static private Map<Integer, c_2> gMapViewBind = Collections.synchronizedMap(new HashMap<Integer, c_2>());
    /**
     * Unlike the view map, this is a plain HashMap. Every access in this class takes gLockForVm
     * first.
     */
    static private Map<Integer, i_2> gMapVmBind = new HashMap<>();
    static private Lock gLockForVm = new ReentrantLock();
    /**
     * gIntBaseId is the last id handed out fresh, and gListCacheId holds ids returned through
     * FreeId for reuse. ClearAll resets both.
     */
    static private int gIntBaseId = 0;
    static private List<Integer> gListCacheId = new ArrayList<>();

    /**
     * Called only after a successful Shutdown. It drops the view and VM bindings, the id pool and
     * the engine listener, so later lookups return null and the CallJavaMgr* callbacks see no
     * listener.
     */
    private static void ClearAll(){
        gMapViewBind.clear();

        gLockForVm.lock();
        gMapVmBind.clear();
        gLockForVm.unlock();

        gListCacheId.clear();
        gIntBaseId = 0;
        gINativeEmbedListener = null;
    }

    /**
     * Recycled ids are handed out first, oldest first; otherwise the counter is pre-incremented,
     * so ids start at 1. Example: from a fresh state the calls return 1, 2, 3; after FreeId(2),
     * the next call returns 2 and the one after returns 4.
     */
    private static int GetFreeId() {
        if (gListCacheId.size() > 0) {
            Integer nId = gListCacheId.remove(0);
            return nId;
        }
        return ++gIntBaseId;
    };

    /**
     * The id goes to the end of the list, so reuse is first in, first out. No duplicate check is
     * made, so an id freed twice is handed out twice by GetFreeId.
     */
    private static void FreeId(int nId) {
        gListCacheId.add(new Integer(nId));
    };

    /**
     * On a duplicate id, the first binding is kept and an error is logged. Either way the map size
     * is returned, so the result is not a success flag.
     */
    private static int BindViewListener(int nViewId, c_2 uBaseView) {
        if (gMapViewBind.containsKey(nViewId))
        {
            PxLog.Error("BindViewListener error gMapViewBind.containsKey nViewId:" + nViewId);
            return gMapViewBind.size();
        }
        gMapViewBind.put(nViewId, uBaseView);
        return gMapViewBind.size();
    }

    /**
     * Returns true only when a binding existed for the id.
     */
    private static boolean RemoveViewListenerById(int nViewId) {
        return gMapViewBind.remove(nViewId) != null;
    }

    /**
     * Public lookup used by every view callback. It returns null for an id that was never bound or
     * has already been unbound.
     */
    public static c_2 FindViewListenerById(int nViewId) {
        return gMapViewBind.get(nViewId);
    }

    /**
     * The duplicate rule matches BindViewListener: the existing listener wins. try/finally keeps
     * the lock from staying held if logging throws.
     */
    private static int BindVmListener(int nVmId, i_2 uVmEvent) {
        int nSize = 0;
        gLockForVm.lock();
        try
        {
            if (gMapVmBind.containsKey(nVmId))
            {
                PxLog.Error("BindVmListener error gMapVmBind.containsKey nVmId:" + nVmId);
            }
            else
            {
                gMapVmBind.put(nVmId, uVmEvent);
            }
            nSize = gMapVmBind.size();
        } finally {
            gLockForVm.unlock();
        }
        return nSize;
    }

    /**
     * The return sits inside try, so the finally block unlocks after remove has produced its
     * result.
     */
    private static boolean RemoveVmListenerById(int nVmId) {
        gLockForVm.lock();
        try
        {
            return gMapVmBind.remove(nVmId) != null;
        }
        finally {
            gLockForVm.unlock();
        }
    }

    /**
     * Returns null both for an unknown id and for an id bound to a null listener.
     * ContainsVmListenerById is the way to tell these two cases apart.
     */
    public static i_2 FindVmListenerById(int nVmId) {
        i_2 uIVmEve = null;
        gLockForVm.lock();
        try
        {
            uIVmEve = gMapVmBind.get(nVmId);
        } finally {
            gLockForVm.unlock();
        }
        return uIVmEve;
    }

    /**
     * This distinguishes an absent key from a key mapped to null. CallJavaVmOnDestroy relies on
     * that to avoid logging "not found" for a VM that was bound with a null listener.
     */
    public static boolean ContainsVmListenerById(int nVmId) {
        gLockForVm.lock();
        try
        {
            return gMapVmBind.containsKey(nVmId);
        }
        finally {
            gLockForVm.unlock();
        }
    }

    /**
     * Set by Startup and cleared by ClearAll. It is read by CallJavaMgrLog,
     * CallJavaMgrStartLoadFile and CallJavaMgrStopLoadFile, which do nothing useful while it is
     * null.
     */
    static private IPxNativeEmbedListener gINativeEmbedListener = null;

    /**
     * The listener is stored before nativeStartup runs, so logging or file-load callbacks made
     * during startup already find it. context must be non-null because its AssetManager is fetched
     * here. Native code is also told whether startup happens on the main thread, and the two
     * reserved strings are forwarded as given.
     */
    public static int Startup(Context context, IPxNativeEmbedListener IEngine, String strRootPath, int nDeviceWidth, int nDeviceHeight, int nDeviceDPI, boolean bLogEnable,
                              String strLocalFontsDir,
                              int nFontSizePt,
                              boolean bPelroNixProfile,
                              int nVmNumLimit,
                              boolean bAllowExtDebug,
                              String strExtDebugDevToolID,
                              int nNetDebugPort,
                              boolean bScriptDebug,
                              String strReserve1,
                              String strReserve2
    ) {
        gINativeEmbedListener = IEngine;
        return nativeStartup(context, context.getAssets(), strRootPath, nDeviceWidth, nDeviceHeight, nDeviceDPI, IsInMainThread(), bLogEnable, strLocalFontsDir, nFontSizePt, bPelroNixProfile,nVmNumLimit, bAllowExtDebug, strExtDebugDevToolID,nNetDebugPort, bScriptDebug, strReserve1, strReserve2);
    }
    public static String Version() {
        return nativeVersion();
    };

    /**
     * State is cleared only on a zero result, so a failed shutdown leaves the bindings and
     * listener intact.
     */
    public static int Shutdown() {
        int nRet = nativeShutdown();
        if (nRet == 0)
        {
            ClearAll();
        }
        return nRet;
    }
    /**
     * A null from native is turned into an empty string, so callers never receive null here.
     */
    public static String GetInnerDefaultFont() {
        String strRet = nativeInnerGetDefaultFont();
        return strRet == null ? "" : strRet;
    };
    public static int SetInnerDefaultFont(String strFontName) {
        return nativeSetInnerDefaultFont(strFontName);
    }
    public static int InnerGetDefaultFontSize() {
        return nativeInnerGetDefaultFontSize();
    }
    public static int SetInnerDefaultFontSize(int nFontSize) {
        return nativeSetInnerDefaultFontSize(nFontSize);
    }

    public static boolean IsStartUp() {
        return nativeIsStartUp();
    };

    /**
     * Compares the main looper's thread with the current thread object. A worker thread without a
     * Looper correctly yields false.
     */
    public static boolean IsInMainThread()
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }

    /**
     * The task is always posted, even from the main thread, so it runs on a later looper pass and
     * never inline. The method returns true without waiting. An IOException from the task is
     * printed; other unchecked exceptions are not caught and propagate out of run() on the main
     * thread.
     */
    public static boolean CallInMainThread(@NonNull MainThreadTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    try {
                        task.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return true;
    }
    /**
     * The delayed form of CallInMainThread, used by the destroy and external-close callbacks to
     * push work past the current native call even when already on the main thread.
     */
    private static boolean CallInMainThreadDelay(MainThreadTask task, int nDelayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    try {
                        task.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, nDelayMs); // Delay in milliseconds

        return true;
    }

    /**
     * execute may throw IOException, which the posting helpers catch. Implementations may also
     * declare no exception, as most anonymous tasks here do.
     */
    public interface MainThreadTask {
        void execute() throws IOException;
    }

    public static void MainFrameTick() {
        nativeMainFrameTick();
    }

    public static void MainUIFrameTick() {
        nativeMainUIFrameTick();
    }


    /**
     * Assembles a little-endian int, with ch1 as the lowest byte. Masking with 0xFF stops sign
     * extension: without it, byte -1 would become 0xFFFFFFFF before shifting. Example: bytes 0x10,
     * 0x27, 0x00, 0x00 give 0x2710 = 10000.
     */
    public static int byte2int(byte ch1, byte ch2, byte ch3, byte ch4) {
        return (ch1 & 0xFF) | (ch2 & 0xFF) << 8 | (ch3 & 0xFF) << 16 | (ch4 & 0xFF) << 24;
    }

    /**
     * Reads byP[nIndex] through byP[nIndex + 3], so the caller must ensure four bytes remain. The
     * literal -2 is how the byte 0xFE appears as a signed Java byte. On a mismatch the four bytes
     * are logged as signed decimals.
     */
    private static boolean CheckViewData(byte[] byP, int nIndex) {
        if(byP[nIndex] != 'V' || byP[nIndex + 1] != '4' || byP[nIndex + 2] != 18 || byP[nIndex + 3] != -2) {
            PxLog.Debug("CheckViewData data error:" + byP[nIndex] + " " + byP[nIndex + 1] + " " + byP[nIndex + 2] + " " + byP[nIndex + 3]);
            return false;
        }
        return true;
    }

    // header (4 bytes) + nViewId +     nViewDataLen +      pData
    // 'V' '4' 0x12 0xFE  int            int             byte[nViewDataLen]
    private static void ViewPaintDataInSafe(byte[] byP, int nViewPaintDataLen) {
        // Records are walked from the start of byP. The walk stops at the first record whose
        // header fails the check or when fewer than 12 bytes remain, and any trailing bytes after
        // that are ignored.
        int nPos = 0;

        while(true)
        {
            int nLeftDataLen = nViewPaintDataLen - nPos;
            // 12 is the fixed record header: 4 marker bytes plus two 4-byte ints. Checking the
            // length first keeps CheckViewData and byte2int inside nViewPaintDataLen.
            if(nLeftDataLen >= 12 && CheckViewData(byP, nPos)) {

                // Both the view id and the payload length are read as little-endian ints from the
                // 8 bytes after the marker.
                int nViewId = byte2int(byP[nPos + 4], byP[nPos + 5], byP[nPos + 6], byP[nPos + 7]);
                int nViewDataLen = byte2int(byP[nPos + 8], byP[nPos + 9], byP[nPos + 10], byP[nPos + 11]);

                c_2 viewListener = FindViewListenerById(nViewId);
                // A record for an unbound view is logged and skipped, but the position still
                // advances past it, so later records for other views are still delivered.
                if (viewListener != null && viewListener.a() != null) {
                    // The whole shared array is passed with an offset rather than a copy. The
                    // receiver must start reading at nPos + 12 and read nViewDataLen bytes, not
                    // start at index 0.
                    viewListener.a().j(byP, nPos + 12, nViewDataLen);
                } else {
                    PxLog.Error("ViewPaintDataInSafe error not find nViewId:" + nViewId + " nViewDataLen:" + nViewDataLen);
                }
                // Example: with nViewPaintDataLen = 40 and two records of 8 payload bytes each,
                // the first record moves nPos from 0 to 20, the second from 20 to 40, and then
                // nLeftDataLen = 0 ends the loop.
                nPos += 12 + nViewDataLen;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * This and the next three methods are called from native code and simply forward to PxFontMgr
     * or PxEmbedMgr, returning their results unchanged.
     */
    public static int CallJavaFunCheckNativeFontSupport(String fontFamilyName, int nSize, int weight) {
        return PxFontMgr.J().d(fontFamilyName, nSize, weight);
    }
    public static boolean CallJavaFunAddNativeFontByData(String szFontKey, byte[] pFontData){
        return PxFontMgr.J().a(szFontKey, pFontData);
    }
    public static boolean CallJavaAddNativeFontByPath(String szFontKey, String strFontPath){
        return PxFontMgr.J().b(szFontKey, strFontPath);
    }
    public static void CallJavaMgrExecuteUiRunnables() throws IOException {
        PxEmbedMgr.executeUiRunnables();
    }

    /**
     * Returns -1 with a log when b2.d_2.e() is null. nFontStyle must be a valid ordinal of z1.c_2,
     * otherwise values() indexing throws. Unlike the render and build calls below, no main-thread
     * check is made here.
     */
    public static int CallJavaCreateBitmapFont(String szFontFamily, int nSize, int nFontStyle, int[] pOutParams)
    {
        if (b2.d_2.e() != null)
        {
            z1.c_2 eFontStyle = z1.c_2.values()[nFontStyle];
            int nFontId = b2.d_2.e().a(szFontFamily, nSize, eFontStyle, pOutParams);
            return nFontId;
        }
        else{
            PxLog.Error("CallJavaCreateBitmapFont error not init");
            return  -1;
        }
    }

    /**
     * Returns false when b2.d_2.e() is null; otherwise it returns the result of b(nFontId).
     */
    public static boolean CallJavaDestroyBitmapFont(int nFontId)
    {
        if (b2.d_2.e() != null)
        {
            boolean bRet = b2.d_2.e().b(nFontId);
            return bRet;
        }
        else{
            PxLog.Error("CallJavaDestroyBitmapFont error not init");
            return false;
        }
    }

    /**
     * Two failure codes separate the cases: -1 means the call came off the main thread, and -3
     * means b2.d_2.e() is null. Any other value is the buffer id from i(...), which fills
     * pOutParams itself.
     */
    public static int CallJavaBitmapFontRenderText(int nFontId, int nCursor, int nStartIndex, int nEndIndex, int[] pOutParams) {
        if (!IsInMainThread()) {
                    PxLog.Error("CallJavaBitmapFontRenderText must be call in main thread");

            return  -1;
        }
        if (b2.d_2.e() != null)
        {
            new b2.a_2();
            int nBufId = b2.d_2.e().i(nFontId, nCursor, nStartIndex, nEndIndex,  pOutParams);
            return nBufId;
        }
        else{
            PxLog.Error("CallJavaBitmapFontRenderText error not init");
            return  -3;
        }
    }
    public static int CallJavaBitmapFontBuildText(int nFontId, int nCursor, int nStartIndex, int nEndIndex, int[] pOutParams) {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaBitmapFontBuildText must be call in main thread");

            return  -1;
        }
        if (b2.d_2.e() != null)
        {
            b2.a_2 cBuildParam = new b2.a_2();
            // Unlike the render call, results come back in cBuildParam, so its six fields a to f
            // are copied into pOutParams[0] through pOutParams[5]. pOutParams must hold at least
            // six ints or the copy throws.
            int nBufId = b2.d_2.e().c(nFontId, nCursor, cBuildParam, nStartIndex, nEndIndex);

            //输出
            pOutParams[0] = cBuildParam.a;
            pOutParams[1] = cBuildParam.b;
            pOutParams[2] = cBuildParam.c;
            pOutParams[3] = cBuildParam.d;
            pOutParams[4] = cBuildParam.e;
            pOutParams[5] = cBuildParam.f;
            return nBufId;
        }
        else{
            PxLog.Error("CallJavaCreateBitmapFont error not init");
            return  -3;
        }
    }

    // Script VM callbacks from native
    public static int CallJavaVmOnExternalOpen(int nVMId,  int nFlags, String strData, String strContex, String strOpenerId, boolean bIsNewProcess) throws Exception {
        // VM callbacks run directly on the thread native code calls from, with no main-thread hop.
        // The listener's result is returned as is, and 0 is returned when no listener is bound.
        // The f_2 passed along is an anonymous instance with no overrides.
        i_2 uVmEve = PxEmbedNative.FindVmListenerById(nVMId);
        if (uVmEve != null) {

            int nRet = uVmEve.OnExternalOpen(strData, strContex, strOpenerId, bIsNewProcess, new f_2(){

            });
            return nRet;
        }
        PxLog.Error("CallJavaVmOnExternalOpen nVMId:" + nVMId + " not found");
        return 0;
    }
    /**
     * A message for an unbound VM id is logged and dropped.
     */
    public static void CallJavaVmOnMessage(int nVMId, String strData) throws Exception {
        i_2 uVmEve = PxEmbedNative.FindVmListenerById(nVMId);
        if (uVmEve != null) {
            uVmEve.OnMessage(strData);
            return;
        }
        PxLog.Error("CallJavaVmOnMessage nVMId:" + nVMId + " not found");
    }
    public static void CallJavaVmOnExternalClose(int nVMId) throws Exception {
        i_2 uVmEve = PxEmbedNative.FindVmListenerById(nVMId);
        if (uVmEve != null) {
            uVmEve.OnExternalClose();
            return;
        }
        PxLog.Error("CallJavaVmOnExternalClose nVMId:" + nVMId + " not found");
    }
    /**
     * OnInternalError takes the error code before the message, the reverse of this method's
     * parameter order.
     */
    public static void CallJavaVmOnInternalError(int nVMId, String strMessageSrc, int nErrorCode) throws Exception {
        i_2 uVmEve = PxEmbedNative.FindVmListenerById(nVMId);
        if (uVmEve != null) {
            uVmEve.OnInternalError(nErrorCode, strMessageSrc);

            return;
        }
        PxLog.Error("CallJavaVmOnInternalError nVMId:" + nVMId + " not found");

    }
    /**
     * The containsKey check runs first so that a VM bound with a null listener returns quietly
     * instead of logging "not found". The binding itself is left in place here; ScriptVMDestroy
     * removes it.
     */
    public static void CallJavaVmOnDestroy(int nVMId) throws Exception {
        if (PxEmbedNative.ContainsVmListenerById(nVMId)) {
            i_2 uVmEve = PxEmbedNative.FindVmListenerById(nVMId);
            if (uVmEve != null) {
                uVmEve.OnDestroy();
            }
            return;
        }
        PxLog.Error("CallJavaVmOnDestroy nVMId:" + nVMId + " not found");
    }

    public static void CallJavaVmOnLoadComplete(int nVmId, String strData, int nCode)throws Exception {
        i_2 uView = FindVmListenerById(nVmId);
        if(uView != null) {
            uView.OnLoadComplete(strData, nCode);
        } else {
            PxLog.Error("CallJavaVmOnLoadComplete nVMId:" + nVmId + " not found");
        }
    }

    // View callbacks from native
    public static void CallJavaViewOnMessage(int nViewId, String szData) throws Exception {

        // The listener is looked up on the calling thread before any posting. The posted task
        // keeps that reference, so if the view is unbound before the task runs, the old listener
        // still gets the message. A null b() is skipped silently in both branches.
        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null)
                {
                    viewListener.b().OnMessage(szData);
                }
            } else {
                PxLog.Error("CallJavaViewOnMessage ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnMessage not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnMessage(szData);
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnMessage ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }
    public static void CallJavaViewSetWindowPass(int nViewId, boolean bPass) throws Exception {

        // Same delivery pattern as CallJavaViewOnMessage: inline on the main thread, otherwise
        // posted with the listener looked up beforehand.
        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    viewListener.b().OnSetWindowPass(bPass);
                }
            } else {
                PxLog.Error("CallJavaViewSetWindowPass ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewSetWindowPass not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnSetWindowPass(bPass);
                        }
                    } else {
                        PxLog.Error("CallJavaViewSetWindowPass ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    public static void CallJavaViewSetWindowPriority(int nViewId,  int nPriority) throws Exception {
        // Same delivery pattern as CallJavaViewOnMessage, forwarding nPriority unchanged.
        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    viewListener.b().OnSetWindowPriority(nPriority);
                }
            } else {
                PxLog.Error("CallJavaViewSetWindowPriority ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewSetWindowPriority not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnSetWindowPriority(nPriority);
                        }
                    } else {
                        PxLog.Error("CallJavaViewSetWindowPriority ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * A prompt needs a String answer before returning to native code, so it is only asked on the
     * main thread. From any other thread, "" is returned without consulting the listener, and
     * nothing is posted.
     */
    public static String CallJavaViewOnPrompt(int nViewId, String strText, String strDefaultText) throws Exception {

        if (IsInMainThread()) {
            c_2 viewListener = FindViewListenerById(nViewId);
            if (viewListener != null) {
                String szRet = viewListener.b().OnEventPrompt(strText,strDefaultText);
                return  szRet;
            } else {
                PxLog.Error("CallJavaViewOnPrompt ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnPrompt not in main thread");
        }
        return  "";
    }

    /**
     * Same rule as CallJavaViewOnPrompt: an off-main call returns false without asking the
     * listener.
     */
    public static boolean CallJavaViewOnConfirm(int nViewId, String strText) throws Exception {

        if (IsInMainThread()) {
            c_2 viewListener = FindViewListenerById(nViewId);
            if (viewListener != null) {
                return viewListener.b().OnEventConfirm(strText);
            } else {
                PxLog.Error("CallJavaViewOnConfirm ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnConfirm not in main thread");
        }
        return false;
    }

    /**
     * nEventType must be a valid ordinal of e_2. It is resolved inside each branch, so a bad value
     * throws on the calling thread in the main-thread case, or later inside the posted task
     * otherwise.
     */
    public static void CallJavaViewOnTransFromEvent(int nViewId,  int nEventType, int nData, int nOtherData) throws Exception {
        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    e_2 uEvent = e_2.values()[nEventType];
                    viewListener.b().OnEventTransform(uEvent, nData, nOtherData);
                }
            } else {
                PxLog.Error("CallJavaViewOnTransFromEvent ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnTransFromEvent not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            e_2 uEvent = e_2.values()[nEventType];
                            viewListener.b().OnEventTransform(uEvent, nData, nOtherData);

                        }
                    } else {
                        PxLog.Error("CallJavaViewOnTransFromEvent ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * OnViewDestroy is never run inline. On the main thread it is delayed by 1 ms, and otherwise
     * it is posted, so it runs after the current native call has returned. Because the listener
     * was captured first, the callback still reaches it even if ViewDestroy has unbound the id by
     * then.
     */
    public static void CallJavaViewOnDestroy(int nViewId) throws Exception {

        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {

            CallInMainThreadDelay(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnViewDestroy();
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnDestroy ViewId:" + nViewId + " not found");
                    }
                }
            }, 1);

        } else {
            PxLog.Debug("CallJavaViewOnDestroy not in main thread");

            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnViewDestroy();
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnDestroy ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * Same delivery pattern as CallJavaViewOnMessage, passing the URL and load type through
     * unchanged.
     */
    public static void CallJavaViewOnLoadComplete(int nViewId,  String strUrl, int nType) throws Exception {

        c_2 viewListener = FindViewListenerById(nViewId);

        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    viewListener.b().OnLoadComplete(strUrl, nType);
                }
            } else {
                PxLog.Error("CallJavaViewOnLoadComplete ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnLoadComplete not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnLoadComplete(strUrl, nType);
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnLoadComplete ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * As with the VM variant, the listener receives the error code before the message.
     */
    public static void CallJavaViewOnInternalError(int nViewId, String strMessageSrc, int nErrorCode) throws Exception {

        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    viewListener.b().OnInternalError(nErrorCode, strMessageSrc);
                }
            } else {
                PxLog.Error("CallJavaViewOnInternalError ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnInternalError not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnInternalError(nErrorCode, strMessageSrc);
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnInternalError ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * Deferred exactly like CallJavaViewOnDestroy: a 1 ms delay on the main thread, a plain post
     * otherwise, with the listener captured before deferral.
     */
    public static void CallJavaViewOnExternalClose(int nViewId) throws Exception {

        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            CallInMainThreadDelay(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnExternalClose();
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnExternalClose ViewId:" + nViewId + " not found");
                    }
                }
            }, 1);

        } else {
            PxLog.Debug("CallJavaViewOnExternalClose not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnExternalClose();
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnExternalClose ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * Same delivery pattern as CallJavaViewOnMessage. A fresh anonymous f_2 with no overrides is
     * passed to the listener each time.
     */
    public static void CallJavaViewOnExternalOpen(int nViewId,  int nFlags, String strData, String strContex, String strOpenerId, boolean bIsNewProcess) throws Exception {

        c_2 viewListener = FindViewListenerById(nViewId);
        if (IsInMainThread()) {
            if (viewListener != null) {
                if (viewListener.b() != null) {
                    viewListener.b().OnExternalOpen(strData, strContex, strOpenerId, bIsNewProcess, new f_2(){

                    });
                }
            } else {
                PxLog.Error("CallJavaViewOnExternalOpen ViewId:" + nViewId + " not found");
            }
        } else {
            PxLog.Debug("CallJavaViewOnExternalOpen not in main thread");
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (viewListener != null) {
                        if (viewListener.b() != null) {
                            viewListener.b().OnExternalOpen(strData, strContex, strOpenerId, bIsNewProcess, new f_2(){

                            });
                        }
                    } else {
                        PxLog.Error("CallJavaViewOnExternalOpen ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
    }

    /**
     * Here the binding is only an existence check, and k_2.f receives the view id itself. Off the
     * main thread, the lookup is repeated inside the posted task, and true is returned at once,
     * before k_2.f has run, so that result says nothing about the outcome.
     */
    public static boolean CallJavaViewOnDeactivateInput(int nViewId) {

        if (IsInMainThread()) {
            c_2 viewListener = FindViewListenerById(nViewId);
            if (viewListener != null) {
                return k_2.f(nViewId);
            } else {
                PxLog.Error("CallJavaViewOnDeactivateInput ViewId:" + nViewId + " not found");
                return false;
            }
        } else {
            PxLog.Debug("CallJavaViewOnDeactivateInput not in main thread");

            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    c_2 viewListener = FindViewListenerById(nViewId);
                    if (viewListener != null) {
                        k_2.f(nViewId);
                    } else {
                        PxLog.Error("CallJavaViewOnDeactivateInput ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
        return true;
    }

    /**
     * Same shape as CallJavaViewOnDeactivateInput. On the main thread the k_2.e result is
     * returned; off it, true is returned before the posted call runs.
     */
    public static boolean CallJavaViewOnActivateInput(int nViewId, int nType, String strValue, String strMaxLength) {

        if (IsInMainThread()) {
            c_2 viewListener = FindViewListenerById(nViewId);
            if (viewListener != null) {
                // nType must be a valid ordinal of com.pelronix.embedded.a_2.
                return k_2.e(nViewId, com.pelronix.embedded.a_2.values()[nType], strValue, strMaxLength);
            } else {
                PxLog.Error("CallJavaViewOnActivateInput ViewId:" + nViewId + " not found");
                return false;
            }
        } else {
            PxLog.Debug("CallJavaViewOnActivateInput not in main thread");

            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    c_2 viewListener = FindViewListenerById(nViewId);
                    if (viewListener != null) {
                        k_2.e(nViewId, com.pelronix.embedded.a_2.values()[nType], strValue, strMaxLength);
                    } else {
                        PxLog.Error("CallJavaViewOnActivateInput ViewId:" + nViewId + " not found");
                    }
                }
            });
        }
        return true;
    }

    /**
     * Every CallJavaViewRes* method follows the same pattern. Off the main thread it logs and
     * returns a fallback (false, 0 or ""). Otherwise it needs both a bound listener and a non-null
     * a(). Here nFormat must be a valid ordinal of z1.d_2.
     */
    public static boolean CallJavaViewResUpdateImageByRawData(int nViewId, int nImageId, int nImageWidth, int nImageHeight, int nRgbaWidth, int nFormat, byte[] szRgbaData) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResUpdateImageByRawData must be call in main thread");

            return false;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            boolean bRet = viewListener.a().k(nImageId, nImageWidth, nImageHeight, nRgbaWidth, z1.d_2.values()[nFormat], szRgbaData);
            return bRet;
        }
        PxLog.Error("CallJavaViewResUpdateImageByRawData ViewId:" + nViewId + " not found");

        return false;
    }

    /**
     * Returns 0 both when called off the main thread and when the view is unbound, so 0 is
     * ambiguous with a genuine zero width.
     */
    public static float CallJavaViewResTextWidth(int nViewId, int nFontId, String strText) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResTextWidth must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            float nRet = viewListener.a().d(nFontId, strText);
            return nRet;
        }
        PxLog.Error("CallJavaViewResTextWidth ViewId:" + nViewId + " not found");

        return 0;
    }

    /**
     * 0 is returned on every failure path, so callers must treat 0 as "no slot".
     */
    public static int CallJavaViewResCreateSlot(int nViewId, String strFlags, String strClass) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResCreateSlot must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {

            int nRet = viewListener.a().a(strFlags, strClass);
            return nRet;
        }
        PxLog.Error("CallJavaViewResCreateSlot ViewId:" + nViewId + " not found");

        return 0;
    }

    public static boolean CallJavaViewResDeleteSlot(int nViewId, int nSlotId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResDeleteSlot must be call in main thread");

            return false;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            boolean bRet = viewListener.a().m(nSlotId);
            return bRet;
        }
        PxLog.Error("CallJavaViewResDeleteSlot ViewId:" + nViewId + " not found");

        return false;
    }

    /**
     * Only nStyle is converted to a z1.c_2 enum and must be a valid ordinal. nStyleOrAry is
     * forwarded as a raw int.
     */
    public static int CallJavaViewResCreateFont(int nViewId, String szFamilyName, int nSize, int nWeight, int nStyleOrAry, int nStyle ) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResCreateFont must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            z1.c_2 eStyle = z1.c_2.values()[nStyle];
            int nRet = viewListener.a().e(szFamilyName, nSize, nWeight, nStyleOrAry, eStyle);
            return nRet;
        }
        PxLog.Error("CallJavaViewResCreateFont ViewId:" + nViewId + " not found");

        return 0;
    }

    /**
     * Registration completes through the z1.e_2 callback rather than a return value. When a(bRet)
     * is invoked, nativeFontRegister receives the captured font id, with the view id in its cookie
     * parameter, so native code can match the result to its request.
     */
    public static void CallJavaViewResRegisterFont(int nViewId,  int nFontId, String szUrl, String szRsc, String szDsc, int nStyle) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResRegisterFont must be call in main thread");

            return;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            z1.c_2 eStyle = z1.c_2.values()[nStyle];
            viewListener.a().l(szUrl, szRsc, szDsc, eStyle, new z1.e_2() {
                @Override
                public void a(boolean bRet) {
                    PxEmbedNative.nativeFontRegister(nFontId, nViewId, bRet);
                }
            });
        } else {
            PxLog.Error("CallJavaViewResRegisterFont ViewId:" + nViewId + " not found");
        }
    }

    /**
     * nInfoIndex must be a valid ordinal of z1.b_2. 0 is returned on failure.
     */
    public static int CallJavaViewResGetFontInfo(int nViewId, int nFontId, int nInfoIndex) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResGetFontInfo must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            z1.b_2 eInfo = z1.b_2.values()[nInfoIndex];
            int nRet = viewListener.a().c(nFontId, eInfo);
            return nRet;
        }
        PxLog.Error("CallJavaViewResGetFontInfo ViewId:" + nViewId + " not found");

        return 0;
    }

    /**
     * The clipboard is read only on the main thread; from any other thread this returns "" without
     * posting.
     */
    public static String CallJavaViewGetClipboardText(int nViewId) {

        if (IsInMainThread()) {
            String szRet = PxEmbedMgr.GetClipboard();
            return szRet;
        }
        return "";
    }
    /**
     * Off the main thread the text is dropped, not posted.
     */
    public static void CallJavaViewSetClipboardText(int nViewId, String szText) {

        if (IsInMainThread()) {
            PxEmbedMgr.SetClipboard(szText);
        }
    }

    /**
     * nCapability must be a valid ordinal of z1.a_2. The check itself is answered by PxFontMgr,
     * not by a view, so nViewId-style routing is not involved.
     */
    public static boolean CallJavaViewCheckSupportCapability(int nCapability) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewCheckSupportCapability must be call in main thread");

            return false;
        }

        return PxFontMgr.J().e(z1.a_2.values()[nCapability]);
    }

    /**
     * On the main thread the buffer is parsed inline. Otherwise parsing is posted, and the task
     * reads byP when it runs, so what gets dispatched is the array's contents at that later
     * moment.
     */
    public static void CallJavaMgrViewPaintData(byte[] byP, int nViewPaintDataLen) throws Exception {

        if (IsInMainThread()) {

            ViewPaintDataInSafe(byP, nViewPaintDataLen);
        } else {
            PxLog.Debug("CallJavaMgrViewPaintData not in main thread");

            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute() throws IOException {

                    ViewPaintDataInSafe(byP, nViewPaintDataLen);
                }
            });
        }
    }

    public static boolean CallJavaViewResIsExternalImage(int nViewId, int nImageId) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResIsExternalImage must be call in main thread");

            return false;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            boolean bRet = viewListener.a().i(nImageId);
            return bRet;
        }
        PxLog.Error("CallJavaViewResIsExternalImage ViewId:" + nViewId + " not found");
        return false;
    }

    /**
     * nParseX selects the query: 0 calls f(nImageId), and any other value calls b(nImageId).
     */
    public static int CallJavaViewResGetImageSize(int nViewId, int nImageId, int nParseX) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResGetImageSize must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            int nRet = 0;
            if (nParseX == 0)
            {
                nRet = viewListener.a().f(nImageId);
            }
            else
            {
                nRet = viewListener.a().b(nImageId);
            }
            return nRet;
        }
        PxLog.Error("CallJavaViewResGetImageSize ViewId:" + nViewId + " not found");
        return 0;
    }

    public static int CallJavaViewResCreateImage(int nViewId, String strImagePath) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResCreateImage must be call in main thread");

            return 0;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            int nRet = viewListener.a().h(strImagePath);
            return nRet;
        }
        PxLog.Error("CallJavaViewResCreateImage ViewId:" + nViewId + " not found");
        return 0;
    }
    public static boolean CallJavaViewResDeleteImage(int nViewId, int nImageId) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResDeleteImage must be call in main thread");

            return false;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            boolean bRet = viewListener.a().g(nImageId);
            return bRet;
        }
        PxLog.Error("CallJavaViewResDeleteImage ViewId:" + nViewId + " not found");
        return false;
    }

    /**
     * Needs no view, so it only checks the thread before forwarding to PxFontMgr.
     */
    public static float CallJavaViewResPtToPix(int nPt) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResPtToPix must be call in main thread");

            return 0;
        }

        float nRet = PxFontMgr.J().I(nPt);
        return nRet;
    }

    public static boolean CallJavaViewResDeleteFont(int nViewId, int nFontId) throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResDeleteFont must be call in main thread");

            return false;
        }

        c_2 viewListener = FindViewListenerById(nViewId);
        if (viewListener != null && viewListener.a() != null) {
            boolean nRet = viewListener.a().n(nFontId);
            return nRet;
        }
        PxLog.Error("CallJavaViewResDeleteFont ViewId:" + nViewId + " not found");
        return false;
    }

    public static String CallJavaViewResDefaultFontName() throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResDefaultFontName must be call in main thread");

            return "";
        }

        String nRet = PxFontMgr.J().i();
        return nRet;
    }


    public static int CallJavaViewResDefaultFontSize() throws Exception {

        if (!IsInMainThread()) {
            PxLog.Error("CallJavaViewResDefaultFontSize must be call in main thread");

            return 0;
        }

        int nRet = PxFontMgr.J().j();
        return nRet;
    }


    /**
     * Maps the native group and type ints to enums, with unmatched values falling back to the Core
     * group and Log level. Example: nGroup 2 with nType 3 gives Jni and Debug; nGroup 7 gives
     * Core. With no listener set, true is returned.
     */
    public static boolean CallJavaMgrLog(int nGroup, int nType, String strMessageSrc) throws Exception {

        if (IsInMainThread())
        {
            if (gINativeEmbedListener == null)
            {
                return  true;
            }
            com.pelronix.embedded.b_2 eGroup = com.pelronix.embedded.b_2.EPxLogGroupCore;
            switch (nGroup)
            {
                case 0:
                    eGroup = com.pelronix.embedded.b_2.EPxLogGroupCore;
                    break;
                case 1:
                    eGroup = com.pelronix.embedded.b_2.EPxLogGroupScript;
                    break;
                case 2:
                    eGroup = com.pelronix.embedded.b_2.EPxLogGroupJni;
                    break;
            }

            com.pelronix.embedded.c_2 eLogType = com.pelronix.embedded.c_2.EPxLogLevelLog;
            switch (nType)
            {
                case 0:
                    eLogType = com.pelronix.embedded.c_2.EPxLogLevelLog;
                    break;
                case 1:
                    eLogType = com.pelronix.embedded.c_2.EPxLogLevelWarn;
                     break;
                case 2:
                    eLogType = com.pelronix.embedded.c_2.EPxLogLevelError;
                    break;
                case 3:
                    eLogType = com.pelronix.embedded.c_2.EPxLogLevelDebug;
                    break;
            }
            return  gINativeEmbedListener.c(eGroup, eLogType, strMessageSrc);
        }
        else
        {
            // Off the main thread, true is returned at once and the listener's own result is
            // discarded. The posted task checks the listener for null again, because a Shutdown
            // may clear it before the task runs.
            CallInMainThread(new MainThreadTask() {
                @Override
                public void execute()
                {
                    if (gINativeEmbedListener == null)
                    {
                        return;
                    }
                    com.pelronix.embedded.b_2 eGroup = com.pelronix.embedded.b_2.EPxLogGroupCore;
                    switch (nGroup)
                    {
                        case 0:
                            eGroup = com.pelronix.embedded.b_2.EPxLogGroupCore;
                            break;
                        case 1:
                            eGroup = com.pelronix.embedded.b_2.EPxLogGroupScript;
                            break;
                        case 2:
                            eGroup = com.pelronix.embedded.b_2.EPxLogGroupJni;
                            break;
                    }

                    com.pelronix.embedded.c_2 eLogType = com.pelronix.embedded.c_2.EPxLogLevelLog;
                    switch (nType)
                    {
                        case 0:
                            eLogType = com.pelronix.embedded.c_2.EPxLogLevelLog;
                            break;
                        case 1:
                            eLogType = com.pelronix.embedded.c_2.EPxLogLevelWarn;
                            break;
                        case 2:
                            eLogType = com.pelronix.embedded.c_2.EPxLogLevelError;
                            break;
                        case 3:
                            eLogType = com.pelronix.embedded.c_2.EPxLogLevelDebug;
                            break;
                    }
                    gINativeEmbedListener.c(eGroup, eLogType, strMessageSrc);
                    return ;
                }
            });
        }
        return true;
    }

    public static boolean CallJavaMgrStartLoadFile(int nViewId, String szUrl, int nType) throws IOException {
        // Reading the field once into a local means the null check and the call use the same
        // object, even if ClearAll nulls the field in between.
        IPxNativeEmbedListener uListener = gINativeEmbedListener;
        if (uListener != null) {

            // Whenever the listener calls a(...) on this response object, the result is forwarded
            // to nativeFileLoaded and 0 is returned. The response does not carry nViewId; native
            // code receives only the type, URL, status and data.
            return uListener.b(nViewId, szUrl, nType, new PxResourceResponse() {
                @Override
                public int a(int nType, String strUrl, int nStatus, byte[] pData) {

                    nativeFileLoaded(nType, strUrl, nStatus, pData);
                    return 0;
                }
            });
        }
        return false;
    }

    public static boolean CallJavaMgrStopLoadFile(int nViewId, String szUrl, int nType) throws IOException {
        // Same single-read of the listener as CallJavaMgrStartLoadFile. false is returned when no
        // listener is set.
        IPxNativeEmbedListener uListener = gINativeEmbedListener;
        if (uListener != null) {
            return uListener.a(nViewId, szUrl, nType);
        }
        return false;
    }


    /**
     * These declarations are implemented in the library loaded by the static block. If that load
     * failed, calling any of them throws UnsatisfiedLinkError.
     */
    public static native int nativeVMCreate(boolean bAutoFreeScript, boolean bLoadAllLibs, int nMaxJsonLevel);

    public static native int nativeStartup(Context context, AssetManager assets, String strRootPath, int nDeviceWidth, int nDeviceHeight, int nDeviceDPI,  boolean bMainThread, boolean bLogEnable,
                                           String strLocalFontsDir,
                                           int nFontSizePt,
                                           boolean bPelroNixProfile,
                                           int nVmNumLimit,
                                           boolean bAllowExtDebug,
                                           String strExtDebugDevToolID,
                                           int nNetDebugPort,
                                           boolean bScriptDebug,
                                           String strReserve1,
                                           String strReserve2
    );
    public static native void nativeFileLoaded(int nType, String url, int nStatus, byte[] data);

    public native static String nativeVersion();
    public native static int nativeShutdown();
    public native static int nativeSetInnerDefaultFont(String strFont);
    public native static String nativeInnerGetDefaultFont();
    public native static int nativeInnerGetDefaultFontSize();
    public native static int nativeSetInnerDefaultFontSize(int nSize);

    public native static int nativeAddInnerFontByBuffer(String strFontName, byte[] szData);
    public native static int nativeAddInnerFontByPath(String strFontName, String szPath, boolean bBinary);

    public native static boolean nativeIsStartUp();
    /**
     * nCookieId receives the view id from CallJavaViewResRegisterFont, and bFlag receives the
     * registration result.
     */
    public native static void nativeFontRegister(int nFontId, int nCookieId, boolean bFlag);

    public native static void nativeMainFrameTick();
    public native static void nativeMainUIFrameTick();

    /**
     * The surface is typed as Object here; ViewCreate passes an android.view.Surface.
     */
    public native static int nativeViewCreate(Object surface, int nWidth, int nHeight, float fPixRatio, boolean bHWAccelerate);

    public native static int nativeVMDestroy(int nVMId, int flags);

    public native static int nativeVMFrameTick(int nVMId);

    public native static int nativeVMClose(int nVMId, int flags);

    public native static int nativeVMDoBuffer(int nVMId, byte[] szData, String strContext, boolean bCompressed, int flags);

    public native static int nativeVMDoFile(int nVMId, String szPath, int flags);

    public native static int nativeVMPostMessage(int nVMId, String szMessage, int nLen);
    /**
     * bInMain is computed by the SafeThread wrappers from Looper comparisons.
     */
    public native static int nativeVMPostMessageSafeThread(int nVMId, String szMessage, int nLen, boolean bInMain);

    public native static String nativeVMSendMessage(int nVMId, String szMessage, int nLen, int nTimeoutMs);
    public native static String nativeVMSendMessageSafeThread(int nVMId, String szMessage, int nLen, int nTimeoutMs, boolean bInMain);

    public native static void nativeBackGround();
    public native static void nativeForeGround();


    public native static void nativeThreadInit();
    public native static void nativeThreadUnInit();

    public native static boolean nativeVMAttachCurrentThread(int nVMId);
    public native static boolean nativeVMDetachCurrentThread(int nVMId);

    public native static void nativeEnableJniLog(boolean bFlag);
    public native static void nativeSwitchJniLogGroup(int eGroup, boolean bFlag);
    public native static void nativeSwitchJniLogType(int eType, boolean bFlag);

    public native static void nativeEnableJniLogToJava(boolean bFlag);


    public native static int nativeViewDestroy(int nViewId);

    public native static int nativeViewLoadUrl(int nViewId, String urlString);

    public native static int nativeViewLoadData(int nViewId, byte[] szData, String szType);


    public native static int nativeViewUpdateSize(int nViewId, int width, int height);

    public native static void nativeViewUpdateScreenSize(int nViewId, int width, int height);

    public native static String nativeViewSendMessage(int nViewId,  String szMessage, int nLen);
    public native static int nativeViewPostMessage(int nViewId, String szMessage, int nLen);

    public native static boolean nativeViewTouchEvent(int nViewId, int nTouchType, int nPoint0Id, int nPoint0X, int nPoint0Y);

    public native static boolean nativeViewMouseEvent(int nViewId, int nType, int nWValue,
                                               int nLValue, int nButton, int nX, boolean bIsAsyncMsg);

    public native static boolean nativeViewKeyEvent(int nViewId, int nCode);
    public native static int nativeViewKeyBoardInput(int nViewId, String wstrText, boolean bIsCompose, boolean bIsComplete, boolean bIsSpecial);

    public native static int nativeViewClose(int nViewId);

    public native static void nativeViewPause(int nViewId);
    public native static void nativeViewResume(int nViewId);

    public native static void nativeVmExternOpened(int nVmId, int nType, int nResultValue);
    public native static void nativeViewExternOpened(int nViewId, int nType, int nResultValue);

}
