package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Camera-local motion-detection safeguards and the watermark drawing. */
final class CameryFix {
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("camery", Context.MODE_PRIVATE);
  }

  /** Adds the detection mode and motion cutoff to a status snapshot. */
  static void camera(Context context, JSONObject state) throws JSONException {
    SharedPreferences preferences = prefs(context);
    state.put("detection", preferences.getString("detectionMode", "off"))
        .put("motionCutoff", preferences.getLong("motionCutoff", 0));
  }

  /**
   * Only adds to the editor; committing it is left to the caller.
   */
  static void changed(SharedPreferences.Editor editor, String detectionMode) {
    // Motion events from before detection was turned off are later dropped.
    if ("off".equals(detectionMode)) editor.putLong("motionCutoff", System.currentTimeMillis());
  }

  /** Stores a camera's detection switch and cutoff under its id. */
  static void learn(Context context, JSONObject camera, JSONObject applied) {
    if (applied == null || !applied.has("detection")) return;
    String id = camera.optString("id");
    SharedPreferences.Editor preferences = prefs(context).edit()
        .putBoolean("motionOff." + id, "off".equals(applied.optString("detection")));
    if (applied.has("motionCutoff")) {
      // Without a cutoff in the update, any earlier stored cutoff is kept.
      preferences.putLong("motionCutoff." + id, applied.optLong("motionCutoff"));
    }
    preferences.apply();
  }

  static boolean allowed(Context context, MotionInbox.Job request) {
    SharedPreferences preferences = prefs(context);
    // An event passes only when detection is on, it happened strictly after the cutoff (0 by
    // default) and it is not "continuous".
    return !preferences.getBoolean("motionOff." + request.camera, false)
        && request.occurred > preferences.getLong("motionCutoff." + request.camera, 0)
        && !"continuous".equals(request.kind);
  }

  /** Tiles the watermark text diagonally across the viewport. */
  static void mark(Canvas output, RectF viewport, Paint foreground) {
    if (viewport.isEmpty()) return;
    // The text unit is 5.7% of the shorter side, at least 1px; on 1080x1920 it is about 61.6px.
    float unit = Math.max(1f, Math.min(viewport.width(), viewport.height()) * .057f);
    // The caller's paint is changed here and keeps this size, color and shadow afterwards.
    foreground.setTextSize(unit);
    foreground.setColor(0xaaffffff);
    foreground.setShadowLayer(unit * .08f, 1f, 1f, 0xdd000000);
    String language = Locale.getDefault().getLanguage();
    String action = "ca".equals(language) ? "Treu la marca amb Premium"
        : "es".equals(language) ? "Quitar con Premium" : "Remove with Premium";
    // Each step spans the text plus two units of spacing.
    String value = "Acme Studio - Camery · " + action;
    float horizontalStep = foreground.measureText(value) + unit * 2f;
    // Half the diagonal, so rotated rows still reach every corner; 1080x1920 gives about 1101px.
    float radius = (float) Math.hypot(viewport.width(), viewport.height()) * .5f;
    // Clip, translation and rotation are undone in finally, even if drawing throws.
    int saved = output.save();
    try {
      // A diagonal brand layer must never bleed over video outside its player.
      output.clipRect(viewport);
      output.translate(viewport.centerX(), viewport.centerY());
      output.rotate(-30f);
      // Rows sit three units apart from -radius down past +radius, with one extra row of margin.
      for (int row = 0; row * unit * 3f <= radius * 2f + unit * 3f; row++) {
        float y = -radius + row * unit * 3f;
        // Odd rows shift by half a step, giving a staggered layout.
        float offset = row % 2 * horizontalStep * .5f;
        // Starting one step left of -radius keeps the shifted rows covering the left edge.
        for (float x = -radius - horizontalStep + offset; x <= radius; x += horizontalStep) {
          output.drawText(value, x, y, foreground);
        }
      }
    } finally {
      output.restoreToCount(saved);
    }
  }
}
