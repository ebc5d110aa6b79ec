/*
 * Stand-in for the Flutter engine, a host that no registry here serves: only the members the app
 * calls, and what the Dart side needs to send calls and hear the app's calls. No Dart runs here.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** The engine's messenger: the app's handlers on one side, the Dart side's listener on the other. */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    private DartListener dartListener;

    /** What the Dart side hears: each call that the app sends, with the channel it came on. */
    public interface DartListener {
        void onCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        if (dartListener != null) {
            dartListener.onCall(channel, call, reply);
        }
    }

    /**
     * A call from the Dart side. With no handler on the channel it is not implemented; a handler
     * that throws answers with an error, as Flutter does.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }
}
