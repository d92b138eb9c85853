/*
 * Runs one HTTP range probe against a URL and reports timings, addresses, response details and the
 * MD5 of the bytes received. The caller first runs checkParamValid, which copies validated entries
 * from the data map into the param fields. It then runs executeTask, which reads those fields.
 * executeTask fills the fixed result keys, applies the config and whitelist checks, and sends a
 * GET or POST with a Range header through getPartRange or postPartRange. Those two methods write
 * DNS, connect and download times and response fields straight into the shared result map, and set
 * errorCode on failure.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoceTask extends TNetCommandTask {


    private String methodParam;
    private String md5Param;
    private String urlParam;
    private String headInfoParam;
    private String extraInfoParam;
    private String srcFileTotalParam;
    private String srcNwsInfoParam;
    private String sensitiveInfoParam;

    /**
     * Validated inclusive byte offsets, each in 0..1000000. executeTask also requires end - start
     * to be in 0..999999, so a request covers 1 to 1000000 bytes.
     */
    private int rangeStartParam;
    private int rangeEndParam;


    /**
     * Copies msg into a new map, so checkParamValid can add default entries without touching the
     * caller's map. Pre-fills every result key with an empty string, so a report carries the full
     * key set even when the task stops early; event_id gets a fresh UUID per task.
     */
    public HttpBoceTask(String name, long taskID, String type, HashMap<String, String> msg, String scene) {
        methodParam = "";
        md5Param = "";
        urlParam = "";
        headInfoParam = "";
        extraInfoParam = "";
        srcFileTotalParam = "";
        srcNwsInfoParam = "";
        sensitiveInfoParam = "";

        rangeStartParam = 0;
        rangeEndParam = 0;

        this.name = name;
        this.taskScene = scene;
        this.taskID = taskID;
        this.type = type;
        data = new HashMap<String, String>();
        data.putAll(msg);

        result = new HashMap<String, String>();
        result.put("taskScene",scene);
        result.put("taskid",String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type",name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Turns a JSON object string into request headers. Keys whose value is JSON null are skipped.
     * If parsing fails, the error is logged and the entries gathered so far are returned, which is
     * an empty map when the string itself is not valid JSON.
     */
    private HashMap<String,String> generateHeaderMap(String headerDict){
        HashMap<String,String> map = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(headerDict);
            Iterator<String> nameItr = jsonObject.keys();
            while(nameItr.hasNext()) {
                String key = nameItr.next();

                if(!jsonObject.isNull(key)) {
                    String value = jsonObject.getString(key);
                    map.put(key,value);
                }
            }
        } catch (JSONException e) {
            LogUtil.e("ENQSDK", e.toString());
        }
        return  map;
    }

    private byte[] getPartRange(String mUrlPath,int reqStart,int reqEnd,HashMap<String, String> headerMap){
        InputStream inStream = null;
        // Range ends are inclusive, so start 0 and end 999 give length 1000. The buffer is capped
        // at 1,000,000 bytes.
        int length = reqEnd - reqStart + 1;
        byte[] data = new byte[(length>1000*1000)?1000*1000:length];

        try {
            URL url = new URL(mUrlPath);
            // Times a separate lookup of the host to get dns_resolve_time; the connection does its
            // own resolution later.
            long startTime = System.currentTimeMillis();
            InetAddress dnsAddr = InetAddress.getByName(url.getHost());
            LogUtil.v("ENQSDK", dnsAddr.toString());
            long endTime = System.currentTimeMillis();
            result.put("dns_resolve_time", String.valueOf(endTime - startTime));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(3000);

            for(String key : headerMap.keySet()) {
                String value = headerMap.get(key);
                urlConnection.setRequestProperty(key,value);
            }

            // Formats with Locale.ENGLISH so the digits stay ASCII, for example "bytes=0-999".
            urlConnection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d", reqStart, reqEnd));

            InetAddress hostAddr = InetAddress.getByName(urlConnection.getURL().getHost());
            result.put("server_addr", hostAddr.getHostAddress());

            // A ':' in the resolved server address marks an IPv6 address, so the device's IPv6
            // address is reported as client_addr; otherwise its IPv4 address is.
            if(hostAddr.getHostAddress().contains(":"))
                result.put("client_addr", TransceiverManager.getInstance().localIp6);
            else
                result.put("client_addr", TransceiverManager.getInstance().localIp4);


            startTime = System.currentTimeMillis();
            urlConnection.connect();
            endTime = System.currentTimeMillis();
            result.put("connect_time", String.valueOf(endTime - startTime));

            // download_time is measured from here, so it includes waiting for the response
            // headers, which getContentLength triggers, as well as reading the body.
            startTime = System.currentTimeMillis();
            LogUtil.v("ENQSDK",String.valueOf(startTime));

            int len = urlConnection.getContentLength();
            result.put("dst_filesize",String.valueOf(len));
            result.put("dst_location",urlConnection.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(urlConnection.getResponseCode()));

            // dst_filetotal and dst_nwsinfo are filled only when the response carries these
            // headers; otherwise they keep the empty values set by executeTask.
            if(urlConnection.getHeaderFields().containsKey("content-range")){
                result.put("dst_filetotal",String.valueOf(urlConnection.getHeaderField("content-range")));
            }
            if(urlConnection.getHeaderFields().containsKey("x-nws-log-uuid")){
                result.put("dst_nwsinfo",String.valueOf(urlConnection.getHeaderField("x-nws-log-uuid")));
            }
            // 获取输入流
            inStream = new BufferedInputStream(urlConnection.getInputStream());
            // Reads until the buffer is full or the body ends. Slots a shorter body does not
            // reach stay zero, and the whole buffer is returned and hashed.
            int total = 0;
            while (total < data.length && (len = inStream.read(data, total, data.length - total)) != -1) {
                total += len;
            }
            LogUtil.v("ENQSDK", String.valueOf(total));

            endTime = System.currentTimeMillis();
            result.put("download_time", String.valueOf(endTime - startTime));

            inStream.close();
        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }finally {
            // Closes the stream when an exception skipped the close inside the try block.
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Works like getPartRange but sends reqData as a POST body. The body is written after connect
     * and before any response field is read, because reading the response code ends the request.
     * The read timeout here is 1000 ms, against 3000 ms for GET.
     */
    private byte[] postPartRange(String mUrlPath,int reqStart,int reqEnd,HashMap<String,String> headerMap,String reqData) {
        InputStream inStream = null;

        int length = reqEnd - reqStart + 1;
        byte[] data = new byte[(length>1000*1000)?1000*1000:length];

        try {
            URL url = new URL(mUrlPath);
            long startTime = System.currentTimeMillis();
            InetAddress dnsAddr = InetAddress.getByName(url.getHost());
            LogUtil.v("ENQSDK", dnsAddr.toString());
            long endTime = System.currentTimeMillis();
            result.put("dns_resolve_time", String.valueOf(endTime - startTime));

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(1000);
            httpURLConnection.setReadTimeout(1000);

            for(String key : headerMap.keySet()) {
                String value = headerMap.get(key);
                httpURLConnection.setRequestProperty(key,value);
            }
            httpURLConnection.setRequestProperty("Range",String.format(Locale.ENGLISH, "bytes=%d-%d", reqStart, reqEnd));
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);

            startTime = System.currentTimeMillis();
            httpURLConnection.connect();
            endTime = System.currentTimeMillis();
            result.put("connect_time", String.valueOf(endTime - startTime));

            startTime = System.currentTimeMillis();
            LogUtil.v("ENQSDK", String.valueOf(startTime));

            OutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());
            // getBytes() with no argument encodes with the platform default charset.
            os.write(reqData.getBytes());
            os.flush();
            os.close();

            int len = httpURLConnection.getContentLength();
            result.put("dst_filesize",String.valueOf(len));
            result.put("dst_location",httpURLConnection.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(httpURLConnection.getResponseCode()));

            // 获取输入流
            inStream = new BufferedInputStream(httpURLConnection.getInputStream());
            // Reads until the buffer is full or the body ends, as the GET path does.
            int total = 0;
            while (total < data.length && (len = inStream.read(data, total, data.length - total)) != -1) {
                total += len;
            }
            LogUtil.v("ENQSDK", String.valueOf(total));
            inStream.close();

            endTime = System.currentTimeMillis();
            result.put("download_time", String.valueOf(endTime - startTime));

            // server_addr is resolved only after the download and is stored as a host name rather
            // than a numeric address. It is not set if the request failed earlier.
            InetAddress hostAddr = InetAddress.getByName(httpURLConnection.getURL().getHost());
            result.put("server_addr", hostAddr.getHostName());

        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }
        finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }


    @Override
    public boolean checkParamValid() {

        if(data == null)
            return false;

        if (!data.containsKey("type")) {
            return false;
        }

        if(!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 2)
            return false;
        methodParam = data.get("method");

        if(!data.containsKey("md5") || data.get("md5") == null || data.get("md5").length() != 32)
            return false;
        md5Param = data.get("md5");

        if(!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1 || (!data.get("url").toLowerCase().startsWith("http://") && !data.get("url").toLowerCase().startsWith("https://")))
            return false;
        urlParam = data.get("url");

        try
        {
            // A missing rangeStart gives null, which Integer.parseInt rejects with an exception,
            // so the method returns false instead of throwing.
            int tmpStart = Integer.parseInt(data.get("rangeStart"));
            if(tmpStart > 1000*1000 || tmpStart < 0)
                return false;

            rangeStartParam = tmpStart;
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            int tmpEnd = Integer.parseInt(data.get("rangeEnd")) ;
            if(tmpEnd > 1000*1000 || tmpEnd < 0)
                return false;

            rangeEndParam = tmpEnd;
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // headInfo must be present as a key, but its value is not checked here; generateHeaderMap
        // later decides what headers it yields.
        if(!data.containsKey("headInfo")) {
            return false;
        }
            headInfoParam = data.get("headInfo");

        // Optional entries missing from the message are written back into data as empty strings,
        // so the fields below never hold a missing-key null.
        if(!data.containsKey("extraInfo")) {
            data.put("extraInfo","");
        }
        extraInfoParam = data.get("extraInfo");

        if(!data.containsKey("srcFileTotal")) {
            data.put("srcFileTotal","");
        }
        srcFileTotalParam = data.get("srcFileTotal");

        if(!data.containsKey("srcNwsInfo")) {
            data.put("srcNwsInfo","");
        }
        srcNwsInfoParam = data.get("srcNwsInfo");

        // sensitiveInfo is also defaulted when the key exists with a null value, because
        // executeTask splits it on commas.
        if(!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo","");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");

        return true;
    }


    /**
     * Assumes checkParamValid returned true. Every return path passes through the finally block,
     * so event_code and event_total_time are always written, including for the early returns on
     * config and whitelist checks.
     */
    @Override
    public void executeTask() {

        // Stays "-1" unless a 206 response is received, so dst_md5 reports -1 for a non-partial
        // response or a failed request.
        String stringResult = "-1";
        HashMap<String,String> httpHeaders;
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i("ENQSDK", String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d",taskID, data.toString(),startTimeStamp));

        try
        {

            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");

            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", urlParam);
            result.put("file_range", String.format(Locale.ENGLISH, "%d-%d", rangeStartParam, rangeEndParam));
            result.put("method", methodParam);
            result.put("src_md5", md5Param);
            // Inclusive range size, for example 100..199 gives 100. This is set before the range
            // check, so a reversed range reports zero or a negative size.
            result.put("src_filesize", String.valueOf(rangeEndParam - rangeStartParam + 1));
            result.put("src_filetotal", srcFileTotalParam);
            result.put("src_nwsinfo", srcNwsInfoParam);
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");

            // Adds the entries named by the comma-separated sensitiveInfo list. putAll lets them
            // replace any earlier key of the same name.
            HashMap<String,String> gdprInfo = SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(","));
            result.putAll(gdprInfo);

            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");
            result.put("client_addr",TransceiverManager.getInstance().localIp4);

            // Only task types listed in the control config may run. This return sets errorCode
            // without changing status.
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                LogUtil.e("ENQSDK",String.format("forbidden task type %s",name));
                return;
            }

            // Checks only the host part of the URL against the base config list, before any
            // network request is sent.
            if(!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(urlParam).getHost()))
            {
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                LogUtil.e("ENQSDK", String.format("Taskid=%d Failed: checkDetectValidByWhiteList false",taskID));
                return;
            }

            // A difference of 0..999999 means 1 to 1000000 bytes, for example start 0 and end
            // 999999. Since both ends are capped at 1000000 by checkParamValid, this mainly
            // rejects end < start.
            if(rangeEndParam - rangeStartParam >= 0 && rangeEndParam - rangeStartParam <= 999999)
            {
                httpHeaders=generateHeaderMap(headInfoParam);

                // Method names match case-insensitively, so "GET", "Get" and "get" all take this
                // branch.
                if(methodParam.compareToIgnoreCase("get") == 0)
                {
                    byte[] httpResult = getPartRange(urlParam, rangeStartParam, rangeEndParam, httpHeaders);
                    // Only a 206 Partial Content code leads to hashing. A 200 response serving the
                    // whole file does not, even though the bytes were read.
                    if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0)
                    {
                        stringResult=CosSigUtil.md5(httpResult);
                    }
                }
                else if(methodParam.compareToIgnoreCase("post") == 0)
                {
                    byte[] httpResult = postPartRange(urlParam,rangeStartParam, rangeEndParam, httpHeaders, extraInfoParam);
                    if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0)
                    {
                        stringResult=CosSigUtil.md5(httpResult);
                    }
                }
                else
                {
                    LogUtil.e("ENQSDK", String.format(Locale.ENGLISH,"TaskId=%d Failed: unsupport method",taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }

                // status becomes DONE once a request was attempted, even if the helper set an HTTP
                // errorCode.
                result.put("dst_md5", stringResult);
                result.put("network_type", TransceiverManager.getInstance().netaccesstype);
                status = TaskStatus.DONE.getKey();
            }
            else
            {
                LogUtil.e("ENQSDK", String.format(Locale.ENGLISH, "TaskId=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();

            LogUtil.e("ENQSDK", String.format(Locale.ENGLISH,"TaskId=%d Fail:%s",taskID,e.toString()));
        }
        finally {
            LogUtil.i("ENQSDK", String.format(Locale.ENGLISH,"TaskId=%d End! ",taskID));
            result.put("event_code", String.valueOf(errorCode));
            long endTimeStamp = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTimeStamp - startTimeStamp));
        }
    }
}
