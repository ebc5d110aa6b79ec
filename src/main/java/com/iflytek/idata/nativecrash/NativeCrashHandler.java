/*
 * Reports each native crash that Android recorded for earlier runs of this app as an error record.
 * It saves the newest reported timestamp in the state preferences, so later starts skip crashes
 * already reported.
 */
package com.iflytek.idata.nativecrash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.iflytek.idata.DataProcessor;
import com.iflytek.idata.DataStorage;

/**
 * Native 崩溃：上报本应用以前各次运行的 native 崩溃，每个只报一次
 */
public class NativeCrashHandler {

    private static final String LAST_REPORTED = "native_crash_time";

    private final Context context;

    public NativeCrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads Android's record of earlier process exits; throws where the platform keeps none.
     */
    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException("no record of earlier exits before Android 11");
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        SharedPreferences state = DataStorage.getStateSp(context);
        long last = state.getLong(LAST_REPORTED, 0);
        long newest = last;
        // A null package, pid 0 and max 0 ask for every recorded exit of this app's own package.
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 0)) {
            // Only exits newer than the last reported one count; with last at 5000, a crash at
            // 4000 is skipped.
            if (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && info.getTimestamp() > last) {
                DataProcessor.getDataProcessor().errorProcess("native", "native crash at " + info.getTimestamp(),
                        info.getDescription());
                newest = Math.max(newest, info.getTimestamp());
            }
        }
        // Written even when no new crash was found, in which case newest still equals last.
        state.edit().putLong(LAST_REPORTED, newest).apply();
    }
}
