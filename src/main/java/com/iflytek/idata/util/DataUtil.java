package com.iflytek.idata.util;

import android.text.TextUtils;

import com.iflytek.idata.config.CollectorConfig;

public class DataUtil {

    /**
     * An appid is a non-empty run of letters and digits.
     */
    public static boolean appidVerify(String appId) {
        return !TextUtils.isEmpty(appId) && appId.matches("[A-Za-z0-9]+");
    }

    public static boolean isLegal(String value) {
        return value != null && value.length() <= CollectorConfig.LENGTH_MAX;
    }
}
