/*
 * Sends a batch of image files as one multipart POST to a recognition gateway and passes the raw
 * response string back through an IScanCallBack. The constructor creates random device and session
 * ids and sets up the shared NetworkManager only if nothing has done so yet. request() blocks
 * duplicates through the synchronized onGoing map: a flag is registered before sending and freed
 * only on success, error or an exception, so a second call with the same flag in that window
 * returns silently. The file names in the batch go to the callback together with the response.
 */
package com.iqiyi.iig.shai.scan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iig.shai.scan.bean.RequestBean;
import com.iqiyi.iig.shai.scan.bean.RequestPara;
import com.velreren.net.adapter.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.velreren.baseline.adapter.QYNetworkInitiator;
import org.velreren.baseline.adapter.QYNetworkOperator;
import org.velreren.net.Request;
import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.exception.HttpException;
import org.velreren.net.postfile.MultipartBody;
import org.velreren.net.postfile.MultipartEntity;

public class UploadHelper {

    /**
     * Sent twice per request, as a multipart field and as a request parameter, next to deviceid,
     * sessionid and msgid.
     */
    private static final String source = "baseline";

    /**
     * Static, so enableDebugServer changes the target for every instance.
     */
    private static String postUrl = "https://gateway.example/apis/public/gateway/ar";

    private static String postUrl_debug = "http://203.0.113.10/apis/public/gateway/ar";

    /**
     * Holds the flags of requests in flight, with each flag stored as both key and value.
     */
    private Map<String, String> onGoing = Collections.synchronizedMap(new HashMap<String, String>());
    private String mDeviceId;
    private String mSessionId;

    public UploadHelper(Context context) {
        // Format is random UUID, underscore, then milliseconds; the session id is built the same
        // way but with its own UUID.
        this.mDeviceId = UUID.randomUUID() + "_" + System.currentTimeMillis();
        this.mSessionId = UUID.randomUUID() + "_" + System.currentTimeMillis();
        // NetworkManager is a process-wide singleton, so only the first helper initialises it and
        // later instances reuse that setup.
        if (!NetworkManager.getInstance().isInit()) {
            QYNetworkInitiator.Builder builder = new QYNetworkInitiator.Builder();
            builder.netThreadPoolSize(2, 4).pingbackThreadPoolSize(2, 4);
            NetworkManager.getInstance().networkOperate(new QYNetworkOperator()).networkInit(builder.build()).init(context);
        }
    }

    /**
     * Null or empty ids are ignored; otherwise the session id becomes the id with the time
     * appended and no separator, e.g. "abc" at 1000 ms gives "abc1000".
     */
    public void setDeviceId(String deviceId) {
        if(!TextUtils.isEmpty(deviceId)) {
            this.mDeviceId = deviceId;
            this.mSessionId = this.mDeviceId + System.currentTimeMillis();
        }
    }

    public void enableDebugServer() {
        postUrl = postUrl_debug;
    }

    /**
     * @param para     请求参数
     * @param callBack 结果回调
     */
    public void request(final RequestPara para, final IScanCallBack callBack) {
        // Missing or empty input returns without calling the callback, so the caller gets no error
        // for it.
        if (para == null || callBack == null || para.fileInfo == null) {
            return;
        }
        if (para.fileInfo.size() == 0) {
            return;
        }
        // Locking the map makes the containsKey check and the put one atomic step, so two threads
        // with the same flag cannot both get past it.
        synchronized (onGoing) {
            if (onGoing.containsKey(para.flag)) {
                return;
            }
            onGoing.put(para.flag, para.flag);
        }
        // One list per request. onSucess receives this list object, not a copy.
        final List<String> flags = new ArrayList<>();
        try {
            // A new message id per request: device id plus current milliseconds.
            String msgId = mDeviceId + System.currentTimeMillis();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addParams("source",source);
            builder.addParams("deviceid", mDeviceId);
            builder.addParams("sessionid", mSessionId);
            builder.addParams("msgid", msgId);

            MultipartBody body = builder.build();

            // Each bean becomes a file part under its identify field name; file names are
            // collected in the same order as the parts.
            for (RequestBean bean : para.fileInfo) {
                ((MultipartEntity) body.getBody()).addFileInfo(bean.identify, bean.fileName, bean.fileContent);
                flags.add(bean.fileName);
            }
            body.setContentType("image/jpeg");

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.method(Request.Method.POST)
                    .addParam("source",source)
                    .addParam("deviceid", mDeviceId)
                    .addParam("msgid", msgId)
                    .addParam("sessionid", mSessionId);
            // Callbacks run on a worker thread, so callBack must not touch UI directly; the
            // request is retried up to 3 times.
            Request request = requestBuilder.setBody(body)
                    .url(postUrl)
                    .callBackOnWorkThread().maxRetry(3)
                    .build(String.class);
            request.sendRequest(new IHttpCallback<String>() {
                @Override
                public void onResponse(String s) {
                    Log.e("qyar", "success =" + s);
                    if (callBack != null) {
                        callBack.onSucess(s, flags);
                        // The flag is freed only after onSucess returns, so a request with the
                        // same flag made from inside the callback is still dropped.
                        onGoing.remove(para.flag);
                    }
                }

                @Override
                public void onErrorResponse(HttpException e) {
                    Log.e("qyar", "error =" + e.toString());
                    if (callBack != null) {
                        callBack.onError();
                        onGoing.remove(para.flag);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("qyae", "error = excepton");
            if (callBack != null) {
                callBack.onError();
                onGoing.remove(para.flag);
            }
        }

    }

}
