package example;

import com.iflytek.assistantos.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Dart side's part, and no more: starts MainActivity under Robolectric, sends method calls on
 * its channels and hears the calls that the app sends back.
 */
public class Dart {

    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

    /** Each call that the app sent to the Dart side, in order. */
    public final List<MethodCall> heard = new ArrayList<>();

    private final DartExecutor executor = activity.get().getFlutterEngine().getDartExecutor();

    public Dart(boolean print) {
        executor.setDartListener((channel, call, reply) -> {
            heard.add(call);
            if (print) {
                System.out.println("  app -> dart: " + channel + " " + call.method + " " + call.arguments);
            }
        });
    }

    /** Sends a call from the Dart side, lets the main thread run what it posted, and returns the reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.callFromDart(channel, new MethodCall(method, arguments), reply);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** The arguments of each login_event heard, as JSON. */
    public List<JSONObject> loginEvents() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (MethodCall call : heard) {
            if (call.method.equals("login_event")) {
                events.add(new JSONObject((String) call.arguments));
            }
        }
        return events;
    }

    /**
     * JSON text as Flutter's codec delivers it: HashMap, ArrayList, Integer or Long by size, Double,
     * Boolean, String, or null for an empty text.
     */
    public static Object decode(String json) throws JSONException {
        return json.trim().isEmpty() ? null : flutterValue(new JSONTokener(json).nextValue());
    }

    private static Object flutterValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, flutterValue(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(flutterValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** A reply as the Dart side sees it. */
    public static class Reply implements MethodChannel.Result {

        public String kind = "no reply";

        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "not implemented";
        }

        @Override
        public String toString() {
            return value == null ? kind : kind + ": " + value;
        }
    }
}
