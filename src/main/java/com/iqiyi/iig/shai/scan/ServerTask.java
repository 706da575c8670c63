/*
 * Uploads focused camera frames for server recognition and keeps the latest answer for callers to
 * poll. request throttles on the caller thread, converts the NV21 frame to a JPEG on a pool
 * thread, and posts it with device, session and accelerometer fields. The network callback parses
 * the reply into a synchronized list, which getmServerResult copies out. The flags onGoing and
 * isValidData and the timestamp lastUploadTime are shared across the caller, pool and callback
 * threads, and onGoing is reset when an upload finishes or fails.
 */
package com.iqiyi.iig.shai.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.iqiyi.iig.shai.detect.DetectionModule;
import com.iqiyi.iig.shai.scan.bean.ResponseBean;
import com.iqiyi.iig.shai.util.LogUtil;
import com.iqiyi.iig.shai.util.ThreadPoolManager;
import com.velreren.net.adapter.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velreren.baseline.adapter.QYNetworkInitiator;
import org.velreren.baseline.adapter.QYNetworkOperator;
import org.velreren.net.Request;
import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.exception.HttpException;
import org.velreren.net.postfile.MultipartBody;
import org.velreren.net.postfile.MultipartEntity;

public class ServerTask {
    private final static String source = "baseline";
    private String postUrl = "https://gateway.example/apis/public/gateway/ar/focused";
    private String postUrl_debug = "http://203.0.113.10/apis/public/gateway/ar/focused";
    private boolean onGoing = false;
    private long lastUploadTime = System.currentTimeMillis();

    /**
     * An in-flight flag older than 8000 ms is treated as stale and cleared, so a lost callback
     * cannot block uploads forever; uploads also start at least 500 ms apart.
     */
    private long MAX_WAITING_TIME = 8000;
    private long MIN_UPLOAD_TIME = 500;

    private List<ResponseBean.ServerTaskBean> mServerResult = Collections.synchronizedList(new ArrayList<ResponseBean.ServerTaskBean>());

    /**
     * Random placeholder IDs, kept until setDeviceId supplies a non-empty device ID.
     */
    private String mDeviceId = UUID.randomUUID() + "_" + System.currentTimeMillis();
    private String mSessionId = UUID.randomUUID() + "_" + System.currentTimeMillis();

    public ServerTask(Context context) {
        // The network manager is a process-wide singleton, so only the first ServerTask to find it
        // uninitialised sets it up.
        if (!NetworkManager.getInstance().isInit()) {
            QYNetworkInitiator.Builder builder = new QYNetworkInitiator.Builder();
            builder.netThreadPoolSize(2, 4).pingbackThreadPoolSize(2, 4);
            NetworkManager.getInstance().networkOperate(new QYNetworkOperator())
                    .networkInit(builder.build())
                    .init(context);
        }
    }

