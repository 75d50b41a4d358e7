/*
 * Static helpers: execute() hands work to one shared cached thread pool, and runOnMainThread()
 * runs work on the main looper.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background pool or on the main thread.
 */
public class AsyncUtil {

    /**
     * A cached pool starts threads as needed and reuses idle ones.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    /** Runs at once when already on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        // The main-thread handler is created once, under the class lock, the first time work is
        // posted from another thread.
        synchronized (AsyncUtil.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(task);
    }
}
