/*
 * Returns the same single-colour bitmap for every frame, and for each frame computes an alpha
 * scale from the time elapsed since the earliest presentation time seen so far. A window at the
 * start and a window at the end of durationUs each drive the scale through the eased progress, and
 * the larger of the two wins. The result is written into one shared frame object, which is reused
 * for every frame.
 */
package app.render;

import android.graphics.Bitmap;

import app.analysis.CoroutineUtils;
import m3.e2_2;

/**
 * A flat-colour bitmap overlay whose alpha falls from 1 to 0 over the fade-in
 * window and rises from 0 to 1 over the fade-out window, both following
 * #easing.
 */
public final class FadingBitmapSource extends m3.f_2 {

  public final long durationUs;
  public final Bitmap bitmap;
  public final e2_2 frame;
  public final long fadeInUs;
  public final long fadeOutUs;
  public final String easing;
  /** First-seen presentation time, so the fade ramps over the still's own span. */
  public long startTimeUs = Long.MIN_VALUE;

  public FadingBitmapSource(
      int width,
      int height,
      int flatColor,
      long durationUs,
      long fadeInUs,
      long fadeOutUs,
      String easing) {
    super();
    easing.getClass();
    this.durationUs = durationUs;
    this.fadeInUs = fadeInUs;
    this.fadeOutUs = fadeOutUs;
    this.easing = easing;
    // Widths and heights below 1 are raised to 1, because a bitmap needs a positive size.
    Bitmap bitmap =
        Bitmap.createBitmap(
            Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(flatColor);
    this.bitmap = bitmap;
    e2_2 frame = new e2_2();
    frame.c(0.0F, 0.0F);
    frame.b(0.0F, 0.0F);
    this.frame = frame;
  }

  @Override
  public Bitmap f(long presentationTimeUs) {
    return this.bitmap;
  }

  @Override
  public f3.s0_2 a(long presentationTimeUs) {
    long startTimeUs = this.startTimeUs;
    // An earlier time replaces the stored start, so elapsed is measured from the smallest time
    // seen and the reset keeps it from going negative.
    if (startTimeUs == Long.MIN_VALUE || presentationTimeUs < startTimeUs) {
      this.startTimeUs = presentationTimeUs;
    }
    long elapsed = presentationTimeUs - this.startTimeUs;
    if (elapsed < 0) elapsed = 0;
    long fadeInUs = this.fadeInUs;
    String easing = this.easing;
    float fade = 0.0F;
    // Example: with fadeInUs 1_000_000 and elapsed 250_000, the progress is 0.25 and fade becomes
    // 1 minus the eased 0.25.
    if (fadeInUs > 0 && elapsed < fadeInUs) {
      fade = (float) (1.0 - CoroutineUtils.applyEasing(easing, rf.e_2.a((double) elapsed / fadeInUs)));
    }
    long fadeOutUs = this.fadeOutUs;
    if (fadeOutUs > 0) {
      long fadeOutStart = durationUs - fadeOutUs;
      // Example: with durationUs 3_000_000 and fadeOutUs 1_000_000 the window starts at 2_000_000,
      // so elapsed 2_500_000 gives the eased 0.5. Taking the max keeps the larger value when the
      // two windows overlap.
      if (elapsed > fadeOutStart) {
        fade = Math.max(fade, (float) CoroutineUtils.applyEasing(easing, rf.e_2.a((double) (elapsed - fadeOutStart) / fadeOutUs)));
      }
    }
    float fadeScale = rf.e_2.b(fade, 0.0F, 1.0F);
    e2_2 b = this.frame;
    b.getClass();
    // The check rejects a negative scale before it is stored in the shared frame.
    CoroutineUtils.checkArgument("alphaScale needs to be greater than or equal to zero.", 0.0F <= fadeScale);
    b.a = fadeScale;
    return b.a();
  }
}
