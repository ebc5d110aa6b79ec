/*
 * Each test first resets the collector's static init flag and CollectorConfig fields. It then
 * starts a LogServer with a config file and calls init through the channel with both destinations
 * pointing at that server. awaitBatch polls the server's batches until a matching record arrives.
 * received waits a fixed half second and looks once, so it is the check for absence. The collect
 * callback list gives the local view of every collected record. Many tests sleep to let background
 * sends settle, so their timing matters.
 */
package com.iflytek.idata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.block.BlockMonitor;
import com.iflytek.idata.config.CollectorConfig;

import example.Dart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import server.LogServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The analytics jobs, each through MainActivity's "idata_flutter_sdk" channel where the plugin has
 * the call, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IFlyCollectorTest {

    private static final String CHANNEL = "idata_flutter_sdk";

    private LogServer server;

    private Dart dart;

    /** Every collected record, as the collect callback saw it. */
    private final List<String> collected = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test is a new process: init has not run, and the settings are the defaults.
        Field hasInit = IFlyCollector.class.getDeclaredField("mHasInit");
        // The flag is private and static, so reflection is needed to clear it, and null serves as
        // the target because no instance is involved.
        hasInit.setAccessible(true);
        hasInit.set(null, false);
        // Several tests change these statics, for example SEND_INTERVAL to 200 ms, so each one is
        // put back to its default here.
        CollectorConfig.IS_ENABLE = true;
        CollectorConfig.BIND = false;
        CollectorConfig.IS_CUSTOMIZE_DEVICE_ID = false;
        CollectorConfig.APP_ID = null;
        CollectorConfig.SEND_INTERVAL = 5 * 60 * 1000;
        // The config file gives the server one custom setting, welcome_text, which
        // customConfigComesFromTheServer reads back.
        Path config = Files.createTempFile("config", ".json");
        Files.writeString(config, "{\"welcome_text\":\"hi\"}");
        // The server is given port 0, and init() reads the port actually used through port().
        server = new LogServer(0, config, null);
        dart = new Dart(false);
        // The callback is static on IFlyCollector, so it is set again in each test to point at
        // this instance's list.
        IFlyCollector.setCollectCallback((key, value) -> collected.add(value));
    }

    @After
    public void tearDown() {
        // Stops the server at once. When failedUploadKeepsItsRecords swaps in a new server, this
        // stops the new one.
        server.server.stop(0);
    }

    private Dart.Reply call(String method, String json) throws Exception {
        return dart.call(CHANNEL, method, Dart.decode(json));
    }

    /**
     * The settings text is spliced in after configDestination, so it must start with a comma. When
     * it repeats a key such as debugMode or androidAppid, the later value wins, as the D123 check
     * in the first test shows.
     */
    private Dart.Reply init(String settings) throws Exception {
        String url = "http://127.0.0.1:" + server.port();
        return call("init", "{\"androidAppid\":\"A1b2\",\"debugMode\":true,\"longDestination\":\"" + url
                + "/log\",\"configDestination\":\"" + url + "/config\"" + settings + "}");
    }

    /** The first batch, within 5 s, that holds a record the test accepts; that record is added to it as "match". */
    private JSONObject awaitBatch(Predicate<JSONObject> test) throws Exception {
        // 100 tries of 50 ms each give the 5 s limit, and every pass rescans all batches from the
        // start.
        for (int tries = 0; tries < 100; tries++) {
            for (String text : server.batches) {
                JSONObject batch = new JSONObject(text);
                JSONArray records = batch.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    if (test.test(records.getJSONObject(i))) {
                        // The match is added to the batch object itself, so callers still have the
                        // batch header beside it.
                        return batch.put("match", records.getJSONObject(i));
                    }
                }
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the return after it exists only because Java requires
        // the method to return a value.
        fail("no such record reached the server");
        return null;
    }

    private JSONObject awaitRecord(String key, String value) throws Exception {
        return awaitBatch(record -> value.equals(record.optString(key))).getJSONObject("match");
    }

    /**
     * Waits 500 ms, then searches the raw batch text once for "key":"value". A value containing
     * characters that JSON escapes would never match.
     */
    private boolean received(String key, String value) throws Exception {
        Thread.sleep(500);
        for (String batch : server.batches) {
            if (batch.contains("\"" + key + "\":\"" + value + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initChecksTheAppidAndAppliesSettings() throws Exception {
        assertEquals("error", call("init", "{\"androidAppid\":\"A-1\"}").kind);
        assertEquals("error", call("init", "{\"androidAppid\":\"D123\"}").kind);
        // sessionContinueMillis is stored as CollectorConfig.RESTART_INTERVAL. The later
        // androidAppid, D123, overrides the A1b2 that init() puts first.
        assertEquals("success", init(",\"androidAppid\":\"D123\",\"duid\":\"my-device\",\"sendInterval\":30000,"
                + "\"sessionContinueMillis\":5000").kind);
        assertEquals("D123", CollectorConfig.APP_ID);
        assertEquals(5000, CollectorConfig.RESTART_INTERVAL);
        // 30 s is outside the 1 to 30 minutes that Config accepts: the default stays.
        assertEquals(5 * 60 * 1000, CollectorConfig.SEND_INTERVAL);
    }

    @Test
    public void eventReachesTheServer() throws Exception {
        init("");
        // Each field of the call must come back on the record under the same name, with type
        // custom.
        call("onEvent", "{\"eventId\":\"click\",\"moduleId\":\"home\",\"udMap\":{\"k\":\"v\"},\"objectId\":\"o1\","
                + "\"extension\":\"x\",\"duration\":1500}");
        call("flush", "");
        JSONObject record = awaitRecord("eventId", "click");
        assertEquals("custom", record.getString("type"));
        assertEquals("home", record.getString("moduleId"));
        assertEquals("v", record.getJSONObject("udMap").getString("k"));
        assertEquals("o1", record.getString("objectId"));
        assertEquals("x", record.getString("extension"));
        assertEquals(1500, record.getLong("duration"));
        // The record's sid is the session id that CollectorConfig holds after init.
        assertEquals(CollectorConfig.SID, record.getString("sid"));
    }

    @Test
    public void timedEventCarriesItsDuration() throws Exception {
        init("");
        // Ending an event that was never begun must send nothing. The 100 ms sleep gives the play
        // event a duration of at least 100.
        call("onEventEnd", "{\"eventId\":\"never-begun\"}");
        call("onEventBegin", "{\"eventId\":\"play\",\"moduleId\":\"video\"}");
        Thread.sleep(100);
        call("onEventEnd", "{\"eventId\":\"play\"}");
        call("flush", "");
        JSONObject record = awaitRecord("eventId", "play");
        assertEquals("video", record.getString("moduleId"));
        assertTrue(record.getLong("duration") >= 100);
        assertFalse(received("eventId", "never-begun"));
    }

    @Test
    public void freeLogIsSentAtOnce() throws Exception {
        // With debugMode off, the freeLog record still arrives without any flush call.
        init(",\"debugMode\":false");
        call("freeLog", "{\"json\":{\"step\":7}}");
        assertEquals(7, awaitBatch(record -> record.has("content")).getJSONObject("match")
                .getJSONObject("content").getInt("step"));
        // An empty map still yields a record whose content is the text {}.
        call("freeLog", "{}");
        awaitBatch(record -> "{}".equals(record.optString("content")));
    }

    @Test
    public void bindingLogsInAndOut() throws Exception {
        init("");
        // These four calls must produce exactly four account events, alternating login and logout,
        // and leave no current uid. The order is read from the collect callback, not from the
        // server.
        call("bindUser", "{\"uid\":\"u1\",\"userInfo\":{\"level\":\"3\"}}");
        call("bindUser", "{\"uid\":\"u2\"}");
        call("bindUser", "{\"uid\":\"\"}");
        call("unBindUser", "");
        call("flush", "");
        // The level 3 that the first user_login carries comes from u1's userInfo.
        assertEquals("3", awaitRecord("eventId", "user_login").getJSONObject("udMap").getString("level"));
        List<String> account = new ArrayList<>();
        for (String record : collected) {
            JSONObject json = new JSONObject(record);
            if (json.getString("type").equals("account")) {
                account.add(json.getString("eventId"));
            }
        }
        assertEquals(List.of("user_login", "user_logout", "user_login", "user_logout"), account);
        assertEquals(null, CollectorConfig.CurrentUid);
    }

    @Test
    public void pagesAreTimedAndNamesChecked() throws Exception {
        init("");
        call("onPageStart", "{\"pageName\":\"home\"}");
        call("onPageEnd", "{\"pageName\":\"home\"}");
        // One character over LENGTH_MAX makes the name too long, so neither its start nor its end
        // produces a record.
        String tooLong = "p".repeat(CollectorConfig.LENGTH_MAX + 1);
        call("onPageStart", "{\"pageName\":\"" + tooLong + "\"}");
        call("onPageEnd", "{\"pageName\":\"" + tooLong + "\"}");
        call("onPageEnd", "{\"pageName\":\"\"}");
        // With autoPage on, the activity's resume and pause make a page record by themselves.
        dart.activity.pause().resume().pause();
        call("flush", "");
        assertTrue(awaitRecord("pageName", "home").has("duration"));
        // The automatic page record is named by the activity's full class name.
        awaitRecord("pageName", "com.iflytek.assistantos.MainActivity");
        assertFalse(received("pageName", tooLong));
    }

    @Test
    public void flushOnlyInDebugModeAndTheCacheStoresAndTheTimerSends() throws Exception {
        // With cacheSize 2, the first event leaves collector_stored absent, and the second event
        // gets written into it.
        init(",\"debugMode\":false,\"cacheSize\":2");
        Thread.sleep(300);
        call("onEvent", "{\"eventId\":\"first\"}");
        // With debugMode off, this flush sends nothing.
        call("flush", "");
        assertFalse(received("eventId", "first"));
        File stored = new File(dart.activity.get().getFilesDir(), "collector_stored");
        assertFalse(stored.exists());
        call("onEvent", "{\"eventId\":\"second\"}");
        assertTrue(Files.readString(stored.toPath()).contains("second"));

        // Rerunning DataProcessor's init with a 200 ms interval starts the timer that sends the
        // stored records.
        CollectorConfig.SEND_INTERVAL = 200;
        DataProcessor.getDataProcessor().init(dart.activity.get());
        awaitRecord("eventId", "second");
    }

    @Test
    public void disabledCallsDoNothing() throws Exception {
        init("");
        // Calls made while disabled are dropped, not queued: "off" never arrives, even after
        // re-enabling and flushing.
        call("setEnabled", "{\"enabled\":false}");
        call("onEvent", "{\"eventId\":\"off\"}");
        call("setEnabled", "{\"enabled\":true}");
        call("onEvent", "{\"eventId\":\"on\"}");
        call("flush", "");
        awaitRecord("eventId", "on");
        assertFalse(received("eventId", "off"));
    }

    @Test
    public void errorReachesTheServer() throws Exception {
        init("");
        // errorMessage arrives as message, and errorType is custom.
        call("onError", "{\"label\":\"net\",\"errorMessage\":\"timeout\"}");
        call("flush", "");
        JSONObject record = awaitRecord("label", "net");
        assertEquals("custom", record.getString("errorType"));
        assertEquals("timeout", record.getString("message"));
    }

    @Test
    public void killProcessSavesStateAndSends() throws Exception {
        // onKillProcess sends the record with debugMode off and no flush. The saved current_index
        // must equal the index on the last event's record.
        init(",\"debugMode\":false");
        call("onEvent", "{\"eventId\":\"last\"}");
        assertEquals("success", call("onKillProcess", "").kind);
        assertEquals("not implemented", call("unknown", "").kind);
        int index = awaitRecord("eventId", "last").getInt("index");
        assertEquals(index, DataStorage.getStateSp(dart.activity.get()).getInt("current_index", -1));
    }

    @Test
    public void sessionRestartsAfterTheAppWasAway() throws Exception {
        // A pause and resume within 200 ms keeps the session. The later 300 ms away is longer than
        // 200 ms, so it starts a new one.
        init(",\"sessionContinueMillis\":200");
        String first = (String) call("getCurrentSessionId", "").value;
        assertEquals(CollectorConfig.SID, first);
        dart.activity.pause();
        dart.activity.resume();
        assertEquals(first, call("getCurrentSessionId", "").value);
        call("onEvent", "{\"eventId\":\"in-first\"}");
        dart.activity.pause();
        Thread.sleep(300);
        dart.activity.resume();
        String second = (String) call("getCurrentSessionId", "").value;
        assertNotEquals(first, second);
        call("flush", "");
        JSONObject session = awaitRecord("type", "session");
        assertEquals(second, session.getString("sid"));
        assertEquals(1, session.getInt("index"));
        // The event and the page record of the first session.
        assertEquals(2, session.getInt("lastSessionEventCount"));
    }

    @Test
    public void customConfigComesFromTheServer() throws Exception {
        init("");
        // The server's config arrives in the background, so the value is polled for up to 5 s
        // until it is no longer the empty string.
        for (int tries = 0; tries < 100 && "".equals(call("getCustomConfig", "{\"key\":\"welcome_text\"}").value); tries++) {
            Thread.sleep(50);
        }
        assertEquals("hi", call("getCustomConfig", "{\"key\":\"welcome_text\"}").value);
        // A key the config lacks gives an empty string, not null.
        assertEquals("", call("getCustomConfig", "{\"key\":\"missing\"}").value);
    }

    @Test
    public void headerFieldsTravelWithEachBatch() throws Exception {
        // These three are set before init, yet they still appear in the header.
        IFlyCollector.setAAID("aaid-1");
        IFlyCollector.setVAID("vaid-1");
        IFlyCollector.setLocation("31.8", "117.2");
        // Each headerParams entry, such as tenant, becomes a header field of its own.
        init(",\"channel\":\"store\",\"source\":\"flutter\",\"duid\":\"duid-1\",\"headerParams\":{\"tenant\":\"t1\"}");
        // Lets the send that init starts finish first.
        Thread.sleep(300);
        call("bindUser", "{\"uid\":\"u9\"}");
        call("flush", "");
        JSONObject header = awaitBatch(record -> "user_login".equals(record.optString("eventId"))).getJSONObject("header");
        assertEquals("A1b2", header.getString("appid"));
        assertEquals("store", header.getString("channel"));
        assertEquals("flutter", header.getString("source"));
        assertEquals("duid-1", header.getString("duid"));
        assertEquals("aaid-1", header.getString("aaid"));
        assertEquals("vaid-1", header.getString("vaid"));
        assertEquals("31.8", header.getString("lat"));
        assertEquals("117.2", header.getString("lng"));
        assertEquals("t1", header.getString("tenant"));
        assertEquals("u9", header.getString("uid"));
        assertTrue(collected.get(collected.size() - 1).contains("user_login"));
    }

    @Test
    public void failedUploadKeepsItsRecords() throws Exception {
        init("");
        // With the server down, the send of "kept" fails. The record still arrives once Collector
        // points at a new server, so the failed upload did not lose it.
        server.server.stop(0);
        call("onEvent", "{\"eventId\":\"kept\"}");
        call("flush", "");
        Thread.sleep(500);
        // The replacement server gets no config file.
        server = new LogServer(0, null, null);
        Collector.setDestination("http://127.0.0.1:" + server.port() + "/log");
        call("flush", "");
        awaitRecord("eventId", "kept");
    }

    @Test
    public void uncaughtExceptionIsStoredThenSentAfterTheNextInit() throws Exception {
        init(",\"captureUncaughtException\":true");
        // Lets the send that init starts finish first.
        Thread.sleep(300);
        // An exception thrown on a plain thread goes uncaught. With captureUncaughtException on,
        // the crash text is written to collector_stored.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        File stored = new File(dart.activity.get().getFilesDir(), "collector_stored");
        assertTrue(Files.readString(stored.toPath()).contains("boom"));
        // Running setUp again acts as a new start of the process. The stored crash then goes out
        // after the next init as an errorType crash record naming the exception class.
        setUp();
        init("");
        assertTrue(awaitRecord("errorType", "crash").getString("message").contains("IllegalStateException"));
    }

    @Test
    public void blockedMainThreadIsRecorded() throws Exception {
        // Block capture is set through IFlyCollector.Config directly with a 200 ms threshold, and
        // setDebugMode(true) afterwards lets the flush send.
        IFlyCollector.Config config = new IFlyCollector.Config();
        config.setAppId("A1b2");
        config.setLogDestination("http://127.0.0.1:" + server.port() + "/log");
        config.setCatchBlock(true);
        config.setBlockThreshold(200);
        IFlyCollector.init(RuntimeEnvironment.getApplication(), config);
        IFlyCollector.setDebugMode(true);
        // Under Robolectric the test runs on the main thread, so this 1 s sleep holds it past the
        // 200 ms threshold. The recorded stack therefore contains this method's name.
        Thread.sleep(1000);
        // Runs what the main looper queued while it was held, before the short wait and the flush.
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        IFlyCollector.flush();
        JSONObject block = awaitRecord("errorType", "block");
        assertTrue(block.getString("message").contains("blockedMainThreadIsRecorded"));
        // Quiets the watcher for the tests that follow.
        BlockMonitor.getInstance(RuntimeEnvironment.getApplication()).setBlockTime(Long.MAX_VALUE);
    }

    @Test
    public void nativeCrashesOfEarlierRunsAreReportedOnce() throws Exception {
        // Robolectric's ActivityManager shadow is given a past native-crash exit described as
        // SIGSEGV, for init to report.
        ActivityManager manager = (ActivityManager) dart.activity.get().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1000).setDescription("SIGSEGV").build());
        init(",\"catchNativeCrash\":true");
        call("flush", "");
        assertEquals("SIGSEGV", awaitRecord("errorType", "native").getString("message"));
        // After clearing the list and running setUp again, a second init must not report SIGSEGV
        // again. This is checked on every record the callback saw within 300 ms.
        collected.clear();
        setUp();
        init(",\"catchNativeCrash\":true");
        Thread.sleep(300);
        for (String record : collected) {
            assertFalse(record.contains("SIGSEGV"));
        }
    }
}
