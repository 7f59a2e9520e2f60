// Stand-in for the Flutter engine's EventChannel: only the types that the built code names.
package io.flutter.plugin.common;

public final class EventChannel {
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
  }
}
