/*
 * Relays picture-in-picture callbacks to an attached PipController. Mode changes are sent to
 * Flutter as a stateChanged call on the controller's method channel. System PiP requests are
 * declined while a controller is attached. Before Android 12, leaving the app enters PiP when the
 * cached parameters ask for auto-enter. The controller sets and clears the pipController field
 * itself in attach and detach.
 */
package app.media3;

import android.content.res.Configuration;
import android.os.Build;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PipActivity extends FlutterActivity {
  public PipController pipController;

  @Override
  public final void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPipMode, newConfig);
    PipController ctrl = pipController;
    if (ctrl == null) return;
    CaptureProcessor cachedParams = ctrl.cachedParams;
    // Nothing is reported before updatePipParams has cached parameters, or while they require
    // auto-enter in the started state.
    if (cachedParams != null && !Boolean.TRUE.equals(cachedParams.requireAutoEnterInStartedState)) {
      // Forwards the new picture-in-picture state to the Flutter side.
      int ordinal = isInPipMode ? 0 : 1;
      PipPlugin channelHolder = ctrl.channelHolder;
      if (channelHolder != null) {
        MethodChannel channel = channelHolder.channel;
        Map<String, Object> arguments = new HashMap<>();
        // Entering PiP gives ordinal 0, sent as "started"; leaving gives 1, sent as "stopped".
        arguments.put("state", ordinal != 0 ? ordinal != 1 ? ordinal != 2 ? "unknown" : "failed" : "stopped" : "started");
        channel.invokeMethod("stateChanged", arguments);
      }
    }
  }

  @Override
  public final boolean onPictureInPictureRequested() {
    // Returning false declines the system's request whenever a controller is attached.
    if (pipController != null) {
      return false;
    }
    return super.onPictureInPictureRequested();
  }

  @Override
  public final void onUserLeaveHint() {
    super.onUserLeaveHint();
    PipController ctrl = pipController;
    if (ctrl == null) return;
    CaptureProcessor cachedParams = ctrl.cachedParams;
    // Auto-enter exists in the platform only from Android 12, so on older releases a cached
    // autoEnter of TRUE enters PiP here by hand.
    if (cachedParams != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
      Boolean.TRUE.equals(cachedParams.autoEnter)) {
      ctrl.enterPip();
    }
  }
}
