/*
 * Tests NativeHTTPClientManager against a local HttpServer on a free loopback port. Each request
 * is started with startGetRequest or startPostRequest, which returns a tag. The test then polls
 * the static finishedConnections until the expected count is reached and calls updateBeforeFrame,
 * which the assertions expect to hand each result to the engine as one line. The shared slow latch
 * holds any request to "/slow" until the test or tearDown releases it, so tests can fix the
 * finishing order or force a read timeout.
 */
package com.sellerex.titan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellerex.titan.tencent.GameAppTencent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHTTPClientManagerTest {
    /**
     * Collects the lines that reach the engine; tests read them with lines() and reset them with
     * clear().
     */
    @Rule public final EngineOutput engine = new EngineOutput();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Released by resultsReachTheEngineInFinishingOrder mid-test and again by tearDown, so no
     * handler thread stays blocked after a test ends.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // The activity's cache directory is where assertNoTempFile looks for leftover "download"
        // files.
        cacheDir = Robolectric.buildActivity(GameAppTencent.class).setup().get().getCacheDir();
        // The list is static and shared by all tests; without clearing, awaitFinished would also
        // count results from earlier tests.
        NativeHTTPClientManager.finishedConnections.clear();
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler blocked on "/slow" from stalling the other requests of the
        // same test.
        server.setExecutor(Executors.newCachedThreadPool());
        // Answers a GET with the path's name, a POST with "<X-timestamp>:<body>" and code 201.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // The path without its leading slash, so "/hello" gives "hello", which is also the GET
            // reply body.
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("slow")) {
                try { slow.await(); } catch (InterruptedException e) { }
            }
            boolean post = ex.getRequestMethod().equals("POST");
            // The expected line "postFinished(true, tag+2, 77:a=b, 201)" shows that the second
            // argument of startPostRequest arrives in this header: "77" plus ":" plus body "a=b".
            byte[] out = (post ? ex.getRequestHeaders().getFirst("X-timestamp") + ":" + body : name).getBytes("UTF-8");
            ex.sendResponseHeaders(post ? 201 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Drops any engine lines produced while the activity started, so each test sees only its
        // own.
        engine.clear();
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.stop(0);
    }

    /**
     * Polls up to 3000 times with 10 ms sleeps, about 30 seconds, idling the main looper each time
     * so that work posted there by the manager runs; the assertion fails both when too few results
     * arrive and when there are too many.
     */
    private static void awaitFinished(int count) throws InterruptedException {
        for (int i = 0; i < 3000 && NativeHTTPClientManager.finishedConnections.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, NativeHTTPClientManager.finishedConnections.size());
    }

    private HashSet<String> deliver() {
        // A set is returned because concurrent requests may finish, and so be delivered, in any
        // order.
        NativeHTTPClientManager.getInstance().updateBeforeFrame();
        return new HashSet<>(engine.lines());
    }

    private static String sha1(String s) throws Exception {
        // The SHA-1 of the UTF-8 bytes as 40 uppercase hex digits. Signum 1 keeps a digest with
        // its top bit set from turning negative, and %040X puts back the leading zeros that
        // BigInteger drops.
        return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))));
    }

    private void assertNoTempFile() {
        for (String name : cacheDir.list()) {
            // The offending file name doubles as the failure message.
            assertFalse(name, name.startsWith("download"));
        }
    }

    @Test
    public void getsAndPostReachTheEngine() throws Exception {
        File target = new File(tmp.getRoot(), "file.bin");
        // An empty hash and path ask for the body to be reported as a string; the first tag is
        // expected to be at least 1234, and later tags follow one by one.
        int tag = NativeHTTPClientManager.startGetRequest(base + "hello", "1", "", "");
        assertTrue(tag >= 1234);
        // With a target path, the body is written to that file and reported as null; the hash
        // matches what the server sends for "filebody".
        assertEquals(tag + 1, NativeHTTPClientManager.startGetRequest(base + "filebody", "2", sha1("filebody"), target.getPath()));
        assertEquals(tag + 2, NativeHTTPClientManager.startPostRequest(base + "post", "77", "a=b".getBytes("UTF-8")));
        awaitFinished(3);
        assertEquals(new HashSet<>(asList(
                "getFinished(true, " + tag + ", hello, 200)",
                "getFinished(true, " + (tag + 1) + ", null, 200)",
                "postFinished(true, " + (tag + 2) + ", 77:a=b, 201)")), deliver());
        assertEquals("filebody", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        // The temporary download file must be gone after a successful save.
        assertNoTempFile();
    }

    @Test
    public void shaMismatchAndRefusedConnectionReportFailure() throws Exception {
        File target = tmp.newFile("kept.bin");
        // The file's old contents must survive the failed download below.
        Files.write(target.toPath(), "old".getBytes("UTF-8"));
        // Binding a socket and then closing it yields a port with nothing listening, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();

        // The hash of "other" never matches the body "filebody", so the GET fails even though the
        // status is 200.
        int tag = NativeHTTPClientManager.startGetRequest(base + "filebody", "1", sha1("other"), target.getPath());
        NativeHTTPClientManager.startGetRequest(refused, "2", "", "");
        NativeHTTPClientManager.startPostRequest(refused, "3", new byte[] {1});
        // the server never answers: the read times out
        NativeHTTPClientManager.startGetRequest(base + "slow", "4", "", "");
        // The slow request's read timeout has to end within awaitFinished's roughly 30-second wait
        // for this to pass.
        awaitFinished(4);
        // Failures without a response report status 0, while the hash mismatch keeps the 200 it
        // received.
        assertEquals(new HashSet<>(asList(
                "getFinished(false, " + tag + ", null, 200)",
                "getFinished(false, " + (tag + 1) + ", null, 0)",
                "postFinished(false, " + (tag + 2) + ", null, 0)",
                "getFinished(false, " + (tag + 3) + ", null, 0)")), deliver());
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertNoTempFile();
    }

    @Test
    public void resultsReachTheEngineInFinishingOrder() throws Exception {
        // The latch holds "slow", so "fast" is expected to finish first.
        int tag = NativeHTTPClientManager.startGetRequest(base + "slow", "1", "", "");
        NativeHTTPClientManager.startGetRequest(base + "fast", "2", "", "");
        // Exactly one result, the fast one, before the slow one is released.
        awaitFinished(1);
        slow.countDown();
        awaitFinished(2);
        // The check uses a list rather than a set: lines arrive in finishing order, not in
        // starting order.
        NativeHTTPClientManager.getInstance().updateBeforeFrame();
        assertEquals(asList("getFinished(true, " + (tag + 1) + ", fast, 200)",
                "getFinished(true, " + tag + ", slow, 200)"), engine.lines());
    }
}
