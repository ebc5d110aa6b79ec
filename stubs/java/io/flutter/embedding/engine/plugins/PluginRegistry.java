/*
 * Stand-in for the Flutter engine, a host that no registry here serves: only the members the app
 * calls, and what the Dart side needs to send calls and hear the app's calls. No Dart runs here.
 */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {

    void add(FlutterPlugin plugin);

    void removeAll();
}
