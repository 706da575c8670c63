/*
 * Runs the upload loop on a dedicated HandlerThread. start sets up the network library if it is
 * not ready yet, creates the worker thread and posts messages 2 and 3. Each message makes the
 * worker drain one report category through MessageFormatter and POST it. Every outcome, whether a
 * payload that is too short, a response or an error, posts the same message again 10 seconds
 * later, so the two categories cycle independently. Nothing is posted before start because
 * scheduleMessage checks started.
 */
package com.iqiyi.iig.shai.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iqiyi.iig.shai.report.collect.MessageFormatter;
import com.iqiyi.iig.shai.util.LogUtil;
import com.velreren.net.adapter.NetworkManager;

import org.velreren.baseline.adapter.QYNetworkInitiator;
import org.velreren.baseline.adapter.QYNetworkOperator;
import org.velreren.net.Request;
import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.entity.StringBody;
import org.velreren.net.exception.HttpException;

public class ReportManager {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile ReportManager instance = null;

    /**
     * Both the thread and its handler are created in start and remain null until then.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    // Message codes: 2 uploads the start reports, 3 uploads the QoS reports
    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    upload(MessageFormatter.getInstance().serializeType(MessageFormatter.ReportType.START), 2, "http://msg.report.example/b");
                    break;
                case 3:
                    upload(MessageFormatter.getInstance().serializeType(MessageFormatter.ReportType.QOS), 3, "http://msg.report.example/qos");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first null check skips the lock once the instance exists, and the second stops two
     * threads that both saw null from each creating one.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }

        }
        return instance;
    }

    private boolean started = false;

    public void start(Context context) {
        if (started) {
            return;
        }
        // The network library is configured here only when nothing else has initialised it, using
        // thread pools sized 2 to 4.
        if (!NetworkManager.getInstance().isInit()) {
            QYNetworkInitiator.Builder networkInitialBuilder = new QYNetworkInitiator.Builder();
            networkInitialBuilder.netThreadPoolSize(2, 4).pingbackThreadPoolSize(2, 4);
            NetworkManager.getInstance().networkOperate(new QYNetworkOperator()).networkInit(networkInitialBuilder.build()).init(context);
        }
        started = true;
        workerThread = new HandlerThread("worker");
        workerThread.start();
        workerHandler = new WorkHandler(workerThread.getLooper());
        // The first round of each category fires about 2 ms after start.
        workerHandler.sendEmptyMessageDelayed(2, 2L);
        workerHandler.sendEmptyMessageDelayed(3, 2L);
    }

    /**
     * Serialization has already taken the reports out of their collectors by the time this runs. A
     * body with no reports is "msg=[]", which is 6 characters, so it falls under the 20-character
     * threshold and only the next round is scheduled.
     */
    public void upload(final String msg, final int msgType, String url) {
        // Too short to contain any report; just schedule the next round
        if (TextUtils.isEmpty(msg) || msg.length() < 20) {
            scheduleMessage(msgType, 10000);
            return;
        }
        LogUtil.LogD("QYAR", "upload = " + msg);
        // The POST is retried up to 3 times, and its callbacks run on a work thread.
        new Request.Builder().method(Request.Method.POST).setBody(new StringBody(msg)).url(url).
                callBackOnWorkThread().maxRetry(3)
                .build(String.class).sendRequest(new IHttpCallback() {
            @Override
            public void onResponse(Object response) {
                scheduleMessage(msgType, 10000);
            }

            @Override
            public void onErrorResponse(HttpException httpException) {
                scheduleMessage(msgType, 10000);
            }
        });
    }

    /**
     * Does nothing before start, because workerHandler does not exist yet.
     */
    private void scheduleMessage(int msgCode, int delay) {
        if (!started) {
            return;
        }
        workerHandler.sendEmptyMessageDelayed(msgCode, delay);
    }
}
