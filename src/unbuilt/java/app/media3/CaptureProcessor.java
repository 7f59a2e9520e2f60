package app.media3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.appcompat.R;

import app.capture.b2_2;

import d4.e0_2;
import d4.r_2;

import e0.k_2;

import f3.d1_2;
import f3.f1_2;
import f3.u_2;

import app.analysis.o1_2;
import app.analysis.u1_2;

import i3.p0;
import i3.s0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lf.l_2;

import m.j3_2;
import m.r1_2;
import m.r2_2;
import m.t_2;

import n0.a0_2;
import n0.e_2;
import n0.x_2;
import n0.y_2;

import n3.c0_2;

import o0.f3_2;
import o0.t1_2;

import w3.p_2;

import wb.n0_2;
import wb.r0_2;

import xe.h_2;

import app.util.w_2;

import y0.f_2;

import yf.g_2;
import yf.m_2;
import yf.n_2;

// Shared holder: its untyped fields carry different values depending on the constructor and helpers that use it.
public final class CaptureProcessor {
  public Object aspectRatio;
  public Object autoEnter;
  public Object seamlessResizeEnabled;
  public Object requireAutoEnterInStartedState;
  public Object sourceRectHint;
  public Object hideDelayMs;

  /**
   * getTintListForDrawableRes reads three of these groups: autoEnter maps to colorControlNormal,
   * sourceRectHint to abc_tint_default and hideDelayMs to abc_tint_btn_checkable.
   */
  public CaptureProcessor() {
    aspectRatio = new int[]{
      R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha,
      R.drawable.abc_ab_share_pack_mtrl_alpha
    };
    autoEnter = new int[]{
      R.drawable.abc_ic_commit_search_api_mtrl_alpha, R.drawable.abc_seekbar_tick_mark_material,
      R.drawable.abc_ic_menu_share_mtrl_alpha, R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
      R.drawable.abc_ic_menu_cut_mtrl_alpha, R.drawable.abc_ic_menu_selectall_mtrl_alpha,
      R.drawable.abc_ic_menu_paste_mtrl_am_alpha
    };
    seamlessResizeEnabled = new int[]{
      R.drawable.abc_textfield_activated_mtrl_alpha,
      R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
      R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl,
      R.drawable.abc_text_select_handle_middle_mtrl, R.drawable.abc_text_select_handle_right_mtrl
    };
    requireAutoEnterInStartedState = new int[]{
      R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg,
      R.drawable.abc_menu_hardkey_panel_mtrl_mult
    };
    sourceRectHint = new int[]{R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material};
    hideDelayMs = new int[]{
      R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material,
      R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim
    };
  }

  /**
   * Reads hideDelayMs as the buffer, sourceRectHint as the channel and autoEnter as the callback.
   * After channel.i returns true, elements are drained until an m_2 marker comes back.
   */
  public static final void closeAndFlush(CaptureProcessor processor, Throwable cause) {
    h_2 buffer = (h_2) processor.hideDelayMs;
    g_2 channel = (g_2) processor.sourceRectHint;
    if (channel.i(cause, false)) {
      Object element = channel.C();
      while (true) {
        m_2 failed = n_2.b;
        if (element instanceof m_2) {
          break;
        }
        n_2.a(element);
        buffer.addLast(element);
        element = channel.C();
      }
      if (!buffer.isEmpty()) {
        ((l_2) processor.autoEnter).invoke(new ArrayList<>(buffer));
        buffer.clear();
      }
    }
  }