    public void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            mDeviceId = deviceId;
            // The session ID is the device ID with the current millis appended, with no separator.
            mSessionId = mDeviceId + System.currentTimeMillis();
        }
    }


    public void clearData() {
        mServerResult.clear();
        // With isValidData cleared, a response still in flight is logged and dropped. Any later
        // request call sets it true again, even a call that is then throttled.
        isValidData = false;
    }

    public void enableDebugServer() {
        postUrl = postUrl_debug;
    }

    public void request(byte[] nv21data, String json) {

        isValidData = true;
        // Null or empty frame data wipes stored results without uploading.
        if (nv21data == null || nv21data.length <= 0) {
            mServerResult.clear();
            return;
        }
        // Throttle trace: an upload starts at t=0. A call at 300 ms is skipped because onGoing is
        // set. If no callback arrives, a call at 9000 ms finds the flag older than 8000 ms, clears
        // onGoing and, being over 500 ms, starts a new upload. lastUploadTime starts at
        // construction, so calls in the first 500 ms are skipped.
        if (System.currentTimeMillis() - lastUploadTime > MAX_WAITING_TIME) {
            onGoing = false;
        }

        if (onGoing || System.currentTimeMillis() - lastUploadTime < MIN_UPLOAD_TIME) {
            return;
        }else {
            onGoing = true;
            lastUploadTime = System.currentTimeMillis();
        }

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads back the parameter string built by ScanMananger. A missing w or h
                    // reads as -1, which stops the upload below and resets onGoing.
                    JSONObject tmpObject = new JSONObject(json);
                    int w = tmpObject.optInt("w", -1);
                    int h = tmpObject.optInt("h", -1);
                    float sensorX = Float.valueOf(tmpObject.optString("sensorX", "0"));
                    float sensorY = Float.valueOf(tmpObject.optString("sensorY", "0"));
                    float sensorZ = Float.valueOf(tmpObject.optString("sensorZ", "0"));
                    int front = tmpObject.optInt("front", -1);

                    JSONArray accAray = new JSONArray();
                    accAray.put(sensorX);
                    accAray.put(sensorY);
                    accAray.put(sensorZ);
                    // The camera flag is 1 only when front is 1; otherwise it is 2, including when
                    // front is missing.
                    int camera_flag = 2;
                    if (front == 1) camera_flag = 1;
                    if (w <= 0 || h <= 0) {
                        onGoing = false;
                        return;
                    }
                    // The frame is converted natively from NV21 to ARGB ints, drawn into a w x h
                    // bitmap and compressed as JPEG at quality 90; nv21data must hold a full NV21
                    // frame of that size.
                    int[] data = DetectionModule.nativeNv21ToRgba(nv21data, w, h);
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(data, 0, w, 0, 0, w, h);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] jpgData = baos.toByteArray();
                    request(jpgData, accAray.toString(), camera_flag);
                } catch (Exception e) {
                    onGoing = false;
                    e.printStackTrace();
                }
            }
        });
    }

    private void request(byte[] jpgData, String accl, int camera_flag) {
        try {
            // The message ID is the device ID with the current millis appended. The same fields
            // are sent both as multipart parameters and as request parameters, with the JPEG
            // attached as image.
            String msgId = mDeviceId + System.currentTimeMillis();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addParams("source", source);
            builder.addParams("deviceid", mDeviceId);
            builder.addParams("sessionid", mSessionId);
            builder.addParams("msgid", msgId);
            builder.addParams("featureFlag", "0");
            builder.addParams("accl", accl);
            builder.addParams("camera", camera_flag + "");
            MultipartBody body = builder.build();
            ((MultipartEntity) body.getBody()).addFileInfo("image", "file", jpgData);
            body.setContentType("image/jpeg");
            // Sent with POST to postUrl; the library retries up to three times and delivers
            // callbacks on a worker thread.
            new Request.Builder()
                    .method(Request.Method.POST)
                    .addParam("source", source)
                    .addParam("deviceid", mDeviceId)
                    .addParam("msgid", msgId)
                    .addParam("featureFlag", "0")
                    .addParam("sessionid", mSessionId)
                    .addParam("accl", accl)
                    .addParam("camera", camera_flag + "")
                    .setBody(body)
                    .url(postUrl)
                    .callBackOnWorkThread()
                    .maxRetry(3)
                    .build(String.class)
                    .sendRequest(new IHttpCallback<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Releasing onGoing here allows the next upload once 500 ms have
                            // passed since the last one started.
                            onGoing = false;
                            if (isValidData) {
                                transfer(response);
                                LogUtil.LogE("qyar", "success =" + response);
                            } else {
                                LogUtil.LogE("qyar", "loss data because validData =" + response);
                            }
                        }

                        @Override
                        public void onErrorResponse(HttpException e) {
                            onGoing = false;
                            e.printStackTrace();
                            LogUtil.LogE("qyar", "error =" + e.toString());
                            // A failed request leaves no stale results behind.
                            mServerResult.clear();
                        }
                    });
        } catch (Exception e) {
            onGoing = false;
            e.printStackTrace();
            LogUtil.LogE("qyae", "error = excepton");
            mServerResult.clear();
        }
    }

    private boolean isValidData = true;

    private void transfer(String result) {
        // Results are cleared before parsing, so an empty, malformed or non-success reply also
        // removes the previous answer. Only a code equal to A00000, ignoring case, is accepted.
        mServerResult.clear();
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(result);
            String code = root.optString("code", "");
            if (!"A00000".equalsIgnoreCase(code)) return;

            JSONObject data = root.optJSONObject("data");
            if (data == null) return;
            // Each recognization element becomes a ServerTaskBean that keeps its raw JSON in
            // origin. confidence is read with optLong, so 87.6 is stored as 87; feature defaults
            // to -1, and result collects every entry as a string.
            JSONArray recognization = data.optJSONArray("recognization");
            if (recognization == null || recognization.length() == 0) return;
            List<ResponseBean.ServerTaskBean> results = new ArrayList<>();
            for (int i = 0; i < recognization.length(); i++) {
                JSONObject tmpObject = recognization.getJSONObject(i);
                ResponseBean.ServerTaskBean tmpResultBean = new ResponseBean.ServerTaskBean();
                tmpResultBean.origin = tmpObject.toString();
                tmpResultBean.confidence = tmpObject.optLong("confidence", 0);
                tmpResultBean.feature = tmpObject.optInt("feature", -1);
                tmpResultBean.label = tmpObject.optString("label", "");
                tmpResultBean.result = new ArrayList<>();
                JSONArray tmpResultArray = tmpObject.optJSONArray("result");
                if (tmpResultArray != null && tmpResultArray.length() > 0) {
                    for (int j = 0; j < tmpResultArray.length(); j++) {
                        tmpResultBean.result.add(tmpResultArray.optString(j));
                    }
                }
                results.add(tmpResultBean);
            }
            // New results are added in one call after the whole array is parsed, so a failure
            // midway leaves the list empty rather than partial.
            mServerResult.addAll(results);
        } catch (Exception e) {
            e.printStackTrace();
            mServerResult.clear();
        }
    }

    /**
     * Returns a copy of the results at the time of the call.
     */
    public List<ResponseBean.ServerTaskBean> getmServerResult() {
        // Reading does not consume results; they stay until the next reply, error, empty-frame
        // request or clearData.
        return new ArrayList<>(mServerResult);
    }
}
