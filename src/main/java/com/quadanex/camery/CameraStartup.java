package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/** Keeps a fatal camera startup failure visible. */
final class CameraStartup {
  private static final String ISSUE = "failure";
  private static final long WINDOW = 60_000;
  private static WeakReference<Main> screen = new WeakReference<>(null);
  private static AlertDialog dialog;
  private static boolean monitoring;
  private static volatile long startedAt;

  private static SharedPreferences reports(Context context) {
    return context.getSharedPreferences("camera_startup", Context.MODE_PRIVATE);
  }

  static void start(Main activity) {
    // A start while not visible is deferred until resumed() runs it.
    if (!activity.visible) { activity.pendingCameraStart = true; return; }
    activity.pendingCameraStart = false;
    screen = new WeakReference<>(activity);
    // The application context outlives the activity that requested the start.
    Context owner = activity.getApplicationContext();
    // Read by the crash handler on whatever thread crashes, hence volatile.
    startedAt = SystemClock.elapsedRealtime();
    // The handler is installed once per process; later starts only move startedAt.
    if (!monitoring) {
      monitoring = true;
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        try {
          // Only crashes shortly after a camera start are recorded.
          if (SystemClock.elapsedRealtime() - startedAt < WINDOW) remember(owner, error);
        } finally {
          // The previous handler always runs afterwards, even if recording throws, so normal crash
          // handling is kept.
          if (previous != null) previous.uncaughtException(thread, error);
        }
      });
    }
    try { activity.startForegroundService(new Intent(activity, Watch.class)); }
    catch (RuntimeException failure) { failed(activity, failure); }
  }

  static void resumed(Main activity) {
    screen = new WeakReference<>(activity);
    if (activity.pendingCameraStart) start(activity);
    show(activity);
  }

  /** The dialog goes with its activity; the next resumed one shows it again until OK. */
  static void destroyed(Main activity) {
    if (dialog != null && dialog.getOwnerActivity() == activity) dialog.dismiss();
  }

  /** Safe to call from any thread. */
  static void failed(Context context, Throwable failure) {
    remember(context, failure);
    Main activity = screen.get();
    // The dialog must be built on the UI thread, whichever thread reported the failure.
    if (activity != null) activity.runOnUiThread(() -> show(activity));
  }

  private static void remember(Context context, Throwable failure) {
    StringBuilder safe = new StringBuilder();
    // At most four throwables of the cause chain are walked; a wrapper with three nested causes
    // gives four class names.
    for (int i = 0; failure != null && i < 4; i++, failure = failure.getCause()) {
      if (i > 0) safe.append("\n");
      safe.append(failure.getClass().getSimpleName());
      // Only exception class names and up to two frames from this app are kept;
      // exception messages are omitted.
      int shown = 0;
      for (StackTraceElement frame : failure.getStackTrace()) {
        if (!frame.getClassName().startsWith("com.quadanex.camery.")) continue;
        // The package prefix is dropped, so a frame in com.quadanex.camery.Watch prints as
        // "Watch.method (line)".
        String owner = frame.getClassName().substring("com.quadanex.camery.".length());
        safe.append("\n").append(owner).append('.').append(frame.getMethodName())
            .append(" (").append(frame.getLineNumber()).append(')');
        if (++shown == 2) break;
      }
    }
    // Written synchronously so the record survives a dying process.
    reports(context).edit().putString(ISSUE, safe.toString()).commit();
  }

  private static void show(Main activity) {
    String issue = reports(activity).getString(ISSUE, "");
    if (issue.isEmpty() || !activity.visible || activity.isFinishing() || activity.isDestroyed())
      return;
    // Avoids stacking a second dialog over the same activity.
    if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) return;
    AlertDialog next = new AlertDialog.Builder(activity)
        .setTitle(activity.t("No se pudo iniciar la cámara",
            "No s’ha pogut iniciar la càmera", "Camera could not start"))
        .setMessage(issue)
        .setPositiveButton(android.R.string.ok, (ignored, choice) ->
            reports(activity).edit().remove(ISSUE).apply())
        .create();
    next.setOwnerActivity(activity);
    // Only clears the field if no newer dialog has replaced this one.
    next.setOnDismissListener(ignored -> { if (dialog == next) dialog = null; });
    dialog = next;
    next.show();
  }
}
