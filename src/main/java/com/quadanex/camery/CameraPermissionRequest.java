/*
 * Tracks and prompts a review of this phone's camera, microphone and notification permissions on
 * behalf of a viewer. A pending flag in preferences is set by request and cleared by cancel, which
 * also removes the notification. refresh and request clear it as soon as all three permissions are
 * held. While the flag is set, row adds a settings entry, and the notification reopens Main with
 * ACTION so fromIntent can show the explanation dialog. That dialog can dismiss the request or
 * open Android's app settings.
 */
package com.quadanex.camery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the owner of this camera phone to review its Android permissions. */
final class CameraPermissionRequest {
  /**
   * Intent action that ties the notification to fromIntent; both sides must use this same
   * constant.
   */
  private static final String ACTION = "com.quadanex.camery.REVIEW_CAMERA_PERMISSIONS";
  /**
   * Preference key for the pending flag; it is removed rather than set to false, and a missing key
   * reads as false everywhere.
   */
  private static final String PENDING = "cameraPermissionReview";
  /**
   * Notification tag used with id 51 in both notify and cancel; changing either on one side only
   * would leave the notice uncancellable.
   */
  private static final String NOTICE = "camera-permission-review";

  private CameraPermissionRequest() {}

  static JSONObject state(Context context) throws JSONException {
    return new JSONObject()
        .put("camera", granted(context, android.Manifest.permission.CAMERA))
        .put("microphone", granted(context, android.Manifest.permission.RECORD_AUDIO))
        .put("notifications", notifications(context))
        .put("pending", Core.prefs(context).getBoolean(PENDING, false));
  }

  private static boolean granted(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private static boolean notifications(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // A missing NotificationManager counts as disabled; from API 33 the POST_NOTIFICATIONS runtime
    // permission must also be granted.
    return manager != null && manager.areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < 33
        || granted(context, android.Manifest.permission.POST_NOTIFICATIONS));
  }

  static void request(Context context) {
    // With nothing left to review, a new request clears any earlier one instead of setting the
    // flag.
    if (granted(context, android.Manifest.permission.CAMERA)
        && granted(context, android.Manifest.permission.RECORD_AUDIO)
        && notifications(context)) { cancel(context); return; }
    // The flag is stored before the notification check, so the settings row still appears when no
    // notice can be posted.
    Core.prefs(context).edit().putBoolean(PENDING, true).apply();
    if (!notifications(context)) return;
    // CLEAR_TOP with SINGLE_TOP reuses an existing Main instead of stacking a new one.
    Intent open = new Intent(context, Main.class).setAction(ACTION)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String body = Core.tr(context,
        "Tu visor solicita revisar los permisos de esta cámara.",
        "El teu visor demana revisar els permisos d’aquesta càmera.",
        "Your viewer asks you to review this camera’s permissions.");
    // A failure to post is ignored; the flag stays set and the settings row remains the way in.
    try {
      context.getSystemService(NotificationManager.class).notify(
          NOTICE, 51, Core.note(context, "Events", body, false, open));
    } catch (RuntimeException ignored) {}
  }

  static void cancel(Context context) {
    Core.prefs(context).edit().remove(PENDING).apply();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(NOTICE, 51);
  }

  /** Clears a pending request once every permission has been granted. */
  static void refresh(Context context) {
    // Only a pending request is cleared, so calls with nothing pending write no preferences.
    if (Core.prefs(context).getBoolean(PENDING, false)
        && granted(context, android.Manifest.permission.CAMERA)
        && granted(context, android.Manifest.permission.RECORD_AUDIO)
        && notifications(context)) cancel(context);
  }

  static void row(Main activity) {
    if (!activity.p().getBoolean(PENDING, false)) return;
    activity.setting(activity.t("Revisar permisos de Android",
        "Revisa els permisos d’Android", "Review Android permissions"),
        activity.t("Solicitud del visor", "Petició del visor", "Requested by your viewer"),
        () -> explain(activity));
  }

  static boolean fromIntent(Main activity, Intent intent) {
    if (intent == null || !ACTION.equals(intent.getAction())) return false;
    // The action is cleared before any check, so a tap that is not acted on is still consumed and
    // the same Intent is not handled twice.
    intent.setAction(null);
    if (!activity.p().getBoolean(PENDING, false)
        || !"camera".equals(activity.p().getString("role", ""))) return false;
    // With no page shown yet, the camera page is built first so the dialog has a screen behind it.
    if (activity.page.isEmpty()) activity.cameraPage();
    explain(activity);
    return true;
  }

  private static void explain(Main activity) {
    activity.dialog().setTitle(activity.t("Permisos de esta cámara",
            "Permisos d’aquesta càmera", "Permissions on this camera"))
        .setMessage(activity.t(
            "Un visor administrador solicita revisar los permisos de Camery en este móvil. Puedes elegirlos en los ajustes de Android.",
            "Un visor administrador demana revisar els permisos de Camery en aquest mòbil. Pots triar-los als ajustos d’Android.",
            "An administrator viewer asks you to review Camery’s permissions on this phone. You can choose them in Android settings."))
        .setNegativeButton(activity.t("Descartar", "Descarta", "Dismiss"), (dialog, choice) -> {
          cancel(activity);
          // The camera page is rebuilt only when it is the one shown, so it can reflect the
          // cleared flag.
          if (activity.page.equals("camera")) activity.cameraPage();
        })
        .setPositiveButton(activity.t("Abrir ajustes de Android",
                "Obre els ajustos d’Android", "Open Android settings"), (dialog, choice) -> {
          try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
            // The request is cleared only after the settings screen started; if startActivity
            // throws, it stays pending and the error is reported.
            cancel(activity);
          } catch (RuntimeException failure) { activity.error(failure); }
        }).show();
  }
}
