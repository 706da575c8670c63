/*
 * Shares one thread pool across the process through a singleton, and execute hands non-null tasks
 * to it. Core and maximum size are both twice the processor count plus one, for example 9 threads
 * on 4 cores. Idle threads, core ones included, exit after three minutes.
 */
package com.iqiyi.iig.shai.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static ThreadPoolManager instance = new ThreadPoolManager();
    private int maxPoolSize = 0;
    private int poolSize = 0;
    private long keepAliveTime = 3;
    private TimeUnit timeUnit = TimeUnit.MINUTES; //分钟为单位
    private ThreadPoolExecutor executor;


    public static final synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    private ThreadPoolManager() {
        //设置核心线程数为Cpu核心数*2+1
        poolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
        //设置最大线程数和corePoolSize一致
        maxPoolSize = poolSize;
        // Because the LinkedBlockingQueue has no capacity bound, extra tasks wait in the queue
        // instead of adding threads. AbortPolicy then rejects work only once the executor is shut
        // down.
        executor = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, timeUnit, new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        //允许核心线程在空闲keepAliveTime后退出
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable runnable){
        // A null task is ignored instead of reaching executor.execute, which would throw
        // NullPointerException.
        if(runnable==null){
            return;
        }
        executor.execute(runnable);
    }
}
