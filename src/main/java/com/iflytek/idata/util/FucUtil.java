/*
 * Resolves the analytics appid and makes session ids, both as static helpers with no state of
 * their own. getAppid prefers CollectorConfig.APP_ID and falls back to the manifest meta-data
 * entry. It reads APP_ID on each call, so a later change is seen at once.
 */
package com.iflytek.idata.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.idata.config.CollectorConfig;

import java.util.UUID;

public class FucUtil {

    /**
     * The appid given to init, else the application's meta-data "IDATA_APPID"; null when neither
     * has one.
     */
    public static String getAppid(Context context) {
        if (!TextUtils.isEmpty(CollectorConfig.APP_ID)) {
            return CollectorConfig.APP_ID;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("IDATA_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String createSid() {
        // Removing the four hyphens from a 36-character UUID string leaves a 32-character hex id.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
