/*
 * Saves the session's record index, stores the held records on the device and queues an upload;
 * DataProcessor.stopProcess runs it when the app stops.
 */
package com.iflytek.idata.task;

import android.content.Context;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.DataProcessor;
import com.iflytek.idata.DataStorage;

/**
 * 应用退到后台或进程结束时：保存会话状态，把缓存的记录存入本地，并发送
 */
public class PauseTask {

    private final Context context;

    public PauseTask(Context context) {
        this.context = context;
    }

    public void appPause() {
        DataProcessor processor = DataProcessor.getDataProcessor();
        DataStorage.getStateSp(context).edit().putInt("current_index", processor.getIndex()).apply();
        Collector.save(context);
        processor.send();
    }
}
