/*
 * Drives an activity's picture-in-picture behaviour for PipPlugin. attach holds the activity
 * weakly, links it back when it is a PipActivity and decides whether PiP is supported.
 * updatePipParams caches the caller's values, pushes them to the activity through a reused builder
 * and schedules a hide runnable on a main-thread handler. enterPip needs that cache and builder,
 * so updatePipParams must run first. disableAutoEnter drops the cache, builder and handler, and
 * detach unlinks the activity and resets the flags.
 */
package app.media3;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class PipController {
  /**
   * Reused across updates, so a value set once stays in effect when later calls pass null for it.
   */
  public PictureInPictureParams.Builder paramsBuilder;
  /**
   * The last parameter set pushed; null until the first update and again after disableAutoEnter.
   */
  public CaptureProcessor cachedParams;
  public Handler handler;
  /**
   * Stays non-null after posting until detach or disableAutoEnter clears it, which limits
   * scheduleHide to one post.
   */
  public PipHideRunnable hideRunnable;
  public WeakReference<Activity> activityRef;
  public boolean supported = false;
  /**
   * True on Android 12 and later, or when the activity is a PipActivity that enters PiP itself on
   * user leave.
   */
  public boolean autoEnter = false;
  public boolean active = false;
  public final PipPlugin channelHolder;

  public PipController(Activity activity, PipPlugin channelHolder) {
    attach(activity);
    this.channelHolder = channelHolder;
    handler = new Handler(Looper.getMainLooper());
  }

  public final void detach() {
    if (handler != null) {
      // Cancels a pending hide so it cannot run after the activity is released.
      if (hideRunnable != null) handler.removeCallbacks(hideRunnable);
    }
    hideRunnable = null;
    Activity act = (activityRef == null) ? null : activityRef.get();
    if (act instanceof PipActivity pipActivity)
      pipActivity.pipController = null;

    // An empty reference rather than null keeps the later activityRef.get() calls from throwing.
    activityRef = new WeakReference<>(null);

    supported = false;
    autoEnter = false;
  }

  public final void disableAutoEnter() {
    if (handler != null) {
      if (hideRunnable != null) handler.removeCallbacks(hideRunnable);
    }
    hideRunnable = null;
    final Activity activity = activityRef.get();
    if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // A fresh builder that sets only auto-enter to false.
      activity.setPictureInPictureParams(new PictureInPictureParams.Builder()
        .setAutoEnterEnabled(false).build());
    }

    cachedParams = null;
    paramsBuilder = null;
    // scheduleHide creates a new handler on the next update.
    handler = null;
    active = false;
  }

  public final boolean isInPipMode() {
    final Activity activity = activityRef.get();
    if (activity == null) return false;
    return supported && activity.isInPictureInPictureMode();
  }

  public final void attach(Activity activity) {
    activityRef = new WeakReference<>(activity);
    if (activity instanceof PipActivity controllerActivity)
      controllerActivity.pipController = this;

    final Activity resolvedActivity = activityRef.get();
    boolean supportedEnv = false;
    // Below Android O the feature is not queried, so supported stays false and every other method
    // returns early.
    if (resolvedActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager packageManager = resolvedActivity.getApplicationContext().getPackageManager();
      supportedEnv = packageManager != null &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
    supported = supportedEnv;
    // Computed from the activity even when PiP is unsupported.
    autoEnter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || activityRef.get() instanceof PipActivity;
  }

  public final boolean updatePipParams(
    final Rational aspectRatio,
    final Boolean autoEnter,
    final Rect sourceRectHint,
    final Boolean seamlessResizeEnabled,
    final Boolean requireAutoEnterInStartedState,
    final Integer hideDelayMs
  ) {
    if (supported) {
      final Activity activity = activityRef.get();
      if (activity != null) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
          if (paramsBuilder == null) paramsBuilder = new PictureInPictureParams.Builder();
          // Objects.equals treats two nulls as equal. For example, repeating a call with an equal
          // 16:9 Rational and the same other arguments keeps the existing cache object.
          if (cachedParams == null || !Objects.equals(cachedParams.aspectRatio, aspectRatio) || !Objects.equals(cachedParams.autoEnter, autoEnter) ||
            !Objects.equals(cachedParams.sourceRectHint, sourceRectHint) || !Objects.equals(cachedParams.seamlessResizeEnabled, seamlessResizeEnabled) ||
            !Objects.equals(cachedParams.requireAutoEnterInStartedState, requireAutoEnterInStartedState) ||
            !Objects.equals(cachedParams.hideDelayMs, hideDelayMs)) {
            CaptureProcessor params = new CaptureProcessor(0);
            params.aspectRatio = aspectRatio;
            params.autoEnter = autoEnter;
            params.sourceRectHint = sourceRectHint;
            params.seamlessResizeEnabled = seamlessResizeEnabled;
            params.requireAutoEnterInStartedState = requireAutoEnterInStartedState;
            params.hideDelayMs = hideDelayMs;
            cachedParams = params;
          }

          // Null fields skip their setter rather than clearing the builder.
          if (cachedParams.aspectRatio != null) {
            paramsBuilder.setAspectRatio((Rational) cachedParams.aspectRatio);
          }
          if (sdkInt >= Build.VERSION_CODES.S) {
            paramsBuilder.setAutoEnterEnabled(Boolean.TRUE.equals(cachedParams.autoEnter));
          }
          if (cachedParams.sourceRectHint != null) {
            paramsBuilder.setSourceRectHint((Rect) cachedParams.sourceRectHint);
          }
          if (sdkInt >= Build.VERSION_CODES.S) {
            if (cachedParams.seamlessResizeEnabled != null) {
              paramsBuilder.setSeamlessResizeEnabled(Boolean.TRUE.equals(cachedParams.seamlessResizeEnabled));
            }
          }
          activity.setPictureInPictureParams(paramsBuilder.build());
        }
        // Runs on every successful update; the runnable itself is posted once.
        scheduleHide();
        return true;
      }
    }
    // False when PiP is unsupported or the activity has been collected.
    return false;
  }

  public final boolean enterPip() {
    if (!supported) return false;
    if (isInPipMode()) return true;
    final Activity activity = activityRef.get();
    if (activity == null) return false;
    // Both exist only after a successful updatePipParams and are cleared by disableAutoEnter.
    if (cachedParams == null || paramsBuilder == null) return false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return activity.enterPictureInPictureMode(paramsBuilder.build());
    } else {
      activity.enterPictureInPictureMode();
      return true;
    }
  }

  public final void scheduleHide() {
    if (cachedParams == null) return;
    // A PipActivity skips the hide unless its cached params require auto-enter in the started
    // state.
    if ((activityRef.get() instanceof PipActivity) && !Boolean.TRUE.equals(cachedParams.requireAutoEnterInStartedState)) return;
    if (handler == null) handler = new Handler(Looper.getMainLooper());

    // Posted only once until the pending runnable is cleared.
    if (hideRunnable == null) {
      hideRunnable = new PipHideRunnable(this);
      handler.post(hideRunnable);
    }
  }
}
