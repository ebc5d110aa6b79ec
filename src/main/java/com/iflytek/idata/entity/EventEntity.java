/*
 * Carries one event's fields into DataProcessor, built from IFlyCollector's EventInfo or from an
 * id alone.
 */
package com.iflytek.idata.entity;

import com.iflytek.idata.IFlyCollector;

import java.util.Map;

/**
 * 事件数据
 */
public class EventEntity {

    public String eventId;

    public String objectId;

    public String moduleId;

    public String extension;

    public Map<String, String> udMap;

    /**
     * In milliseconds; eventEndProcess overwrites it with the measured time.
     */
    public long duration;

    public EventEntity(String eventId) {
        this.eventId = eventId;
    }

    public EventEntity(IFlyCollector.EventInfo info) {
        this(info.getEventId());
        objectId = info.getObjectId();
        moduleId = info.getModuleId();
        extension = info.getExtension();
        udMap = info.getUdMap();
        duration = info.getDuration();
    }
}
