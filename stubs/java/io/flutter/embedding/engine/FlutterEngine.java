/*
 * Stand-in for the Flutter engine, a host that no registry here serves: only the members the app
 * calls, and what the Dart side needs to send calls and hear the app's calls. No Dart runs here.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    private final List<FlutterPlugin> plugins = new ArrayList<>();

    private final FlutterPlugin.FlutterPluginBinding binding;

    private final PluginRegistry registry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : plugins) {
                plugin.onDetachedFromEngine(binding);
            }
            plugins.clear();
        }
    };

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        registry.removeAll();
    }
}
