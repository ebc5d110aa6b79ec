/*
 * A daemon thread posts a flag-setting task to the main looper and polls the flag every 50 ms. If
 * the flag stays unset past blockTime, the thread takes the main thread's stack once. When the
 * task finally runs, it reports that stack as a block error record. Only one monitor and one
 * watcher thread exist, however often start is called.
 */
package com.iflytek.idata.block;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.idata.DataProcessor;

/**
 * 卡顿监控：另一线程检查主线程能否在阈值内处理投递给它的任务
 */
public class BlockMonitor {

    private static final long STEP = 50;

    private static BlockMonitor instance;

    private final Looper mainLooper;

    /**
     * Volatile because the watcher thread reads it while setBlockTime may run on another thread.
     */
    private volatile long blockTime = 3000;

    private Thread watcher;

    private BlockMonitor(Context context) {
        mainLooper = context.getMainLooper();
    }

    public static synchronized BlockMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BlockMonitor(context);
        }
        return instance;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    synchronized void start() {
        if (watcher == null) {
            watcher = new Thread(this::watch, "idata-block");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /**
     * A main thread that handles no task for longer than blockTime becomes a block record with its
     * duration and the main thread's stack at the time it was seen.
     */
    private void watch() {
        Handler handler = new Handler(mainLooper);
        try {
            while (true) {
                boolean[] handled = {false};
                // The one-element array lets the lambda set a flag that the loop can read; the
                // main thread sets it and the watcher reads it.
                handler.post(() -> handled[0] = true);
                long waited = 0;
                StringBuilder stack = null;
                while (!handled[0]) {
                    Thread.sleep(STEP);
                    waited += STEP;
                    // The stack is taken once, at the first step past blockTime; with 3000 ms that
                    // is at waited 3050.
                    if (stack == null && waited > blockTime && !handled[0]) {
                        stack = new StringBuilder();
                        for (StackTraceElement element : mainLooper.getThread().getStackTrace()) {
                            stack.append("\tat ").append(element).append('\n');
                        }
                    }
                }
                if (stack != null) {
                    // waited counts whole 50 ms steps slept, so a block lasting about 3.2 s
                    // reports roughly 3200ms.
                    DataProcessor.getDataProcessor().errorProcess("block", "block " + waited + "ms", stack.toString());
                }
                // Waits blockTime before the next probe, so each round reports at most one block.
                Thread.sleep(blockTime);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and lets the watcher thread end.
            Thread.currentThread().interrupt();
        }
    }
}
