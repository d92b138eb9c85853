/*
 * Runs one HTTP GET or POST on a worker thread and reports back through a Handler. prepareGet or
 * preparePost sets the method, URL and timestamp. run then marks the connection ACTIVE, calls
 * doGet or doPost, sets OK or FAILED and sends the connection itself in a Message. A GET either
 * keeps the body in memory or streams it to a temporary file in the cache directory, optionally
 * checks its SHA-1, then moves or copies it to the target path. Checked exceptions from URL setup
 * and reading are rethrown without a checked declaration through throwAny.
 */
package com.sellerex.titan;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeHTTPConnection implements Runnable {
    public static enum Status {
        UNDEFINED(-1),
        IDLE(0),
        ACTIVE(1),
        OK(2),
        FAILED(3);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public static enum Method {
        GET,
        POST
    }

    public int tag;

    /**
     * An empty expectedSha1 skips the hash check; an empty targetFileName keeps a GET body in
     * memory instead of a file.
     */
    public final String expectedSha1;
    public final String targetFileName;

    public int responseCode;
    public String url;
    public String timestamp;
    public Status status;
    public Method method;
    public byte[] postData;
    public byte[] receivedData;

    public final Handler handler;

    public NativeHTTPConnection() {
        // new Handler() binds to the calling thread's Looper, so this constructor needs a thread
        // that has one.
        this(new Handler(), "", "");
    }

    public NativeHTTPConnection(Handler handler, String expectedSha1, String targetFileName) {
        this.url = "";
        this.timestamp = "";
        this.status = Status.IDLE;
        this.handler = handler;
        this.expectedSha1 = expectedSha1;
        this.targetFileName = targetFileName;
    }

    public void prepareGet(String url, String timestamp) {
        this.method = Method.GET;
        this.url = url;
        this.postData = null;
        this.timestamp = timestamp;
    }

    public void preparePost(String url, byte[] postData, String timestamp) {
        this.method = Method.POST;
        this.url = url;
        this.postData = postData;
        this.timestamp = timestamp;
    }

    public Status getStatus() {
        return this.status;
    }

    public Method getMethod() {
        return this.method;
    }

    public byte[] getReceivedData() {
        return this.receivedData;
    }

    public String getExpectedSha1() {
        return this.expectedSha1;
    }

    public final MessageDigest createDigest() {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            GameApp.debuggerException(e);
        }

        return md;
    }

    public final boolean doPost() throws IOException {
        HttpURLConnection con = createConnectionForPost(this.url);

        boolean result;
        try {
            // postData must be set by preparePost, since its length is read here. The timestamp
            // goes in the X-timestamp header and the body is sent with its exact length.
            con.setRequestProperty("X-timestamp", this.timestamp);
            con.setFixedLengthStreamingMode(this.postData.length);
            BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
            out.write(this.postData);
            out.close();

            // For an error status getInputStream throws IOException, so run marks the request
            // FAILED and responseCode is not set from this response.
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            this.receivedData = this.readBytes(in);
            in.close();

            this.responseCode = con.getResponseCode();
            result = true;
        } finally {
            con.disconnect();
        }

        return result;
    }

    /**
     * Any failure while parsing or opening the URL is rethrown as the same object, without a
     * checked declaration.
     */
    public static HttpURLConnection createHttpUrlConnection(String url) {
        HttpURLConnection con = null;

        try {
            URL uri = new URL(url);
            con = (HttpURLConnection)uri.openConnection();
            // The connect timeout is 15000 ms, which is 15 s. A read that waits as long for data
            // fails the request.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("charset", "utf-8");
            con.setRequestProperty("Connection", "close");
            return con;
        } catch (Throwable t) {
            throw hideCheckedException(t);
        }
    }

    public static HttpURLConnection createConnectionForPost(String url) throws IOException {
        HttpURLConnection con = createHttpUrlConnection(url);
        // Output and the POST method are enabled so the body can be written; the body is declared
        // form-encoded.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return con;
    }

    /**
     * Copies in 1024-byte chunks; on any failure the partial destination is deleted and false
     * returned.
     */
    public final boolean copyFile(File srcFile, File dstFile) {
        try (FileInputStream in = new FileInputStream(srcFile);
             FileOutputStream out = new FileOutputStream(dstFile)) {
            byte[] buf = new byte[1024];

            int len;
            while((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return true;
        } catch (Exception e) {
            dstFile.delete();
            return false;
        }
    }

    public final boolean doGet() throws IOException {
        boolean result = true;

        HttpURLConnection con = createHttpUrlConnection(this.url);

        try {
            con.setRequestMethod("GET");
            con.setDoInput(true);

            InputStream in = new BufferedInputStream(con.getInputStream());

            // The status code is read only after the stream has opened, so it stays unset when
            // opening fails.
            this.responseCode = con.getResponseCode();

            if (this.targetFileName.isEmpty()) {
                this.receivedData = this.readBytes(in);
            } else {
                MessageDigest digest = null;
                boolean isOk = true;

                if (!this.expectedSha1.isEmpty()) {
                    digest = this.createDigest();
                }

                // The body goes to a uniquely named temporary file first, so the target path is
                // written only after the download and the check succeed.
                File tmpTargetFile = File.createTempFile("download", ".tmp", GameApp.getInstance().getCacheDir());
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(tmpTargetFile);
                    byte[] buf = new byte[1024];

                    int count;
                    while((count = in.read(buf, 0, 1024)) != -1) {
                        out.write(buf, 0, count);
                        if (digest != null) {
                            // Each chunk is hashed as it is written, so the file is never read a
                            // second time.
                            digest.update(buf, 0, count);
                        }
                    }
                } catch (IOException e) {
                    // a broken download leaves no partial temporary file behind
                    tmpTargetFile.delete();
                    throw e;
                } finally {
                    if (out != null) {
                        out.close();
                    }

                }

                // If SHA-1 is unavailable, digest is null and the file is accepted without a
                // check.
                if (!this.expectedSha1.isEmpty() && digest != null) {
                    try {
                        byte[] digestBytes = digest.digest();
                        if (digestBytes != null) {
                            StringBuilder digestSb = new StringBuilder(40);

                            for(int digestIndex = 0; digestIndex < digestBytes.length; ++digestIndex) {
                                // Each byte becomes two lowercase hex digits; & 255 turns a
                                // negative byte such as -1 into 255, written ff. SHA-1's 20 bytes
                                // give 40 characters, the builder's capacity.
                                digestSb.append(String.format("%02x", digestBytes[digestIndex] & 255));
                            }

                            // Case is ignored, so an expected hash in upper case also matches.
                            if (!digestSb.toString().equalsIgnoreCase(this.expectedSha1)) {
                                isOk = false;
                            }
                        }
                    } catch (Exception e) {
                        GameApp.debuggerException(e);
                    }
                }

                // the temporary file is kept only when it was moved into place
                boolean deleteTmp = true;
                if (isOk) {
                    File destFile = new File(this.targetFileName);
                    // renameTo can fail, for example across file systems; copying is the fallback
                    // and only its failure fails the request.
                    if (tmpTargetFile.renameTo(destFile)) {
                        deleteTmp = false;
                    } else if (!this.copyFile(tmpTargetFile, destFile)) {
                        result = false;
                    }
                } else {
                    result = false;
                }

                if (deleteTmp) {
                    tmpTargetFile.delete();
                }
            }
        } finally {
            con.disconnect();
        }

        return result;
    }

    public void run() {
        this.status = Status.ACTIVE;
        boolean success = false;
        // Only IOException is caught below. hideCheckedException rethrows the same object, so an
        // IOException from readBytes is still caught here; any other exception leaves run before
        // the status is set and the message sent.
        if (this.method == Method.GET) {
            try {
                success = this.doGet();
            } catch (IOException e) {
                GameApp.debuggerException(e);
            }

            if (success) {
                this.status = Status.OK;
            } else {
                this.status = Status.FAILED;
            }
        } else if (this.method == Method.POST) {
            // POST failures are marked FAILED without being passed to debuggerException.
            try {
                success = this.doPost();
            } catch (IOException e) {
            }

            if (success) {
                this.status = Status.OK;
            } else {
                this.status = Status.FAILED;
            }
        } else {
            // A connection that was never prepared has no method and is reported as FAILED.
            this.status = Status.FAILED;
        }

        // The handler's thread receives this object itself, with status and data already set.
        Message msg = new Message();
        msg.obj = this;
        this.handler.sendMessage(msg);
    }

    public final byte[] readBytes(InputStream inputStream) {
        try {
            // For an in-memory stream, available gives every remaining byte, so one read is used;
            // other streams are read in 1024-byte chunks until -1.
            if (inputStream instanceof ByteArrayInputStream) {
                int size = inputStream.available();
                byte[] theBytes = new byte[size];
                inputStream.read(theBytes, 0, size);
                return theBytes;
            } else {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int len;
                while((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                return byteBuffer.toByteArray();
            }
        } catch (Throwable t) {
            throw hideCheckedException(t);
        }
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * The RuntimeException return type lets callers write throw hideCheckedException(t), so the
     * compiler sees a throw, but throwAny always throws first and nothing is returned.
     */
    private static RuntimeException hideCheckedException(Throwable throwable) {
        return NativeHTTPConnection.<RuntimeException>throwAny(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E throwAny(Throwable t) throws E {
        // The cast to E is erased, so t itself is thrown whatever its type, and no checked
        // declaration is needed.
        throw (E)t;
    }
}
