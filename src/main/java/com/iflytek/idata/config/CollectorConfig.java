package com.iflytek.idata.config;

import java.util.Map;

/**
 * 统计配置：IFlyCollector 写入、DataProcessor 读取的全局设置与状态
 */
public class CollectorConfig {

    public static boolean IS_ENABLE = true;

    public static boolean BIND;

    public static String CurrentUid;

    public static boolean DEBUG_MODE;

    public static String APP_ID;

    public static String APP_ID_SOURCE;

    /**
     * Empty until a config destination is given, so no config is requested before that.
     */
    public static String URL_CONFIG_UPDATE = "";

    public static boolean IS_CATCHNATIVE;

    public static boolean IS_CATCH_BLOCK;

    public static boolean IS_AUTO_PAGE_MODE = true;

    public static boolean IS_CAPTURE;

    /**
     * Milliseconds between automatic sends, within the 1 to 30 minutes that Config accepts.
     */
    public static long SEND_INTERVAL = 5 * 60 * 1000;

    /**
     * Milliseconds the app may stay away before a resume starts a new session.
     */
    public static long RESTART_INTERVAL = 30 * 1000;

    public static Map<String, String> HEADER_PARAMS;

    public static boolean BACKGROUND_STATIC_ENABLE;

    public static boolean IS_CUSTOMIZE_DEVICE_ID;

    public static int ACTIVITY_COUNT;

    public static String SID;

    public static int LAST_SESSION_EVENT_COUNT;

    public static int LENGTH_MAX = 128;
}
