/*
 * Holds the location that Collector adds to each batch header when it is set.
 */
package com.iflytek.collector.common.config;

/**
 * 公共采集配置：随每批数据上报的位置
 */
public class CollectConfig {

    public static String LOCATION_LAT;

    public static String LOCATION_LNG;
}