  /**
   * Linear scan; an empty array gives false.
   */
  public static boolean arrayContains(int[] array, int value) {
    for (int item : array) {
      if (item == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * ColorStateList uses the first state set that matches, so the base color at index 3 applies
   * only when states 0 to 2 don't match. Indexes 1 and 2 get the same blend of highlight and base.
   */
  public static ColorStateList createButtonColorStateList(Context context, int baseColor) {
    int[] colors = new int[4];
    int highlightColor = j3_2.c(context, R.attr.colorControlHighlight);
    colors[0] = j3_2.b(context, R.attr.colorButtonNormal);
    int[][] states = new int[4][];
    states[0] = j3_2.b;
    states[1] = j3_2.d;
    int blendedColor = y1.a_2.b(highlightColor, baseColor);
    states[2] = j3_2.c;
    int blendedColor2 = y1.a_2.b(highlightColor, baseColor);
    states[3] = j3_2.f;
    colors[1] = blendedColor;
    colors[2] = blendedColor2;
    colors[3] = baseColor;
    return new ColorStateList(states, colors);
  }

  /**
   * Returns the queued period that matches the player's current uid and position, or null. With an
   * empty timeline the uid is null, and inside a group the position lookup is skipped (-1).
   */
  @Nullable
  public static e0_2 findCurrentMediaPeriodInQueue(c0_2 player, n0_2 queue, @Nullable e0_2 fallbackPeriodId, d1_2 period) {
    f1_2 timeline = player.j();
    int currentIndex = player.g();
    Object currentUid = timeline.p() ? null : timeline.l(currentIndex);
    // The player position is made relative to the period by subtracting period.e before the
    // lookup.
    int groupIndex = (player.r() || timeline.p()) ? -1 : timeline.f(currentIndex, period, false).b(p0.T(player.h()) - period.e);
    for (int i = 0; i < queue.size(); i++) {
      e0_2 periodId = (e0_2) queue.get(i);
      if (isMatchingMediaPeriod(periodId, currentUid, player.r(), player.d(), player.e(), groupIndex)) {
        return periodId;
      }
    }
    // The fallback id is checked only when the queue is empty; a non-empty queue without a match
    // gives null.
    if (queue.isEmpty() && fallbackPeriodId != null && isMatchingMediaPeriod(fallbackPeriodId, currentUid, player.r(), player.d(), player.e(), groupIndex)) {
      return fallbackPeriodId;
    }
    return null;
  }

  /**
   * Builds the three rating-bar layers with ids 0, 1 and 2 as background, secondaryProgress and
   * progress.
   */
  public static LayerDrawable createRatingBarLayerDrawable(r2_2 manager, Context context, int dimenResId) {
    int dimensionPixelSize = context.getResources().getDimensionPixelSize(dimenResId);
    Drawable starDrawable = manager.d(context, R.drawable.abc_star_black_48dp);
    Drawable halfStarDrawable = manager.d(context, R.drawable.abc_star_half_black_48dp);
    BitmapDrawable backgroundLayer;
    BitmapDrawable progressLayer;
    // A bitmap that already has the target size is reused; otherwise the star is drawn into a
    // square ARGB_8888 bitmap of dimensionPixelSize.
    if ((starDrawable instanceof BitmapDrawable) && starDrawable.getIntrinsicWidth() == dimensionPixelSize
      && starDrawable.getIntrinsicHeight() == dimensionPixelSize) {
      BitmapDrawable starBitmapDrawable = (BitmapDrawable) starDrawable;
      backgroundLayer = starBitmapDrawable;
      progressLayer = new BitmapDrawable(starBitmapDrawable.getBitmap());
    } else {
      Bitmap bitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      starDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
      starDrawable.draw(canvas);
      backgroundLayer = new BitmapDrawable(bitmap);
      progressLayer = new BitmapDrawable(bitmap);
    }
    // Only the progress layer repeats horizontally. It is its own BitmapDrawable, so the tile mode
    // does not reach the background that shares its bitmap.
    progressLayer.setTileModeX(Shader.TileMode.REPEAT);
    BitmapDrawable secondaryLayer;
    if ((halfStarDrawable instanceof BitmapDrawable) && halfStarDrawable.getIntrinsicWidth() == dimensionPixelSize
      && halfStarDrawable.getIntrinsicHeight() == dimensionPixelSize) {
      secondaryLayer = (BitmapDrawable) halfStarDrawable;
    } else {
      Bitmap halfBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
      Canvas halfCanvas = new Canvas(halfBitmap);
      halfStarDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
      halfStarDrawable.draw(halfCanvas);
      secondaryLayer = new BitmapDrawable(halfBitmap);
    }
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundLayer, secondaryLayer, progressLayer});
    layerDrawable.setId(0, android.R.id.background);
    layerDrawable.setId(1, android.R.id.secondaryProgress);
    layerDrawable.setId(2, android.R.id.progress);
    return layerDrawable;
  }

  /**
   * The uid must be equal, and a null uid never matches. Inside a group, the group index and the
   * index within it must match. Outside a group, the period must have group -1 and e equal to
   * nextGroupIndex.
   */
  public static boolean isMatchingMediaPeriod(e0_2 periodId, @Nullable Object uid, boolean inGroup, int groupIndex, int indexInGroup, int nextGroupIndex) {
    Object periodUid = periodId.a;
    int periodGroupIndex = periodId.b;
    boolean uidMatches = periodUid.equals(uid);
    boolean matches = false;
    if (!uidMatches) {
      return false;
    }
    if ((inGroup && periodGroupIndex == groupIndex && periodId.c == indexInGroup)
      || (!inGroup && periodGroupIndex == -1 && periodId.e == nextGroupIndex)) {
      matches = true;
    }
    return matches;
  }

  public static void setPorterDuffColorFilter(Drawable drawable, int color, @Nullable PorterDuff.Mode mode) {
    int[] emptyState = r1_2.a;
    // Mutating first keeps the filter off drawable state that other users share.
    Drawable mutated = drawable.mutate();
    if (mode == null) {
      mode = t_2.b;
    }
    PorterDuff.Mode defaultMode = t_2.b;
    PorterDuffColorFilter filter;
    // r2_2.f is called while holding the t_2 class lock.
    synchronized (t_2.class) {
      filter = r2_2.f(color, mode);
    }
    mutated.setColorFilter(filter);
  }

  /**
   * A null set becomes an empty set. autoEnter gets its own unmodifiable copy, so later changes to
   * the caller's set do not reach it. The iterator over the empty map has no elements, so the
   * throw is never reached.
   */
  public CaptureProcessor(String displayName, String description, @Nullable Set constraints) {
    Set items = constraints == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(constraints);
    aspectRatio = items;
    Map map = Collections.EMPTY_MAP;
    seamlessResizeEnabled = displayName;
    requireAutoEnterInStartedState = description;
    sourceRectHint = rb.a_2.b;
    HashSet allItems = new HashSet(items);
    Iterator it = map.values().iterator();
    if (it.hasNext()) {
      throw t.y_2.l(it);
    }
    autoEnter = Collections.unmodifiableSet(allItems);
  }

  /**
   * Stores the six arguments unchanged; in this form the field names do not describe what the
   * fields hold.
   */
  public CaptureProcessor(
    p_2 type,
    MediaFormat darException,
    u_2 asException,
    Surface decoderFactory,
    @Nullable MediaCrypto httpFactory,
    w3.k_2 distinct) {
    aspectRatio = type;
    autoEnter = darException;
    seamlessResizeEnabled = asException;
    requireAutoEnterInStartedState = decoderFactory;
    sourceRectHint = httpFactory;
    hideDelayMs = distinct;
  }

  /**
   * Capacity is k() minus reader.x, read under reader.z. Fails if autoEnter has not been set to a
   * reader.
   */
  public int getCapacity() {
    int capacity;
    s0.h_2.j();
    w_2.n((r_2) autoEnter != null, "The ImageReader is not initialized.");
    r_2 reader = (r_2) autoEnter;
    synchronized (reader.z) {
      capacity = ((t1_2) reader.A).k() - reader.x;
    }
    return capacity;
  }

  /**
   * Explicit ids are checked before the array groups. Unknown drawables return null.
   */
  public ColorStateList getTintListForDrawableRes(Context context, int drawableResId) {
    if (drawableResId == R.drawable.abc_edit_text_material) {
      return t.b_2.B(context, R.color.abc_tint_edittext);
    }
    if (drawableResId == R.drawable.abc_switch_track_mtrl_alpha) {
      return t.b_2.B(context, R.color.abc_tint_switch_track);
    }
    if (drawableResId == R.drawable.abc_switch_thumb_material) {
      ColorStateList thumbColors = j3_2.d(context, R.attr.colorSwitchThumbNormal);
      int[][] states = new int[3][];
      int[] colors = new int[3];
      // Without a stateful thumb list, every color comes from theme attributes. Otherwise entries
      // 0 and 2 come from the list, with its default color as the final entry.
      if (thumbColors == null || !thumbColors.isStateful()) {
        states[0] = j3_2.b;
        colors[0] = j3_2.b(context, R.attr.colorSwitchThumbNormal);
        states[1] = j3_2.e;
        colors[1] = j3_2.c(context, R.attr.colorControlActivated);
        states[2] = j3_2.f;
        colors[2] = j3_2.c(context, R.attr.colorSwitchThumbNormal);
      } else {
        states[0] = j3_2.b;
        colors[0] = thumbColors.getColorForState(states[0], 0);
        states[1] = j3_2.e;
        colors[1] = j3_2.c(context, R.attr.colorControlActivated);
        states[2] = j3_2.f;
        colors[2] = thumbColors.getDefaultColor();
      }
      return new ColorStateList(states, colors);
    } else if (drawableResId == R.drawable.abc_btn_default_mtrl_shape) {
      return createButtonColorStateList(
        context, j3_2.c(context, R.attr.colorButtonNormal));
    } else {
      if (drawableResId == R.drawable.abc_btn_borderless_material) {
        return createButtonColorStateList(context, 0);
      }
      if (drawableResId == R.drawable.abc_btn_colored_material) {
        return createButtonColorStateList(context,
          j3_2.c(context, R.attr.colorAccent));
      }
      if (drawableResId == R.drawable.abc_spinner_mtrl_am_alpha || drawableResId == R.drawable.abc_spinner_textfield_background_material) {
        return t.b_2.B(context, R.color.abc_tint_spinner);
      }
      if (arrayContains((int[]) autoEnter, drawableResId)) {
        return j3_2.d(context, R.attr.colorControlNormal);
      }
      if (arrayContains((int[]) sourceRectHint, drawableResId)) {
        return t.b_2.B(context, R.color.abc_tint_default);
      }
      if (arrayContains((int[]) hideDelayMs, drawableResId)) {
        return t.b_2.B(context, R.color.abc_tint_btn_checkable);
      }
      if (drawableResId == R.drawable.abc_seekbar_thumb_material) {
        return t.b_2.B(context, R.color.abc_tint_seek_thumb);
      }
      return null;
    }
  }

  /**
   * aspectRatio holds the current request. An image that arrives with no request, or whose tag
   * bundle lacks the request's key j, is closed and dropped. Any throwable is rethrown unchecked.
   */
  public void onImageProxyAvailable(u1_2 imageProxy) {
    try {
      s0.h_2.j();
      if ((n0.w_2) aspectRatio == null) {
        k_2.T("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + imageProxy);
        imageProxy.close();
        return;
      }
      f3_2 tagBundle = imageProxy.J().a();
      Integer tagValue = (Integer) tagBundle.a.get(((n0.w_2) aspectRatio).j);
      if (tagValue == null) {
        k_2.T("CaptureNode", "Discarding ImageProxy which was acquired for another request, mCurrentRequest id = " + ((n0.w_2) aspectRatio).a + ", ImageProxy tagBundle keys = " + tagBundle.a.keySet());
        imageProxy.close();
        return;
      }
      s0.h_2.j();
      e_2 output = (e_2) requireAutoEnterInStartedState;
      Objects.requireNonNull(output);
      f_2 consumer = output.a;
      consumer.accept(new n0.f_2((n0.w_2) aspectRatio, imageProxy));
      n0.w_2 request = (n0.w_2) aspectRatio;
      n0.b_2 captureBundle = (n0.b_2) sourceRectHint;
      boolean multipleStages = captureBundle != null && captureBundle.h.size() > 1;
      if (multipleStages) {
        n0.w_2 currentRequest = (n0.w_2) aspectRatio;
        if (currentRequest != null) {
          currentRequest.b.n(imageProxy.getFormat());
        }
      }
      // The current request is cleared after a single-stage bundle, or once request.b.l() returns
      // true.
      if (!multipleStages || (aspectRatio != null && ((n0.w_2) aspectRatio).b.l())) {
        aspectRatio = null;
      }
      k_2.A("ProcessingRequest", "onImageCaptured: request ID = " + request.a);
      // Progress is reported as 100 only when request.m is not -1.
      if (request.m != -1) {
        request.a(100);
      }
      x_2 callback = request.i;
      Objects.requireNonNull(callback);
      s0.h_2.j();
      // Once callback.g is set, nothing more is signalled; h is set at most once.
      if (callback.g) {
        return;
      }
      if (!callback.h) {
        s0.h_2.j();
        if (!callback.g && !callback.h) {
          callback.h = true;
        }
      }
      callback.e.a(null);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Preconditions are exactly one capture stage and capacity above zero. The request becomes
   * current before the listener on request.l is registered.
   */
  public void acceptRequest(n0.w_2 request) {
    s0.h_2.j();
    w_2.n(request.k.size() == 1, "only one capture stage is supported.");
    w_2.n(getCapacity() > 0, "Too many acquire images. Close image to be able to process next.");
    aspectRatio = request;
    t0.f_2.a(request.l, new s0_2(16, this, request), y.x_2.E());
  }

  /**
   * Failures for any request id other than the current one are ignored.
   */
  public void onCaptureFailure(y_2 failure) {
    s0.h_2.j();
    n0.w_2 request = (n0.w_2) aspectRatio;
    if (request == null || request.a != failure.b()) {
      return;
    }
    n0.w_2 failedRequest = (n0.w_2) aspectRatio;
    o1_2 exception = failure.a();
    k_2.U("ProcessingRequest", "onCaptureFailure: request ID = " + failedRequest.a, exception);
    x_2 callback = failedRequest.i;
    n0.c0_2 captureRequest = callback.a;
    s0.h_2.j();
    if (callback.g) {
      return;
    }
    s0.h_2.j();
    // Each retry uses up one count from captureRequest.a. At zero, the failure is posted to the
    // request's executor instead.
    boolean retry = captureRequest.a > 0;
    if (retry) {
      captureRequest.a--;
    }
    if (!retry) {
      s0.h_2.j();
      n0.c0_2 pendingRequest = callback.a;
      pendingRequest.a().execute(new m3.r2_2(6, pendingRequest, exception));
    }
    callback.a();
    callback.e.c(exception);
    if (retry) {
      a0_2 manager = callback.b;
      s0.h_2.j();
      k_2.j("TakePictureManagerImpl", "Add a new request for retrying.");
      // A retried request goes to the front of manager.x, so it runs before requests that were
      // already waiting.
      manager.x.addFirst(captureRequest);
      manager.b();
    }
  }

  /**
   * Returns false exactly when channel.h returns an m_2 marker.
   */
  public boolean trySend(b2_2 element) {
    Object result = ((g_2) sourceRectHint).h(element);
    m_2 failed = n_2.b;
    return !(result instanceof m_2);
  }

  /**
   * A null id is ignored. The given timeline is used when it contains the period uid; otherwise
   * the previously stored one is used; if neither exists the id is skipped.
   */
  public void addTimelineForMediaPeriodId(r0_2 builder, e0_2 periodId, f1_2 timeline) {
    if (periodId != null) {
      if (timeline.b(periodId.a) != -1) {
        builder.c(periodId, timeline);
        return;
      }
      f1_2 storedTimeline = (f1_2) ((wb.r1_2) seamlessResizeEnabled).get(periodId);
      if (storedTimeline != null) {
        builder.c(periodId, storedTimeline);
      }
    }
  }

  /**
   * With queued ids, each is added, plus requireAutoEnterInStartedState if it is not in the queue.
   * Otherwise three ids are added, skipping equal ones so no key is added twice. The result
   * replaces seamlessResizeEnabled.
   */
  public void updateMediaPeriodTimelines(f1_2 timeline) {
    r0_2 builder = new r0_2();
    if (!((n0_2) autoEnter).isEmpty()) {
      for (int i = 0; i < ((n0_2) autoEnter).size(); i++) {
        addTimelineForMediaPeriodId(builder, (e0_2) ((n0_2) autoEnter).get(i), timeline);
      }
      if (!((n0_2) autoEnter).contains((e0_2) requireAutoEnterInStartedState)) {
        addTimelineForMediaPeriodId(builder, (e0_2) requireAutoEnterInStartedState, timeline);
      }
    } else {
      addTimelineForMediaPeriodId(builder, (e0_2) sourceRectHint, timeline);
      if (!Objects.equals((e0_2) hideDelayMs, (e0_2) sourceRectHint)) {
        addTimelineForMediaPeriodId(builder, (e0_2) hideDelayMs, timeline);
      }
      if (!Objects.equals((e0_2) requireAutoEnterInStartedState, (e0_2) sourceRectHint)
        && !Objects.equals((e0_2) requireAutoEnterInStartedState, (e0_2) hideDelayMs)) {
        addTimelineForMediaPeriodId(builder, (e0_2) requireAutoEnterInStartedState, timeline);
      }
    }
    seamlessResizeEnabled = builder.a(true);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
