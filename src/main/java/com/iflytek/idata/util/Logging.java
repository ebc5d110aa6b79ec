/*
 * The debug flag is one static shared by all callers and starts false, so warnings stay silent
 * until setDebugLogging(true).
 */
package com.iflytek.idata.util;

import android.util.Log;

/**
 * 日志：警告只在调试模式输出，错误总是输出
 */
public class Logging {

    private static boolean debugLogging;

    public static void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public static void w(String tag, String msg) {
        if (debugLogging) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
