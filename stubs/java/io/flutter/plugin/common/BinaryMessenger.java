/*
 * Stand-in for the Flutter engine, a host that no registry here serves: only the members the app
 * calls, and what the Dart side needs to send calls and hear the app's calls. No Dart runs here.
 */
package io.flutter.plugin.common;

/** Carries method calls between the app and the Dart side, by channel name. */
public interface BinaryMessenger {

    /** Sets the app's handler for calls from Dart on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to the Dart side; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
