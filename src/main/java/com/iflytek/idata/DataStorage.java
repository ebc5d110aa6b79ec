package com.iflytek.idata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：在线参数与会话状态
 */
public class DataStorage {

    public static SharedPreferences getOnlineParamtersSp(Context context) {
        return context.getSharedPreferences("idata_online_parameters", Context.MODE_PRIVATE);
    }

    /**
     * Keeps "current_index", the device id and the last native crash reported.
     */
    public static SharedPreferences getStateSp(Context context) {
        return context.getSharedPreferences("idata_state", Context.MODE_PRIVATE);
    }
}
