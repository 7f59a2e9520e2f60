// Stand-in for the Flutter engine's plug-in registry: attaches each added plug-in to the engine,
// and an activity-aware one to the activity while the engine has one.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  public void add(FlutterPlugin plugin) {
    // Unlike Flutter, which skips an already added plug-in class, duplicates attach again.
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activityBinding != null && plugin instanceof ActivityAware aware) aware.onAttachedToActivity(activityBinding);
  }

  public void attachToActivity(Activity activity) {
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware aware) aware.onAttachedToActivity(activityBinding);
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware aware) aware.onDetachedFromActivity();
    }
    activityBinding = null;
  }

  public void removeAll() {
    // Flutter detaches from the activity first; this stub does not.
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
