/*
 * Static entry point of an analytics collector. init copies the options of a Config into the
 * shared static fields of CollectorConfig and into Collector, then checks the app id. It starts
 * the id SDK, DataProcessor, exception handling and optional block and native crash detection.
 * Finally it registers activity lifecycle callbacks that drive resume, pause and stop processing.
 * The reporting methods for events, pages, errors, free logs, user binding and config updates do
 * nothing unless IS_ENABLE is set and init has finished; otherwise they hand their data to the
 * DataProcessor singleton. setDUID, setDebugMode and setEnabled write shared state directly.
 */
package com.iflytek.idata;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.collector.common.Collector;
import com.iflytek.collector.common.config.CollectConfig;
import com.iflytek.idata.block.BlockDetecter;
import com.iflytek.idata.block.BlockMonitor;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.icid.ConfigOptions;
import com.iflytek.idata.icid.IFlyIdAPI;
import com.iflytek.idata.nativecrash.NativeCrashHandler;
import com.iflytek.idata.task.PauseTask;
import com.iflytek.idata.util.DataUtil;
import com.iflytek.idata.util.ExceptionHandle;
import com.iflytek.idata.util.FucUtil;
import com.iflytek.idata.util.Logging;

import java.util.Map;

import org.json.JSONObject;

/**
 * 移动统计分析
 *
 */
public class IFlyCollector {
    private static final String TAG = "Collector";

    /**
     * Set only as the last step of init, so an init that throws for a bad app id leaves it false
     * and every gated method stays a no-op; volatile so other threads see the flag once it is
     * written.
     */
    private static volatile boolean mHasInit = false;

    /**
     * Stored by setCollectCallback and returned by getCollectCallback; nothing in this class
     * invokes it, and it stays null until a callback is set.
     */
    private static CollectCallback collectCallback;


    /**
     * 用户绑定
     *
     * @param uid   用户唯一标识
     * @param udMap 用户数据
     */
    public static void bindUser(String uid, Map<String, String> udMap) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // Binding while a uid is already bound sends a logout through unBindUser first, so
            // binding user B after user A emits user_logout and then user_login. The empty-uid
            // check comes after this unbind, so a rejected uid still leaves the old user unbound.
            if (CollectorConfig.BIND && !TextUtils.isEmpty(CollectorConfig.CurrentUid)) {
                Logging.w(TAG, "already bind, unbind first");
                unBindUser();
            }

