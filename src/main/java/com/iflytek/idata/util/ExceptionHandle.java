/*
 * When capture is on, wraps the default uncaught-exception handler: the crash becomes an error
 * record, the held records are written to storage, and then the earlier handler runs.
 */
package com.iflytek.idata.util;

import android.content.Context;
import android.util.Log;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.DataProcessor;
import com.iflytek.idata.config.CollectorConfig;

/**
 * 崩溃捕获：记录未捕获异常并立即存入本地，下次初始化后发送
 */
public class ExceptionHandle {

    public static void registerExceptionHandle(Context context) {
        if (!CollectorConfig.IS_CAPTURE) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DataProcessor.getDataProcessor().errorProcess("crash", throwable.toString(),
                    Log.getStackTraceString(throwable));
            // record keeps the crash only in memory until cacheSize records are held, so save
            // writes it out before the earlier handler runs.
            Collector.save(appContext);
            if (previous != null) {
                // Passes the crash on so that the earlier handler still acts on it.
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
