/*
 * Turns each tracking call into a JSON record stamped with the session id, its index in the
 * session and the time, then hands it to Collector, which holds the records and later stores them.
 * Event and page durations come from begin times kept in starts. The keys are prefixed, so an
 * event and a page with the same name do not collide. One daemon worker thread runs every upload
 * and config request: on a fixed schedule after init, and whenever send asks for one. init must
 * run first, because send and updateProcess do nothing while context is null. Resume, pause and
 * stop track the session and the background flag that record checks.
 */
package com.iflytek.idata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.icid.IFlyIdAPI;
import com.iflytek.idata.task.PauseTask;
import com.iflytek.idata.util.FucUtil;
import com.iflytek.idata.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 数据处理：把每次调用变成一条记录交给 Collector，计时事件与页面，管理会话，定时发送与在线配置
 */
public class DataProcessor {
    private static final String TAG = "DataProcessor";

    private static final DataProcessor INSTANCE = new DataProcessor();

    /**
     * Runs the work that touches the network, one task at a time, never on the main thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "idata-worker");
        // A daemon thread does not keep the JVM running once the other threads have ended.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Begin times of events ("event:" + id) and pages ("page:" + name).
     */
    private final Map<String, Long> starts = new HashMap<>();

    /**
     * Events begun but not yet ended, by event id; a second begin with the same id replaces both
     * the entity and its begin time.
     */
    private final Map<String, EventEntity> begunEvents = new HashMap<>();

    private Context context;

    /**
     * Kept so that a repeated init cancels the old schedule instead of adding a second one.
     */
    private ScheduledFuture<?> sendTask;

    /**
     * Records made in the current session.
     */
    private int index;

    /**
     * Zero until the first pause, so a resume before any pause never starts a new session.
     */
    private long pauseTime;

    /**
     * Set by stopProcess, cleared by resumeProcess, read by record.
     */
    private boolean background;

