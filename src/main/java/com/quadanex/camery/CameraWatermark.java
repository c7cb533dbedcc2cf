/*
 * Decides whether a camera's stream is marked and draws that mark. A camera is marked when it lies
 * past the first two distinct valid ids in the stored camera list and premium is not active.
 * Binding keeps one view's cached decision current. It listens to the camera and premium
 * preferences while attached and schedules a re-check for when a remaining premium period ends.
 * overlay is a transparent view that draws only while its binding reports marked. Drawing goes
 * through a per-thread Brush that delegates the tiling to CameryFix.mark.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Marks the streams of cameras beyond the free ones until Premium is active. */
final class CameraWatermark {
  private static final String BRAND = "Acme Studio";

  /** Number of cameras whose streams stay unmarked without Premium. */
  private static final int CLEAN_CAMERAS = 2;
  /**
   * mark rewrites text size, color and shadow on the paint for every call, so each thread gets its
   * own lazily created Brush rather than sharing one.
   */
  private static final ThreadLocal<Brush> BRUSH = new ThreadLocal<Brush>() {
    @Override protected Brush initialValue() { return new Brush(); }
  };

  private CameraWatermark() {}

  /** True when the camera is beyond the free ones and Premium is inactive. */
  static boolean required(Context context, String cameraId) {
    return beyondFreeCameras(context, cameraId)
        && !CameryPremium.active(context);
  }

  private static boolean beyondFreeCameras(Context context, String cameraId) {
    // A null or empty id is never marked.
    if (cameraId == null || cameraId.isEmpty()) return false;

    JSONArray cameras = Core.cams(context);
    HashSet<String> included = new HashSet<>(CLEAN_CAMERAS);
    for (int index = 0; index < cameras.length(); index++) {
      // Skip malformed stored rows.
      JSONObject camera = cameras.optJSONObject(index);
      Object rawId = camera == null ? null : camera.opt("id");
      // Rows without a non-blank string id take no free slot.
      if (!(rawId instanceof String) || ((String) rawId).trim().isEmpty()) continue;

      String id = (String) rawId;
      // Duplicate ids fill one slot: for [a, a, b, c], a and b fill both slots, so c is marked and
      // a and b are not.
      if (included.size() < CLEAN_CAMERAS) included.add(id);
      // The first row with the id decides, so a later duplicate of a free camera is not marked.
      if (cameraId.equals(id)) return !included.contains(id);
    }

    // A camera missing from the list is not marked.
    return false;
  }

  /** Keeps a view's mark in step with preference changes and a trial's expiry. */
  static Binding bind(View view, String cameraId) {
    return new Binding(view, cameraId);
  }

