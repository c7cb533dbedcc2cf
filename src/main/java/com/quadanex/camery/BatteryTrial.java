/*
 * Runs a standby test as a small state machine kept in shared preferences. start arms it; sample
 * moves it to running once the screen is off and the charger is unplugged, then to done after
 * eight hours. stop, or any broken condition, marks the test interrupted. observed bumps a counter
 * only while the test is running, and report formats the result.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;

/** Measures one eight-hour standby trial using monotonic elapsed time and local counters only. */
final class BatteryTrial {
  /**
   * 8 × 3,600,000 ms = 28,800,000 ms, which is 480 minutes.
   */
  static final long HOURS8 = 8L * 3600_000;

  static void start(Context c) {
    Core.prefs(c).edit().putString("trial", "armed").remove("trialMinutes").apply();
  }

  static void stop(Context c) {
    SharedPreferences p = Core.prefs(c);
    String state = p.getString("trial", "");
    if (state.equals("running") || state.equals("armed"))
      p.edit().putString("trial", "interrupted").apply();
  }

  static void sample(Context c) {
    SharedPreferences p = Core.prefs(c);
    String s = p.getString("trial", "");
    boolean offPlug = !c.getSystemService(PowerManager.class).isInteractive()
        && !c.getSystemService(BatteryManager.class).isCharging();
    int level = Core.battery(c);
    long now = SystemClock.elapsedRealtime();
    // s was read before this write, so the arming sample returns below and measurement starts with
    // the next sample.
    if ("armed".equals(s) && offPlug && level >= 0)
      p.edit().putString("trial", "running").putLong("trialStart", now).putLong("trialTick", now)
          .putInt("trialClips", 0).putInt("trialViews", 0).putInt("trialLevel", level).putInt("trialEnd", level)
          .putLong("trialMinutes", 0).apply();
    if (!"running".equals(s)) return;
    long start = p.getLong("trialStart", now), elapsed = now - start;
    // Long gaps between samples or a reboot break the monotonic continuity; no extrapolation.
    if (!offPlug || level < 0 || now - p.getLong("trialTick", now) > 150_000
        || elapsed < 0) { stop(c); return; }
    // Minutes are truncated, so 479.9 elapsed minutes store 479. done is set once elapsed reaches
    // 28,800,000 ms, and later samples leave it untouched.
    p.edit().putLong("trialTick", now).putInt("trialEnd", level).putLong("trialMinutes", elapsed / 60_000)
        .putString("trial", elapsed >= HOURS8 ? "done" : "running").apply();
  }

  /**
   * Synchronized so that two increments within this process cannot read the same old value.
   */
  static synchronized void observed(Context c, String key) {
    SharedPreferences p = Core.prefs(c);
    if ("running".equals(p.getString("trial", "")))
      p.edit().putInt(key, p.getInt(key, 0) + 1).apply();
  }

  static String report(Context c) {
    SharedPreferences p = Core.prefs(c);
    String s = p.getString("trial", "");
    if (s.equals("armed"))
      return Core.tr(c, "Esperando pantalla apagada y cargador desconectado",
          "Esperant pantalla apagada i carregador desconnectat",
          "Waiting for screen off and charger disconnected");
    if (s.equals("interrupted"))
      return Core.tr(c, "Prueba interrumpida", "Prova interrompuda", "Test interrupted");
    if (s.isEmpty()) return "";
    long minutes = p.getLong("trialMinutes", 0);
    // Percentage points used between the first running sample and the latest one. For example, 4
    // points over 480 minutes gives 4 × 60 / 480 = 0.5 %/h; a run of zero minutes omits the rate,
    // which avoids dividing by zero.
    int used = p.getInt("trialLevel", 0) - p.getInt("trialEnd", 0);
    return (s.equals("done") ? Core.tr(c, "Completada", "Completada", "Complete")
        : Core.tr(c, "En curso", "En curs", "Running")) + " · " + minutes + " min · "
        + used + " % · " + p.getInt("trialClips", 0) + " clips · "
        + p.getInt("trialViews", 0) + " " + Core.tr(c, "directos", "directes", "live views")
        + (minutes == 0 ? "" : " · " + String.format(Locale.getDefault(), "%.1f %%/h", used * 60.0 / minutes));
  }
}
