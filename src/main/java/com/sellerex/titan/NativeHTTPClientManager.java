/*
 * Runs HTTP requests on a cached thread pool and hands their results to native code from the frame
 * loop. startGetRequest and startPostRequest build a connection bound to the shared handler, give
 * it a tag, submit it and return the tag. On completion each connection posts itself to the
 * handler, whose handleMessage appends it to finishedConnections. updateBeforeFrame drains that
 * list and calls getFinished or postFinished with the same tag.
 */
package com.sellerex.titan;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeHTTPClientManager
{
    /**
     * Filled by the handler and drained by updateBeforeFrame; Vector makes each single add or
     * remove synchronized.
     */
    public static final Vector<NativeHTTPConnection> finishedConnections = new Vector<NativeHTTPConnection>();
    public static int idCounter = 1234;

    /**
     * The Handler is created here with no Looper argument, so the class must first be used on a
     * thread that has a Looper, and results arrive on that thread.
     */
    public static final NativeHTTPClientManager instance = new NativeHTTPClientManager();
    public final HTTPClientHandler handler;
    public final ExecutorService runnerPool;

    public NativeHTTPClientManager(){
        this.handler = new HTTPClientHandler();
        this.runnerPool = Executors.newCachedThreadPool();
    }

    public void updateBeforeFrame() {
        // Only connections finished before this snapshot are reported; later ones wait for the
        // next call, in arrival order.
        int size = finishedConnections.size();
        for (int i = 0; i < size; i++) {
            NativeHTTPConnection con = finishedConnections.remove(0);
            // Failures are reported too, with the data and response code the connection holds,
            // which may be null and 0.
            final boolean success = con.getStatus() == NativeHTTPConnection.Status.OK;
            final int tag = con.tag;
            final byte[] data = con.getReceivedData();

            if (con.getMethod() == NativeHTTPConnection.Method.GET) {
                getFinished(success, tag, data, con.getResponseCode());
            } else {
                postFinished(success, tag, data, con.getResponseCode());
            }
        }
    }

    public static NativeHTTPClientManager getInstance() {
        return instance;
    }

    public static class HTTPClientHandler extends Handler {
        private HTTPClientHandler() {}

        @Override
        public void handleMessage(Message msg) {
            NativeHTTPConnection con;
            try {
                // A message whose object is not a connection fails the cast and is passed to
                // debuggerException instead of being queued.
                con = (NativeHTTPConnection)msg.obj;
            } catch (Exception e) {
                GameApp.debuggerException(e);
                return;
            }
            finishedConnections.add(con);
        }
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final void execute(Runnable runnable) {
        this.runnerPool.execute(runnable);
    }


    public static int startGetRequest(String url, String timestamp, String expectedSha1, String targetFileName) {
        NativeHTTPClientManager mgr = NativeHTTPClientManager.getInstance();
        NativeHTTPConnection connection = new NativeHTTPConnection(mgr.getHandler(), expectedSha1, targetFileName);
        connection.prepareGet(url, timestamp);
        // Post-incremented, so the first tag is 1234; it is set before execute so it is in place
        // before the worker runs.
        connection.tag = idCounter++;
        mgr.execute(connection);
        return connection.tag;
    }

    public static int startPostRequest(String url, String timestamp, byte[] postData) {
        NativeHTTPClientManager mgr = NativeHTTPClientManager.getInstance();
        NativeHTTPConnection connection = new NativeHTTPConnection(mgr.getHandler(), "", "");
        connection.preparePost(url, postData, timestamp);
        connection.tag = idCounter++;
        mgr.execute(connection);
        return connection.tag;
    }

    public static native void getFinished(boolean result, int tag, byte[] receivedData, int responseCode);
    public static native void postFinished(boolean result, int tag, byte[] receivedData, int responseCode);
}
