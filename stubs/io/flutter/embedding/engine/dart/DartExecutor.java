// Stand-in for the Flutter engine's Dart executor: the in-process messenger, holding a handler for
// each channel name, and the Dart side that sends calls to those handlers and sees the calls that
// the app makes to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  /** The Dart side's receiver of the calls that the app makes, with their channel names. */
  public BiConsumer<String, MethodCall> dartSide = (channel, call) -> {};

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call) {
    dartSide.accept(channel, call);
  }

  /** The Dart side's call: a channel with no handler answers not implemented, as in Flutter. */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(call, result);
  }
}
