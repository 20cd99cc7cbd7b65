/*
 * Creates thread pools for download tasks: one shared default pool built on first request, plus
 * fresh pools on demand. Every pool queues up to 256 tasks and grows past its core size toward 10
 * threads only once the queue is full. When both are exhausted, further submissions are rejected
 * with a RejectedExecutionException. Each pool's threads carry numbered names starting at 1.
 */
package com.lorvalin.down;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {

    private static Executor defaultExecutor;

    /**
     * Later calls return the same pool. Its four core threads stay alive, because
     * ThreadPoolExecutor does not time out core threads by default.
     */
    public static Executor getDefaultExecutor() {
        if (defaultExecutor == null) {
            BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(256);
            ThreadFactory threadFactory = new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Download AsyncTask #" + mCount.getAndIncrement());
                }
            };

            defaultExecutor = new ThreadPoolExecutor(4, 10, 0, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
        }
        return defaultExecutor;
    }

    /**
     * Each call builds a separate pool with its own thread counter. corePoolSize must be between 0
     * and 10, or the ThreadPoolExecutor constructor throws IllegalArgumentException.
     */
    public static Executor newExecutor(int corePoolSize) {
        BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(256);
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "New Download AsyncTask #" + mCount.getAndIncrement());
            }
        };

        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, 10, 0, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
        return executor;
    }
}