  /** A transparent view that draws the mark over a stream. */
  static View overlay(Context context, String cameraId) {
    View view = new View(context) {
      // The binding is created during construction, before attachment, so its first refresh sets
      // the initial state; attaching then registers the listeners.
      private final Binding binding = bind(this, cameraId);
      private final RectF area = new RectF();
      // Ten density-independent pixels in screen pixels, for example 30 px at density 3.
      private final float minimumText =
          context.getResources().getDisplayMetrics().density * 10f;

      @Override protected void onDraw(Canvas canvas) {
        // marked() may re-run refresh right here when a countdown has elapsed.
        if (!binding.marked()) return;
        area.set(0f, 0f, getWidth(), getHeight());
        CameraWatermark.draw(canvas, area, minimumText, null);
      }
    };
    // The mark is hidden from accessibility services.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /** Draws the mark over a stream area. */
  static void draw(Canvas canvas, RectF drawn) {
    draw(canvas, drawn, 0f, null);
  }

  static void draw(Canvas canvas, RectF drawn, float minimumTextSize, RectF obstruction) {
    // Areas narrower or shorter than 4 px are left unmarked.
    if (drawn.width() < 4f || drawn.height() < 4f) return;
    BRUSH.get().draw(canvas, drawn, minimumTextSize, obstruction);
  }

  /** Owns one stream-view registration and its remaining countdown, if active. */
  static final class Binding
      implements View.OnAttachStateChangeListener,
      SharedPreferences.OnSharedPreferenceChangeListener,
      Runnable {
    private final View view;
    private final String cameraId;
    private final SharedPreferences cameras;
    private final SharedPreferences premium;
    private boolean marked;
    /**
     * Both expiry fields are 0 when no countdown runs; otherwise they hold the end time on each
     * clock.
     */
    private long expiresElapsed;
    private long expiresWall;

    private Binding(View stream, String id) {
      view = stream;
      cameraId = id;
      cameras = Core.prefs(stream.getContext());
      premium = CameryPremium.prefs(stream.getContext());
      stream.addOnAttachStateChangeListener(this);
      if (stream.isAttachedToWindow()) {
        onViewAttachedToWindow(stream);
      } else {
        refresh();
      }
    }

    boolean marked() {
      // Example: with 10 minutes left, moving the wall clock ahead 5 minutes leaves the two
      // remainders 300000 ms apart, more than 60000, so the state is recomputed.
      if (expiresElapsed > 0) {
        long remainingElapsed = expiresElapsed - SystemClock.elapsedRealtime();
        long remainingWall = expiresWall - System.currentTimeMillis();
        // Re-check once the trial has run out or either clock has jumped.
        if (remainingElapsed <= 0 || remainingWall <= 0
            || Math.abs(remainingWall - remainingElapsed) > 60_000) {
          refresh();
        }
      }
      return marked;
    }

    private void refresh() {
      Context context = view.getContext();
      boolean beyond = beyondFreeCameras(context, cameraId);
      // The premium countdown is only consulted for cameras past the free ones.
      long remaining = beyond
          ? CameryPremium.remainingMillis(context) : 0;
      // Marked only with no time remaining; a positive remainder leaves the stream unmarked and
      // starts a countdown.
      boolean next = beyond && remaining == 0;
      expiresElapsed = remaining == 0 ? 0
          : SystemClock.elapsedRealtime() + remaining;
      expiresWall = remaining == 0 ? 0
          : System.currentTimeMillis() + remaining;
      // Any earlier scheduled re-check is dropped, so at most one is pending.
      view.removeCallbacks(this);
      if (marked != next) {
        marked = next;
        view.invalidate();
      }
      // Only attached views schedule a re-check; reattaching calls refresh, which schedules it
      // again.
      if (remaining > 0 && view.isAttachedToWindow()) {
        view.postDelayed(this, remaining);
      }
    }

    @Override public void run() {
      refresh();
    }

    @Override public void onViewAttachedToWindow(View changed) {
      cameras.registerOnSharedPreferenceChangeListener(this);
      // Skipping the second call when both references are the same object avoids registering one
      // store twice.
      if (premium != cameras) premium.registerOnSharedPreferenceChangeListener(this);
      refresh();
    }

    @Override public void onViewDetachedFromWindow(View changed) {
      cameras.unregisterOnSharedPreferenceChangeListener(this);
      if (premium != cameras) premium.unregisterOnSharedPreferenceChangeListener(this);
      view.removeCallbacks(this);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
      // A null key is delivered when a preferences file is cleared, so it is treated as a change
      // to anything.
      if (key == null
          || (changed == cameras && "cams".equals(key))
          || (changed == premium && "licenseRevision".equals(key))) {
        refresh();
      }
    }
  }

  /** One brush per thread so concurrent streams never share paint state. */
  private static final class Brush {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint backing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plate = new RectF();

    Brush() {
      ink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      ink.setColor(0xf5ffffff);
      backing.setColor(0xac101321);
    }

    void draw(Canvas canvas, RectF drawn, float minimumTextSize, RectF obstruction) {
      // The backing paint, plate rectangle, minimum size and obstruction are not passed on; only
      // ink reaches the tiling code.
      CameryFix.mark(canvas, drawn, ink);
    }
  }
}
