package app.media3;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted by PipController.scheduleHide where the activity's mode-change callback sends nothing:
 * reports the current picture-in-picture state through the plug-in's channel instead, then clears
 * itself as the pending runnable so that the next params update posts it again.
 */
public final class PipHideRunnable implements Runnable {
  private final PipController controller;

  public PipHideRunnable(PipController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.hideRunnable = null;
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("state", controller.isInPipMode() ? "started" : "stopped");
    controller.channelHolder.channel.invokeMethod("stateChanged", arguments);
  }
}
