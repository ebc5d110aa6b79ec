/*
 * Stand-in for the Flutter engine, a host that no registry here serves: only the members the app
 * calls, and what the Dart side needs to send calls and hear the app's calls. No Dart runs here.
 */
package io.flutter.plugin.common;

public class MethodChannel {

    private final BinaryMessenger messenger;

    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