            if (TextUtils.isEmpty(uid)) {
                Logging.e(TAG, "uid cannot empty!");
                return;
            }
            CollectorConfig.CurrentUid = uid;
            CollectorConfig.BIND = true;
            EventEntity eventEntity = new EventEntity("user_login");
            // udMap is attached as given, with no null or empty check, unlike EventInfo.setUdMap.
            eventEntity.udMap = udMap;
            DataProcessor.getDataProcessor().eventProcess(eventEntity, "account");
        }
    }

    /**
     * 设置 AAID
     *
     * @param aaid
     */

    public static void setAAID(String aaid) {
        // Forwarded straight to Collector with no enable or init check, so it can be called before
        // init.
        Collector.setAAID(aaid);
    }


    /**
     * 发送所有
     */
    public static void flush() {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // Manual sending is allowed only after setDebugMode(true); otherwise the call logs an
            // error and returns without sending.
            if (!CollectorConfig.DEBUG_MODE) {
                Logging.e(TAG, " method flush must use in debug mode!");
                return;
            }
            DataProcessor.getDataProcessor().send();
        }
    }

    /**
     * 透传日志
     *
     * @param content 日志内容 json格式
     * @param urgent  是否紧急上报
     */
    public static void freeLog(JSONObject content, boolean urgent) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // content is passed through unchecked, together with the urgent flag.
            DataProcessor.getDataProcessor().logProcess(content, urgent);
        }
    }


    /**
     * 获取用户自定义配置
     *
     * @param context
     * @param key
     * @return
     */
    public static String getCustomConfig(Context context, String key) {
        // The result is an empty string when collection is disabled, before init, for a null
        // context or empty key, when the preference store is null, or when the key is absent.
        String value = "";
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            if (context == null || TextUtils.isEmpty(key)) {
                return value;
            }
            SharedPreferences sp = DataStorage.getOnlineParamtersSp(context);
            if (sp != null) {
                value = sp.getString(key, "");
            }
        }
        return value;
    }

    public static CollectCallback getCollectCallback() {
        return collectCallback;
    }

    /**
     * 初始化 可以调用多次,但是仅第一次调用时有效
     *
     * @param application application
     * @param config      统计功能配置，如果不配置，使用默认配置
     */
    public static void init(Application application, Config config) {
        // A second call returns here, and so does a call made after setEnabled(false); in that
        // case mHasInit stays false and every gated method stays inert.
        if (!CollectorConfig.IS_ENABLE || mHasInit) {
            return;
        }
        // With a null Config, as passed by init(Application), all CollectorConfig defaults stay
        // and only the app id checks and component start-up below run.
        if (config != null) {
            if (!TextUtils.isEmpty(config.appId)) {
                CollectorConfig.APP_ID = config.appId;
                Collector.setAppId(config.appId);
            }
            // The channel is forwarded even when null, unlike the other strings, which are applied
            // only when non-empty.
            Collector.setChannel(config.channel);
            if (!TextUtils.isEmpty(config.source)) {
                CollectorConfig.APP_ID_SOURCE = config.source;
                Collector.setSource(config.source);
            }

            if (!TextUtils.isEmpty(config.configDestination)) {
                CollectorConfig.URL_CONFIG_UPDATE = config.configDestination;
            }
            if (!TextUtils.isEmpty(config.logDestination)) {
                Collector.setDestination(config.logDestination);
            }
            // Booleans are copied unconditionally, so a Config always replaces the defaults with
            // its own field values: autoPage is true by default and the others are false.
            CollectorConfig.IS_CATCHNATIVE = config.catchNativeCrash;
            CollectorConfig.IS_CATCH_BLOCK = config.catchBlock;
            // The threshold is applied only when block catching is on and the threshold is
            // positive; otherwise BlockMonitor keeps its own time.
            if (CollectorConfig.IS_CATCH_BLOCK && config.blockThreshold> 0) {
                BlockMonitor.getInstance(application.getApplicationContext()).setBlockTime(config.blockThreshold);
            }
            CollectorConfig.IS_AUTO_PAGE_MODE = config.autoPage;
            CollectorConfig.IS_CAPTURE = config.catchUncaughtException;
            // Zero means unset here, because Config stores only a send interval between 60000 and
            // 1800000 ms and only a positive session continuation; for example,
            // setSendInterval(30000) leaves 0, so SEND_INTERVAL is unchanged.
            if (config.sendInterval > 0) {
                CollectorConfig.SEND_INTERVAL = config.sendInterval;
            }
            if (config.sessionContinueMillis > 0) {
                CollectorConfig.RESTART_INTERVAL = config.sessionContinueMillis;
            }
            if (config.headerParams != null && !config.headerParams.isEmpty()) {
                CollectorConfig.HEADER_PARAMS = config.headerParams;
            }
            CollectorConfig.BACKGROUND_STATIC_ENABLE = config.backgroundMode;
            // maxCacheSize is 0 unless setMaxCacheSize received a value from 2 to 10, so the cache
            // size is left alone by default.
            if (config.maxCacheSize > 0) {
                Collector.setCacheSize(config.maxCacheSize);
            }
        }

        //获取appid 要求必填
        Context context = application.getApplicationContext();
        // The id checked here comes from FucUtil.getAppid rather than from config.appId. An id
        // that fails DataUtil.appidVerify throws and aborts init before any component starts.
        String appId = FucUtil.getAppid(context);
        //check appid
        if (!DataUtil.appidVerify(appId)) {
            throw new IllegalArgumentException("appid is illegal, please check!");
        }

        // Ids starting with D require a custom device id, so setDUID must be called before init or
        // this throws.
        if (appId.startsWith("D") && !CollectorConfig.IS_CUSTOMIZE_DEVICE_ID) {
            throw new IllegalStateException("please use setDUID to set customize device id, or change an appid");
        }
        //初始化aid sdk
        IFlyIdAPI.getInstance().initWithConfigOptions(context, new ConfigOptions().setAppId(appId));
        //初始化数据处理
        DataProcessor.getDataProcessor().init(context);
        //异常捕获
        ExceptionHandle.registerExceptionHandle(context);
        //卡顿
        if (CollectorConfig.IS_CATCH_BLOCK) {
            BlockDetecter.start(context);
        }
        //native crash
        if (CollectorConfig.IS_CATCHNATIVE) {
            // A failure while setting up native crash handling is logged and swallowed, so the
            // rest of init, including setting mHasInit, still completes.
            try {
                new NativeCrashHandler(context).start();
            } catch (Exception e) {
                Logging.e(TAG, "check native crash error : " + e);
            }
        }
        // The callbacks keep a count of started activities: each start increments it and each stop
        // decrements it. When the count returns to zero, no activity is visible and stopProcess
        // runs with the application context.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                CollectorConfig.ACTIVITY_COUNT++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume and each pause is forwarded with its activity. These callbacks do
                // not check IS_ENABLE, so they keep running after setEnabled(false).
                DataProcessor.getDataProcessor().resumeProcess(activity);

            }

            @Override
            public void onActivityPaused(Activity activity) {
                DataProcessor.getDataProcessor().pauseProcess(activity);

            }

            @Override
            public void onActivityStopped(Activity activity) {
                CollectorConfig.ACTIVITY_COUNT--;
                if (CollectorConfig.ACTIVITY_COUNT == 0) {
                    DataProcessor.getDataProcessor().stopProcess(activity.getApplicationContext());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // A new session id is created on each successful init and is what getCurrentSessionId
        // returns afterwards.
        CollectorConfig.SID = FucUtil.createSid();

        // Reads the previous session's event index from state preferences, or -1 when none has
        // been stored.
        CollectorConfig.LAST_SESSION_EVENT_COUNT = DataStorage.getStateSp(context).getInt("current_index", -1);
        mHasInit = true;
    }

    /**
     * 错误日志记录上传
     *
     * @param type    错误类型
     * @param content 错误信息
     */
    public static void onError(String type, String content) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // Errors reported through this method are passed with the category "custom" ahead of
            // the caller's type and content.
            DataProcessor.getDataProcessor().errorProcess("custom", type, content);
        }
    }

    /**
     * 事件
     *
     * @param event 事件
     */
    public static void onEvent(EventInfo event) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // A null event is logged and ignored; otherwise build() turns the builder into the
            // EventEntity that is processed under the "custom" category.
            if (event == null) {
                Logging.e(TAG, "event cannot be null ");
                return;
            }
            DataProcessor.getDataProcessor().eventProcess(event.build(), "custom");
        }
    }

    /**
     * 事件计时开始
     *
     * @param event 事件
     */
    public static void onEventBegin(EventInfo event) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // event must be non-null, because build() is called on it without the null check that
            // onEvent makes.
            DataProcessor.getDataProcessor().eventBeginProcess(event.build());
        }
    }

    /**
     * 事件计时结束
     *
     * @param eventId
     */
    public static void onEventEnd(String eventId) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            DataProcessor.getDataProcessor().eventEndProcess(eventId);
        }
    }

    /**
     * app 进程关闭时调用
     *
     * @param context
     */
    public static void onKillProcess(Context context) {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // Calls appPause synchronously on a new PauseTask. context must be non-null, since
            // getApplicationContext is called on it.
            new PauseTask(context.getApplicationContext()).appPause();
        }
    }

    /**
     * 页面统计结束
     *
     * @param pageName 页面名称
     */
    public static void onPageEnd(String pageName) {
        // Empty page names are dropped silently, and names that fail DataUtil.isLegal are dropped
        // with a warning that cites LENGTH_MAX.
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            if (TextUtils.isEmpty(pageName)) {
                return;
            }
            if (!DataUtil.isLegal(pageName)) {
                Logging.w(TAG, "pageName is large than " + CollectorConfig.LENGTH_MAX);
                return;
            }
            DataProcessor.getDataProcessor().pageEnd(pageName);
        }
    }

    /**
     * 页面开始
     *
     * @param pageName 页面名称
     */
    public static void onPageStart(String pageName) {
        // Applies the same empty and length checks as onPageEnd before starting the page.
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            if (TextUtils.isEmpty(pageName)) {
                return;
            }
            if (!DataUtil.isLegal(pageName)) {
                Logging.w(TAG, "pageName is large than " + CollectorConfig.LENGTH_MAX);
                return;
            }
            DataProcessor.getDataProcessor().pageBegin(pageName);
        }
    }

    /**
     * 用户自定义 duid,在init 方法之前使用才有效
     *
     * @param deviceId 自定义 deviceId
     */
    public static void setDUID(String deviceId) {
        // Not gated on init or IS_ENABLE; the flag set here is what lets a D-prefixed app id pass
        // init.
        CollectorConfig.IS_CUSTOMIZE_DEVICE_ID = true;
        Collector.setDUID(deviceId);
    }

    /**
     * true-开启调试模式；false - 关闭调试模式
     *
     * @param enable
     */
    public static void setDebugMode(boolean enable) {
        // Switches logging, the DEBUG_MODE flag that flush checks, and Collector's own debug mode
        // together.
        Logging.setDebugLogging(enable);
        CollectorConfig.DEBUG_MODE = enable;
        Collector.enableDebugMode(enable);
    }


    /**
     * 设置地理位置
     *
     * @param la
     * @param ln
     */
    public static void setLocation(String la, String ln) {
        // Stored without checks in CollectConfig, the shared collector's config, not in
        // CollectorConfig.
        CollectConfig.LOCATION_LAT = la;
        CollectConfig.LOCATION_LNG = ln;
    }

    /**
     * 解除用户绑定
     */
    public static void unBindUser() {
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            // Sends "user_logout" only when a user is bound, then clears BIND and CurrentUid.
            if (CollectorConfig.BIND) {
                EventEntity eventEntity = new EventEntity("user_logout");
                DataProcessor.getDataProcessor().eventProcess(eventEntity, "account");
                CollectorConfig.BIND = false;
                CollectorConfig.CurrentUid = null;
            } else {
                Logging.w(TAG, "no user bind, cannot unbind");
            }
        }
    }


    /**
     * Like setAAID, this forwards to Collector with no enable or init check.
     */
    public static void setVAID(String vaid) {
        Collector.setVAID(vaid);
    }

    /**
     * 自定义配置更新
     */
    public static void updateCustomConfig(OnlineConfigListener listener) {
        // The listener is handed to updateProcess; when collection is disabled or before init,
        // nothing is done with it here.
        if (CollectorConfig.IS_ENABLE && mHasInit) {
            DataProcessor.getDataProcessor().updateProcess(listener);
        }
    }


    /**
     * Same as init with a null Config, so only defaults and the app id checks apply.
     */
    public static void init(Application app) {
        init(app, null);
    }

    public static String getCurrentSessionId() {
        return CollectorConfig.SID;
    }

    public static void setCollectCallback(CollectCallback callback) {
        IFlyCollector.collectCallback = callback;
    }

    /**
     * Gated methods read this flag on every call, so setting it to false after init makes them
     * no-ops, while the lifecycle callbacks already registered keep running.
     */
    public static void setEnabled(boolean isEnable) {
        CollectorConfig.IS_ENABLE = isEnable;
    }

    public interface CollectCallback {
        void onCollect(String key, String value);
    }

    /**
     * Chained builder for an event. Each setter ignores empty strings, null or empty maps and
     * non-positive durations and keeps the earlier value; for example, setModuleId("m1") followed
     * by setModuleId("") leaves "m1". build() converts it into an EventEntity.
     */
    public static class EventInfo {
        private String eventId;

        private String objectId;

        private String moduleId;

        private String extension;

        private Map<String, String> udMap;

        private long duration;


        public EventInfo(String eventId) {
            this.eventId = eventId;
        }

        /**
         * 扩展信息
         *
         * @param val
         * @return
         */
        public EventInfo setExtension(String val) {
            if (!TextUtils.isEmpty(val)) {
                this.extension = val;
            }
            return this;
        }

        /**
         * 模块编号
         *
         * @param val
         * @return
         */
        public EventInfo setModuleId(String val) {
            if (!TextUtils.isEmpty(val)) {
                this.moduleId = val;
            }
            return this;
        }

        public EventInfo setObjectId(String val) {
            if (!TextUtils.isEmpty(val)) {
                this.objectId = val;
            }
            return this;
        }

        /**
         * label
         *
         * @param val
         * @return
         */
        public EventInfo setUdMap(Map<String, String> val) {
            if (val != null && !val.isEmpty()) {
                this.udMap = val;
            }
            return this;
        }

        /**
         * Package-private; onEvent and onEventBegin call it to get the EventEntity they pass to
         * DataProcessor.
         */
        EventEntity build() {
            return new EventEntity(this);
        }

        public long getDuration() {
            return duration;
        }

        public String getEventId() {
            return eventId;
        }

        public String getExtension() {
            return extension;
        }

        public String getModuleId() {
            return moduleId;
        }

        public String getObjectId() {
            return objectId;
        }

        public Map<String, String> getUdMap() {
            return udMap;
        }

        /**
         * duration stays 0 unless a positive value is given, so 0 means no duration was set.
         */
        public EventInfo setDuration(long duration) {
            if (duration > 0) {
                this.duration = duration;
            }
            return this;
        }
    }

    /**
     * Options that init reads. Setters that validate keep the previous value when they reject
     * input, and only setSendInterval logs the rejection.
     */
    public static class Config {
        private String appId;
        private String channel;
        private String source;
        private String configDestination;
        private String logDestination;
        private long sendInterval;
        private long sessionContinueMillis;
        private Map<String, String> headerParams;

        /**
         * Defaults to true, so automatic page mode stays on unless setAutoPage(false) is called.
         */
        private boolean autoPage = true;

        private boolean backgroundMode;
        //bug
        private boolean catchUncaughtException;
        //native crash
        private boolean catchNativeCrash;
        //卡顿
        private boolean catchBlock;
        /**
         * Stored as given, even when zero or negative; init applies it only when it is above zero
         * and block catching is on.
         */
        private long blockThreshold;
        //cache
        private int maxCacheSize;

        public void setAppId(String appId) {
            if (!TextUtils.isEmpty(appId)) {
                this.appId = appId;
            }
        }

        public void setChannel(String channel) {
            if (!TextUtils.isEmpty(channel)) {
                this.channel = channel;
            }
        }

        public void setConfigDestination(String destination) {
            if (!TextUtils.isEmpty(destination)) {
                this.configDestination = destination;
            }
        }

        public void setHeaderParams(Map<String, String> headerParams) {
            if (headerParams != null && !headerParams.isEmpty()) {
                this.headerParams = headerParams;
            }
        }

        public void setLogDestination(String logDestination) {
            if (!TextUtils.isEmpty(logDestination)) {
                this.logDestination = logDestination;
            }
        }

        public void setSendInterval(long interval) {
            // Accepts 1 to 30 minutes inclusive: 60000 is stored, while 1800001 is rejected and
            // leaves the earlier value, which is 0 by default.
            if (interval >= 60 * 1000 && interval <= 30 * 60 * 1000) {
                this.sendInterval = interval;
            } else {
                Logging.e(TAG, " send interval in invalid");
            }
        }

        public void setSource(String source) {
            if (!TextUtils.isEmpty(source)) {
                this.source = source;
            }
        }

        public void setAutoPage(boolean autoPage) {
            this.autoPage = autoPage;
        }

        public void setBackgroundMode(boolean backgroundMode) {
            this.backgroundMode = backgroundMode;
        }

        public void setBlockThreshold(long blockThreshold) {
            this.blockThreshold = blockThreshold;
        }

        public void setCatchBlock(boolean catchBlock) {
            this.catchBlock = catchBlock;
        }

        public void setCatchNativeCrash(boolean catchNativeCrash) {
            this.catchNativeCrash = catchNativeCrash;
        }

        public void setCatchUncaughtException(boolean catchUncaughtException) {
            this.catchUncaughtException = catchUncaughtException;
        }

        public void setMaxCacheSize(int maxCacheSize) {
            // Only 2 to 10 inclusive is stored; for example, 11 leaves 0, and init then skips
            // setCacheSize.
            if (maxCacheSize >= 2 && maxCacheSize <= 10) {
                this.maxCacheSize = maxCacheSize;
            }
        }

        public void setSessionContinueMillis(long sessionContinueMillis) {
            // Non-positive values are ignored and keep 0, so init leaves RESTART_INTERVAL
            // unchanged.
            if (sessionContinueMillis >  0) {
                this.sessionContinueMillis = sessionContinueMillis;
            }
        }
    }

}
