/*
 * Replacement of the maker's HTTP library (not served): a small working stand-in with only the
 * members that the SDK calls. It holds the worker pool that runs every Request.
 */
package com.velreren.net.adapter;

import android.content.Context;

import org.velreren.baseline.adapter.QYNetworkInitiator;
import org.velreren.baseline.adapter.QYNetworkOperator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    private QYNetworkInitiator initiator = new QYNetworkInitiator.Builder().build();
    private volatile ExecutorService executor;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return executor != null;
    }

    public NetworkManager networkOperate(QYNetworkOperator operator) {
        return this;
    }

    public NetworkManager networkInit(QYNetworkInitiator initiator) {
        this.initiator = initiator;
        return this;
    }

    /**
     * Starts the worker pool sized by the initiator's netThreadPoolSize; later calls keep it.
     */
    public synchronized NetworkManager init(Context context) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(initiator.netCorePoolSize, initiator.netMaxPoolSize, 60,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return this;
    }

    public void execute(Runnable task) {
        if (executor == null) {
            throw new IllegalStateException("NetworkManager is not initialised");
        }
        executor.execute(task);
    }
}
