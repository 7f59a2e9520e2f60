/*
 * Connects a Flutter method channel named "pip" to a PipController built for the activity that the
 * plugin is attached to. The channel's handler is set when the engine attaches and removed when it
 * detaches. The controller is created when an activity attaches and is detached and dropped when
 * it detaches, so calls reach a controller only between those points. Each known method unpacks
 * its arguments, calls the controller and replies with the result; any other method gets not
 * implemented.
 */
package app.media3;

import android.graphics.Rect;
import android.util.Rational;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Owns the "pip" channel and routes its calls to the PipController of the activity it is attached
 * to; each call replies with the controller method's result.
 */
public final class PipPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  public MethodChannel channel;
  public PipController controller;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "pip");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    controller = new PipController(binding.getActivity(), this);
  }

  @Override
  public void onDetachedFromActivity() {
    controller.detach();
    controller = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "updatePipParams":
        // The aspect ratio is built only when both parts are present; otherwise null is passed.
        Integer numerator = call.argument("aspectRatioNumerator");
        Integer denominator = call.argument("aspectRatioDenominator");
        // The rect map needs all four keys, since each value is unboxed into an int for Rect.
        Map<String, Integer> rect = call.argument("sourceRectHint");
        result.success(controller.updatePipParams(
          numerator != null && denominator != null ? new Rational(numerator, denominator) : null,
          call.argument("autoEnter"),
          rect != null ? new Rect(rect.get("left"), rect.get("top"), rect.get("right"), rect.get("bottom")) : null,
          call.argument("seamlessResizeEnabled"),
          call.argument("requireAutoEnterInStartedState"),
          call.argument("hideDelayMs")));
        break;
      case "enterPip":
        result.success(controller.enterPip());
        break;
      case "isInPipMode":
        result.success(controller.isInPipMode());
        break;
      case "disableAutoEnter":
        controller.disableAutoEnter();
        // Replies null so that the Dart side still gets an answer.
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }
}
