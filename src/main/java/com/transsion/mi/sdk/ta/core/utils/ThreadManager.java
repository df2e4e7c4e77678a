/*
 * Tasks queue on a single daemon thread, so they never overlap, and one that blocks delays every
 * later one.
 */
package com.transsion.mi.sdk.ta.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the SDK's work off the caller's thread: config sync, upload requests
 * and preference writes run on it one after another.
 */
public class ThreadManager {

    /**
     * A daemon thread, so a pending queue does not keep the JVM alive.
     */
    public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Ta Background");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
