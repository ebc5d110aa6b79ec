/*
 * Loads the device id from the state preferences, or on first init makes a random UUID and saves
 * it, so the id stays the same across runs.
 */
package com.iflytek.idata.icid;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.idata.DataStorage;
import com.iflytek.idata.util.Logging;

import java.util.UUID;

/**
 * 设备标识：首次初始化时生成并保存，未设置 DUID 时随数据上报
 */
public class IFlyIdAPI {

    private static final IFlyIdAPI INSTANCE = new IFlyIdAPI();

    private String deviceId;

    public static IFlyIdAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Until this runs, getDeviceId returns null and upload leaves duid out of the header.
     */
    public synchronized void initWithConfigOptions(Context context, ConfigOptions options) {
        SharedPreferences state = DataStorage.getStateSp(context);
        deviceId = state.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            state.edit().putString("device_id", deviceId).apply();
        }
        Logging.w("IFlyIdAPI", "device id of " + options.appId + ": " + deviceId);
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }
}