    public static DataProcessor getDataProcessor() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Holding the application context rather than the caller's context does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        // A new session begins with init.
        index = 0;
        starts.clear();
        begunEvents.clear();
        if (sendTask != null) {
            // cancel(false) lets an upload that is already running finish.
            sendTask.cancel(false);
        }
        // The first scheduled run comes one full interval after init, 300000 ms with the default,
        // so the send below covers the start.
        sendTask = worker.scheduleWithFixedDelay(this::upload, CollectorConfig.SEND_INTERVAL,
                CollectorConfig.SEND_INTERVAL, TimeUnit.MILLISECONDS);
        // What earlier runs stored, a crash among it, goes out now.
        send();
    }

    public synchronized int getIndex() {
        return index;
    }

    /**
     * json leaves null fields out of the record; the type comes from the caller, for example
     * custom from eventEndProcess.
     */
    public void eventProcess(EventEntity entity, String type) {
        record(type, json("eventId", entity.eventId, "moduleId", entity.moduleId, "objectId", entity.objectId,
                "extension", entity.extension, "udMap", entity.udMap, "duration", entity.duration));
    }

    public synchronized void eventBeginProcess(EventEntity entity) {
        begunEvents.put(entity.eventId, entity);
        starts.put("event:" + entity.eventId, System.currentTimeMillis());
    }

    /**
     * Records the begun event with its measured duration; an end without a begin is dropped.
     */
    public synchronized void eventEndProcess(String eventId) {
        // Both entries are removed even when only one exists, so a stale begin can never pair with
        // a later end.
        EventEntity entity = begunEvents.remove(eventId);
        Long start = starts.remove("event:" + eventId);
        if (entity == null || start == null) {
            Logging.w(TAG, "event " + eventId + " was not begun");
            return;
        }
        // For example, begun at 1000 ms and ended at 3500 ms gives a duration of 2500.
        entity.duration = System.currentTimeMillis() - start;
        // eventProcess reaches the synchronized record; Java monitors are reentrant, so the lock
        // this method already holds does not block it.
        eventProcess(entity, "custom");
    }

    public synchronized void pageBegin(String pageName) {
        starts.put("page:" + pageName, System.currentTimeMillis());
    }

    public synchronized void pageEnd(String pageName) {
        // A second pageEnd for the same page finds no start, so it is only logged.
        Long start = starts.remove("page:" + pageName);
        if (start == null) {
            Logging.w(TAG, "page " + pageName + " was not started");
            return;
        }
        record("page", json("pageName", pageName, "duration", System.currentTimeMillis() - start));
    }

    public void errorProcess(String type, String label, String content) {
        record("error", json("errorType", type, "label", label, "message", content));
    }

    public void logProcess(JSONObject content, boolean urgent) {
        record("log", json("content", content));
        // An urgent log is queued for upload at once instead of waiting for the next scheduled
        // run.
        if (urgent) {
            send();
        }
    }

    public synchronized void send() {
        if (context != null) {
            // This only queues the upload; it runs later on the worker, after any task already
            // queued there.
            worker.execute(this::upload);
        }
    }

    /**
     * Asks the config destination for the appid's config, stores it in the online parameters and
     * hands it to the listener.
     */
    public synchronized void updateProcess(OnlineConfigListener listener) {
        if (context == null || TextUtils.isEmpty(CollectorConfig.URL_CONFIG_UPDATE)) {
            return;
        }
        // The worker uses this local copy rather than reading the field outside the lock.
        Context appContext = context;
        String url = Uri.parse(CollectorConfig.URL_CONFIG_UPDATE).buildUpon()
                .appendQueryParameter("appid", CollectorConfig.APP_ID).build().toString();
        worker.execute(() -> {
            // A null body makes request use GET; a failed or non-OK answer leaves the stored
            // parameters unchanged.
            String answer = Collector.request(url, null);
            if (answer == null) {
                return;
            }
            try {
                JSONObject config = new JSONObject(answer);
                // Clearing first means keys missing from the new config do not stay behind from
                // the old one.
                SharedPreferences.Editor editor = DataStorage.getOnlineParamtersSp(appContext).edit().clear();
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    editor.putString(key, config.getString(key));
                }
                editor.apply();
                if (listener != null) {
                    // The listener runs on the worker thread, not on the main thread.
                    listener.onDataReceived(config);
                }
            } catch (JSONException e) {
                Logging.e(TAG, "bad config: " + e);
            }
        });
    }

    /**
     * A resume after more than RESTART_INTERVAL away starts a new session.
     */
    public synchronized void resumeProcess(Activity activity) {
        background = false;
        // For example, with the default 30000 ms, a pause at 10000 and a resume at 45000 is 35000
        // away, so a new session begins.
        if (pauseTime > 0 && System.currentTimeMillis() - pauseTime > CollectorConfig.RESTART_INTERVAL) {
            // The count of the ending session goes out in the first record of the new session,
            // which gets index 1.
            CollectorConfig.LAST_SESSION_EVENT_COUNT = index;
            CollectorConfig.SID = FucUtil.createSid();
            index = 0;
            record("session", json("lastSessionEventCount", CollectorConfig.LAST_SESSION_EVENT_COUNT));
        }
        if (CollectorConfig.IS_AUTO_PAGE_MODE) {
            // The page name is the activity's class name, so pauseProcess ends the same page that
            // was begun here.
            pageBegin(activity.getClass().getName());
        }
    }

    public synchronized void pauseProcess(Activity activity) {
        pauseTime = System.currentTimeMillis();
        if (CollectorConfig.IS_AUTO_PAGE_MODE) {
            pageEnd(activity.getClass().getName());
        }
    }

    public void stopProcess(Context context) {
        // Saves the index, stores the held records and queues an upload before the background flag
        // is set.
        new PauseTask(context).appPause();
        synchronized (this) {
            background = true;
        }
    }

    /**
     * Stamps the record with the session, its index in the session and the time, then hands it to
     * the Collector and the collect callback. Records made in the background are dropped unless
     * background statistics are on.
     */
    private synchronized void record(String type, JSONObject record) {
        if (background && !CollectorConfig.BACKGROUND_STATIC_ENABLE) {
            Logging.w(TAG, "in background, " + type + " record dropped");
            return;
        }
        try {
            // Index counts from 1 in each session, so the first record after init or after a new
            // session is 1. putOpt leaves sid out while it is null.
            record.put("type", type).putOpt("sid", CollectorConfig.SID).put("index", ++index)
                    .put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Collector may write to storage here once cacheSize records are held.
        Collector.add(context, record);
        IFlyCollector.CollectCallback callback = IFlyCollector.getCollectCallback();
        if (callback != null) {
            // The callback gets the record with its type, sid, index and time already stamped.
            callback.onCollect(type, record.toString());
        }
    }

    private void upload() {
        // Built on the worker for each upload, so the current device id and bind state are used;
        // uid is left out unless BIND is set.
        JSONObject header = json("duid", IFlyIdAPI.getInstance().getDeviceId(),
                "uid", CollectorConfig.BIND ? CollectorConfig.CurrentUid : null);
        if (CollectorConfig.HEADER_PARAMS != null) {
            for (Map.Entry<String, String> param : CollectorConfig.HEADER_PARAMS.entrySet()) {
                // Header params are put after duid and uid, so a param with either name replaces
                // that value.
                json(header, param.getKey(), param.getValue());
            }
        }
        // The result is not used; a failed send keeps its records in Collector's outbox for the
        // next try.
        Collector.send(context, header);
    }

    private static JSONObject json(Object... keysAndValues) {
        return json(new JSONObject(), keysAndValues);
    }

    /**
     * Takes key and value pairs, so the array needs an even length. A null value skips its pair,
     * and wrap turns maps and collections into JSON values.
     */
    private static JSONObject json(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    json.put((String) keysAndValues[i], JSONObject.wrap(keysAndValues[i + 1]));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
