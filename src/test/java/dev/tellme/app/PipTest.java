/*
 * Robolectric tests of the "pip" channel that the activity serves. updatePipParams builds the
 * activity's picture-in-picture params from the aspect ratio, auto-enter flag and source
 * rectangle. enterPip succeeds only after params exist, and disableAutoEnter clears the cached
 * params. Mode changes reach Dart as stateChanged calls. A host built without the feature refuses
 * params.
 */
package dev.tellme.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.util.Rational;

import dev.tellme.example.Host;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipTest {
  /**
   * A 16:9 ratio with a 160 by 90 source rectangle at the origin, which has the same ratio.
   */
  static final Map<String, Object> PARAMS = Map.of("aspectRatioNumerator", 16, "aspectRatioDenominator", 9,
    "autoEnter", true, "sourceRectHint", Map.of("left", 0, "top", 0, "right", 160, "bottom", 90));

  @Test
  public void paramsAreSetOnTheActivity() {
    Host host = new Host(true);
    assertEquals(true, host.call("pip", "updatePipParams", PARAMS).value);
    PictureInPictureParams params = host.activity.pipController.paramsBuilder.build();
    assertEquals(new Rational(16, 9), params.getAspectRatio());
    assertEquals(new Rect(0, 0, 160, 90), params.getSourceRectHint());
    assertTrue(params.isAutoEnterEnabled());
  }

  @Test
  public void enterNeedsParamsAndDisableAutoEnterDropsThem() {
    Host host = new Host(true);
    // With no params set yet, enterPip answers false.
    assertEquals(false, host.call("pip", "enterPip", null).value);
    host.call("pip", "updatePipParams", PARAMS);
    assertEquals(false, host.call("pip", "isInPipMode", null).value);
    assertEquals(true, host.call("pip", "enterPip", null).value);
    assertEquals(true, host.call("pip", "isInPipMode", null).value);
    host.call("pip", "disableAutoEnter", null);
    assertEquals(null, host.activity.pipController.cachedParams);
  }

  @Test
  public void modeChangesReachDart() {
    Host host = new Host(true);
    host.call("pip", "updatePipParams", PARAMS);
    host.activity.onPictureInPictureModeChanged(true, host.activity.getResources().getConfiguration());
    host.activity.onPictureInPictureModeChanged(false, host.activity.getResources().getConfiguration());
    // One call to Dart for each mode change, in order: started, then stopped.
    assertEquals(List.of("pip stateChanged {\"state\":\"started\"}", "pip stateChanged {\"state\":\"stopped\"}"),
      host.callsToDart);
  }

  @Test
  public void requireAutoEnterInStartedStateReportsThroughHideRunnableOnly() {
    Host host = new Host(true);
    // With only this flag set, "stopped" is reported at once, and entering the mode afterwards
    // adds no second call.
    host.call("pip", "updatePipParams", Map.of("requireAutoEnterInStartedState", true));
    assertEquals(List.of("pip stateChanged {\"state\":\"stopped\"}"), host.callsToDart);
    host.activity.onPictureInPictureModeChanged(true, host.activity.getResources().getConfiguration());
    assertEquals(1, host.callsToDart.size());
  }

  @Test
  public void withoutThePipFeatureParamsAreRefused() {
    // Without the feature, updatePipParams answers false even with valid params.
    assertEquals(false, new Host(false).call("pip", "updatePipParams", PARAMS).value);
  }
}
