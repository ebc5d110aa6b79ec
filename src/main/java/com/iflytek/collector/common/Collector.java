package com.iflytek.collector.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.collector.common.config.CollectConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * 公共采集器：保存上报头部信息，缓存记录，满 cacheSize 条后存入本地，并把本地与缓存的记录一批上报
 */
public class Collector {
    private static final String TAG = "Collector";

    /**
     * Records stored on the device, one JSON object a line.
     */
    private static final String STORED = "collector_stored";

    /**
     * The batch being sent; kept until the server took it, so a failed send goes out again.
     */
    private static final String OUTBOX = "collector_outbox";

    private static final List<String> held = new ArrayList<>();

    private static String appId;

    private static String channel;

    private static String source;

    /**
     * Empty until a destination is given, so nothing is sent before that.
     */
    private static String destination = "";

    private static int cacheSize = 5;

    private static String duid;

    private static String aaid;

    private static String vaid;

    private static boolean debugMode;

    public static void setAppId(String appId) {
        Collector.appId = appId;
    }

    public static void setChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            Collector.channel = channel;
        }
    }

    public static void setSource(String source) {
        Collector.source = source;
    }

    public static void setDestination(String destination) {
        Collector.destination = destination;
    }

    public static synchronized void setCacheSize(int cacheSize) {
        Collector.cacheSize = cacheSize;
    }

    public static void setDUID(String duid) {
        Collector.duid = duid;
    }

    public static void setAAID(String aaid) {
        Collector.aaid = aaid;
    }

    public static void setVAID(String vaid) {
        Collector.vaid = vaid;
    }

    public static void enableDebugMode(boolean enable) {
        debugMode = enable;
    }

    /**
     * Holds a record in memory; once cacheSize of them are held they are stored on the device.
     */
    public static synchronized void add(Context context, JSONObject record) {
        held.add(record.toString());
        if (held.size() >= cacheSize) {
            save(context);
        }
    }

    /**
     * Stores the held records on the device.
     */
    public static synchronized void save(Context context) {
        if (!held.isEmpty() && append(new File(context.getFilesDir(), STORED), held)) {
            held.clear();
        }
    }

    /**
     * Uploads the stored and held records as one batch under the header, with this collector's
     * values added, and deletes them once the server answered OK. Touches the network, so it runs
     * off the main thread, one send at a time.
     */
    public static boolean send(Context context, JSONObject header) {
        if (TextUtils.isEmpty(destination)) {
            return false;
        }
        File outbox = new File(context.getFilesDir(), OUTBOX);
        synchronized (Collector.class) {
            save(context);
            File stored = new File(context.getFilesDir(), STORED);
            if (stored.exists() && append(outbox, read(stored))) {
                stored.delete();
            }
        }
        List<String> lines = read(outbox);
        if (lines.isEmpty()) {
            return true;
        }
        try {
            JSONArray records = new JSONArray();
            for (String line : lines) {
                records.put(new JSONObject(line));
            }
            header.put("appid", appId);
            header.putOpt("channel", channel);
            header.putOpt("source", source);
            header.putOpt("duid", duid);
            header.putOpt("aaid", aaid);
            header.putOpt("vaid", vaid);
            header.putOpt("lat", CollectConfig.LOCATION_LAT);
            header.putOpt("lng", CollectConfig.LOCATION_LNG);
            header.put("debug", debugMode);
            JSONObject batch = new JSONObject().put("header", header).put("records", records);
            if (request(destination, batch.toString()) == null) {
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad record", e);
            return false;
        }
        return outbox.delete();
    }

    /**
     * POSTs the body, or GETs when it is null; the answer's text, or null unless it is OK.
     */
    public static String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot reach " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean append(File file, List<String> lines) {
        try {
            Files.write(file.toPath(), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot store records", e);
            return false;
        }
    }

    private static List<String> read(File file) {
        try {
            return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
        } catch (IOException e) {
            Log.e(TAG, "cannot read records", e);
            return Collections.emptyList();
        }
    }
}
