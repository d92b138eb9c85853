/*
 * Validates a parameter map for a UDP probe and then runs the probe on a background thread. The
 * probe resolves the host, sends `count` UDP packets through `NetUtil`, and turns the round-trip
 * times into min, max and average RTT plus a loss rate. The result is reported as JSON through the
 * optional callback and through `ReportBase`. `checkParam` must run first, because it writes the
 * instance fields that `AsyncTask` reads when `run` executes, not when the task is created.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {
    private static final String TAG = "ENQSDK";

    String host;
    String localIP;
    int port = 80;
    int localPort = 0;
    int count = 3;
    int timeout = 200;
    String content = "123";

    /**
     * Only validation errors come back from here. A success code means the task was queued on the
     * cached executor, and the probe result arrives later through the callback and the report.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam rawData, String uuid, VmpCallback customCallback) {
        int resCode = checkParam(rawData.param);
        if (resCode != ErrorCode.SUCCESS.getKey()) {
            return resCode;
        }
        AsyncTask task = new AsyncTask(rawData, uuid, customCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Each check returns at its first failure, so fields set before it stay set. Absent optional
     * values (`localIP`, `localPort`, `timeout`) leave whatever earlier value the field held.
     */
    @Override
    public int checkParam(HashMap<String, String> params) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The host needs at least four characters. A shorter value is rejected without any
        // resolution.
        if (params.get("host") == null || params.get("host").length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        this.host = params.get("host");

        try {
            // `port` is required. When it is absent, `parseInt(null)` throws and the catch turns
            // that into a parameter error.
            int port = Integer.parseInt(params.get("port"));
            if (port > 65535 || port < 1) {
                LogUtil.e(TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.port = port;
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            String localPort = params.get("localPort");
            if (localPort == null) {
                LogUtil.w(TAG, "no localPort!");
            } else {
                int port = Integer.parseInt(localPort);
                // An out-of-range `localPort` is not an error. It falls back to 0 and the probe
                // continues.
                if (port > 65535 || port < 1) {
                    LogUtil.w(TAG, "invalid localPort: " + port + " , try udp without local port!");
                    this.localPort = 0;
                } else {
                    this.localPort = port;
                }
            }

            String localIP = params.get("localIP");
            if (localIP != null) {
                this.localIP = localIP;
            } else {
                LogUtil.d(TAG, "no localIP.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "invalid localPort or localIP");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!params.containsKey("count")) {
                // The default count of "1" is written into the caller's map itself. Accepted
                // counts run from 1 to 200.
                params.put("count", "1");
            }
            int c = Integer.parseInt(params.get("count"));
            if (c > 200 || c < 1) {
                LogUtil.e(TAG,"invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = c;
        } catch (Exception e) {
            LogUtil.e(TAG,"invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            int timeout = Integer.parseInt(params.get("timeout"));
            // Only timeouts from 2 to 1499 are accepted. Anything else, or an unparsable or
            // missing value, silently keeps the current value, which starts at 200.
            if (timeout < 1500 && timeout > 1) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // `content` must be 2 to 60000 characters long, and it is the payload sent in every
        // packet.
        if (params.get("content") == null || params.get("content").length() < 2 || params.get("content").length() > 60000) {
            LogUtil.e(TAG, "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        this.content = params.get("content");

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * This is a non-static inner class, so `run` reads `host`, `port`, `count`, `content` and the
     * other fields from the enclosing `UdpDetect` instance.
     */
    public class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customCallback;
        /**
         * Starts as success and is overwritten on DNS failure or on any exception. The finally
         * block reports whichever value remains.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        /**
         * The resolver thread writes this field, and `run` reads it after its fixed wait.
         */
        private InetAddress targetIp;

        public AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback customCallback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = customCallback;
        }

        @Override
        public void run() {
            JSONObject localTaskApi = new JSONObject();
            JSONObject api = new JSONObject();
            JSONObject data = new JSONObject();
            long startTimestamp = System.currentTimeMillis();
            float minRtt = 0.0f;
            float maxRtt = 0;
            float avgRtt = 0.0f;
            float totalRtt = 0.0f;
            String rawInfo = "";
            String msg = "";

            try {
                // 0. refresh network info
                TransceiverManager.getInstance().refreshNetworkInfo();

                // 1. dns parse
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The lookup runs on its own thread, and the caller always sleeps the full 2
                // seconds. If the thread is still running, or it finished without an address, the
                // probe stops with a DNS error.
                t.start();
                Thread.sleep(2000);
                if (t.isAlive() || targetIp == null) {
                    LogUtil.e(TAG, "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:null";
                    // Returning here still runs the finally block, so the failure is reported with
                    // an empty data object.
                    return;
                }

                // 2. send udp packets
                ArrayList<String> response = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, localIP, localPort, count, content, timeout);
                // Each response entry is one packet's result. Entries that are empty or "-1" count
                // as lost.
                int okPkg = 0;
                for (String result : response) {
                    // empty and "-1" results are kept as they are
                    if (result.length() < 1 || result.compareToIgnoreCase("-1") == 0) {
                        rawInfo = String.format("%s%s ", rawInfo, result);
                        continue;
                    }
                    // A non-numeric entry makes `parseFloat` throw. That ends the loop and is
                    // reported as an unknown failure.
                    float temp = Float.parseFloat(result);
                    rawInfo = String.format("%s%.3f ", rawInfo, temp);
                    okPkg++;
                    // Zero serves as "no minimum yet", so a genuine 0 RTT is replaced by the next
                    // value.
                    if (minRtt > temp || minRtt == 0){
                        minRtt = temp;
                    }
                    if (maxRtt < temp) {
                        maxRtt = temp;
                    }
                    totalRtt += temp;
                }
                if (okPkg != 0) {
                    // The average covers received packets only. For example, 10.0 and 20.0 with
                    // one loss average to 15.0.
                    avgRtt = totalRtt / okPkg;
                }
                int loss = 0;
                if (count != 0) {
                    // Integer division truncates the percentage. For example, with count 3 and 2
                    // replies, (3-2)*100/3 = 33.
                    loss = (count - okPkg) * 100 / count;
                }

                //正则表达式去掉-1，改为-1.000
                rawInfo = rawInfo.trim();
                // `replaceAll` takes a regex, and "-1" matches literally here. For example,
                // "12.345 -1" becomes "12.345 -1.000".
                rawInfo = rawInfo.replaceAll("-1", "-1.000");

                data.put("ip", targetIp.getHostAddress())
                        .put("raw_info", rawInfo)
                        .put("min_rtt", String.valueOf(minRtt))
                        .put("max_rtt", String.valueOf(maxRtt))
                        .put("avg_rtt", String.valueOf(avgRtt))
                        .put("pkg_loss_rate", String.valueOf(loss))
                        .put("send_pkg", String.valueOf(count))
                        .put("rece_pkg", String.valueOf(okPkg));

                LogUtil.i(TAG, String.format("remote server response:%s", response));
            } catch (Exception e) {
                // 未知异常
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // The callback receives `{"localTaskApi":{code,msg,param,data,cmd}}` and is
                // skipped when null. The report is sent either way.
                try {
                    // log report
                    api.put("code", resCode);
                    api.put("msg", msg);
                    api.put("param", LocalTaskParam.generateJsonStr(rawData));
                    api.put("data", data);
                    api.put("cmd", rawData.cmd);
                    localTaskApi.put("localTaskApi", api);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(localTaskApi.toString());
                    }
                    //自定义上报
                    long usedTime = System.currentTimeMillis() - startTimestamp;
                    // The execution time includes the 2-second DNS wait. `executeResult` is `"{}"`
                    // when the probe failed before filling `data`.
                    HashMap<String, String> reportParams = new HashMap<>();
                    reportParams.put("type", rawData.type);
                    reportParams.put("cmd", rawData.cmd);
                    reportParams.put("name", rawData.name);
                    reportParams.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportParams.put("taskUuid", uuid);
                    reportParams.put("invokeCode", "");
                    reportParams.put("executeCode", String.valueOf(resCode));
                    reportParams.put("executeTime", String.valueOf(usedTime));
                    reportParams.put("executeResult", data.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", reportParams);
                } catch (Exception e) {
                    LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
