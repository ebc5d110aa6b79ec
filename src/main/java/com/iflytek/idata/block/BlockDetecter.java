/*
 * Starts the app's single block monitor for the main looper.
 */
package com.iflytek.idata.block;

import android.content.Context;

public class BlockDetecter {

    public static void start(Context context) {
        BlockMonitor.getInstance(context).start();
    }
}
