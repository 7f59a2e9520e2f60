// Stand-in for the Flutter engine's messenger (the engine is the host that loads this code and no
// registry serves it): messages stay in this process as MethodCalls, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets the handler of the calls that the Dart side makes on the channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Hands a call that the app makes on the channel to the Dart side. */
  void send(String channel, MethodCall call);
}
