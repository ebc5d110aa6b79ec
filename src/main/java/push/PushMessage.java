/*
 * Holds the four string fields of a push message and serialises them to JSON. Instances are made
 * through PushMessageBuilder, whose chained setters collect values that build passes to the
 * constructor, where null or empty values become empty strings. The no-argument constructor leaves
 * every field null. toJson writes the fields under snake_case keys.
 */
package push;

import android.text.TextUtils;

import json.JsonBuilder;

/**
 * 推送消息信息
 */
public class PushMessage {

    /**
     * 推送任务ID
     */
    private String taskId;

    /**
     * 序列号ID
     */
    private String seqId;

    /**
     * 推送消息到达时间戳
     */
    private String pushTimestamp;

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * Fields stay null here, so the getters and toJson see null instead of the empty strings that
     * the builder path produces.
     */
    public PushMessage() {

    }

    public PushMessage(final PushMessageBuilder builder) {
        // TextUtils.isEmpty is true for both null and "", so each field ends up as the builder
        // value or "" and is never null; a seqId of null or "" both give "".
        this.taskId = !TextUtils.isEmpty(builder.taskId) ? builder.taskId : "";
        this.seqId = !TextUtils.isEmpty(builder.seqId) ? builder.seqId : "";
        this.pushTimestamp = !TextUtils.isEmpty(builder.pushTimestamp) ? builder.pushTimestamp : "";
        this.deviceId = !TextUtils.isEmpty(builder.deviceId) ? builder.deviceId : "";
    }

    /**
     * 创建对象辅助类
     */
    public static PushMessageBuilder builder() {
        return new PushMessageBuilder();
    }

    /**
     * 获取设备ID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 获取推送消息到达时间戳
     */
    public String getPushTimestamp() {
        return pushTimestamp;
    }

    /**
     * 获取序列号ID
     */
    public String getSeqId() {
        return seqId;
    }

    /**
     * 获取推送任务ID
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * 推送消息信息转为 Json 格式
     *
     * @return json格式的推送消息信息
     */
    public String toJson() {
        // Keys differ from the field names, so taskId is written as task_id and deviceId as
        // device_id.
        JsonBuilder jsonObject = new JsonBuilder();
        jsonObject.put("task_id", taskId);
        jsonObject.put("seq_id", seqId);
        jsonObject.put("push_timestamp", pushTimestamp);
        jsonObject.put("device_id", deviceId);
        return jsonObject.toString();
    }

    /**
     * 构建PushMessage 对象
     */
    public static class PushMessageBuilder {
        /**
         * 推送任务ID
         */
        private String taskId;

        /**
         * 序列号ID
         */
        private String seqId;

        /**
         * 推送消息到达时间戳
         */
        private String pushTimestamp;

        /**
         * 设备ID
         */
        private String deviceId;

        /**
         * 设置设备ID
         *
         * @param deviceId 设备ID
         * @return 构建者对象
         */
        public PushMessageBuilder setDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            // Returning this lets setters chain, as in builder().setTaskId(t).setSeqId(s).build().
            return this;
        }

        /**
         * 构建PushMessage推送消息对象
         */
        public PushMessage build() {
            // Values are read at call time, so build can run again after more setters and gives a
            // new message object each time.
            return new PushMessage(this);
        }

        /**
         * 设置推送消息到达时间戳
         *
         * @param pushTimestamp 推送消息到达时间戳
         * @return 构建者对象
         */
        public PushMessageBuilder setPushTimestamp(final String pushTimestamp) {
            this.pushTimestamp = pushTimestamp;
            return this;
        }

        /**
         * 设置序列号ID
         *
         * @param seqId 序列号ID
         * @return 构建者对象
         */
        public PushMessageBuilder setSeqId(final String seqId) {
            this.seqId = seqId;
            return this;
        }

        /**
         * 设置推送任务ID
         *
         * @param taskId 推送任务ID
         * @return 构建者对象
         */
        public PushMessageBuilder setTaskId(final String taskId) {
            this.taskId = taskId;
            return this;
        }
    }
}
