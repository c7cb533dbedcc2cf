/*
 * Runs a foreground poller, on a device whose role is viewer with alerts turned on, that asks each
 * stored camera for its status. New motion events become inbox entries, and a battery that drops
 * low raises a notification. A worker thread wakes every 15 seconds, or sooner when
 * settingsChanged notifies it, and hands each camera to a four-thread query pool. The busy set
 * keeps at most one poll per binding in flight. Each finished poll calls schedule, which drains
 * queued motion work on a single analysis thread, and each camera's progress is kept in shared
 * preferences under keys built from its binding.
 */
package com.quadanex.camery;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground service that polls bound cameras for motion events and low-battery alerts. */
public class Alerts extends Service {
  /**
   * Bindings that have a poll queued or running. watch skips a camera whose key is already here,
   * and the task removes its key on every exit path so the camera is polled again in the next
   * round.
   */
  private final Set<String> busy = ConcurrentHashMap.newKeySet();
  private final ExecutorService queries = Executors.newFixedThreadPool(4);
  private final ExecutorService analysis = Executors.newSingleThreadExecutor();
  /**
   * True while a drain task is queued or running, so at most one drain is submitted to the
   * analysis thread at a time.
   */
  private final AtomicBoolean scheduled = new AtomicBoolean();
  /** Set by each schedule call, so a drain that is ending runs once more for a call it refused. */
  private final AtomicBoolean again = new AtomicBoolean();
  /**
   * Monitor the worker waits on between rounds; settingsChanged notifies it so the next round
   * starts at once.
   */
  private final Object wake = new Object();
  private Thread worker;
  private final MotionWork work = new MotionWork(this);
  /**
   * Starts true so the first drain calls consentChanged before it processes anything.
   */
  private final AtomicBoolean pendingSettings = new AtomicBoolean(true);
  volatile boolean run;

  private static volatile Alerts current;
  /**
   * Reaches the running instance, if there is one, through the static field. It flags the settings
   * change, wakes the worker for an immediate round and starts a drain that applies the change.
   */
  static void settingsChanged(Context c) {
    Alerts a = current;
    if (a != null && a.run) {
      a.pendingSettings.set(true);
      synchronized (a.wake) { a.wake.notifyAll(); }
      a.schedule();
    }
  }

  private boolean configured() {
    SharedPreferences p = Core.prefs(this);
    return p.getBoolean("alerts", false) && "viewer".equals(p.getString("role", ""));
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * A repeated start while already running only schedules a drain. The first start goes
   * foreground, publishes the instance and starts the single worker thread.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (!configured()) { stopSelf(startId); return START_NOT_STICKY; }
    if (run) { schedule(); return START_STICKY; }
    startForeground(12, Core.note(this, "Camery",
        Core.tr(this, "Avisos de cámaras activos", "Avisos de càmeres actius", "Camera alerts active"),
        true, new Intent(this, Main.class)));
    current = this;
    run = true;
    worker = new Thread(this::watch, "Camery camera alerts");
    worker.start();
    return START_STICKY;
  }

  /**
   * Loops until the service is stopped or unconfigured. If the loop ends because configuration was
   * turned off while run is still true, the service stops itself.
   */
  private void watch() {
    long nextPrune = 0;
    while (run && configured()) {
      long now = System.currentTimeMillis();
      // Inbox pruning runs at most once an hour; nextPrune advances even after a failure, so a
      // failed prune is retried an hour later.
      if (now >= nextPrune) {
        try { MotionInbox.get(this).prune(now); } catch (RuntimeException ignored) { }
        nextPrune = now + 3_600_000;
      }
      schedule();
      JSONArray all = Core.cams(this);
      for (int i = 0; i < all.length() && run; i++) {
        JSONObject camera = all.optJSONObject(i);
        if (camera == null) continue;
        String key = MotionInbox.binding(camera);
        // add returns false when the binding is already busy, so a slow camera never has two polls
        // at once.
        if (!busy.add(key)) continue;
        queries.execute(() -> {
          // Whatever the outcome, the key is freed and a drain is scheduled. Ordinary exceptions
          // are dropped so the camera is retried next round, while errors are rethrown after this
          // cleanup.
          try { if (run) poll(camera); }
          catch (Exception e) { busy.remove(key); if (run) schedule(); return; }
          catch (Throwable t) { busy.remove(key); if (run) schedule(); throw t; }
          busy.remove(key);
          if (run) schedule();
        });
      }
      synchronized (wake) {
        // Waits at most 15 s; an interrupt, which onDestroy sends, ends the thread.
        try { if (run) wake.wait(15_000); }
        catch (InterruptedException e) { return; }
      }
    }
    if (run) stopSelf();
  }

  /**
   * again is set before the compare-and-set, so a call refused because a drain is already running
   * is not lost: the drain's finally block sees the flag and schedules once more. Each pass clears
   * again at its top, and the loop ends when processNext returns false; an exception ends the
   * drain quietly.
   */
  private void schedule() {
    again.set(true);
    if (!run || analysis.isShutdown() || !scheduled.compareAndSet(false, true)) return;
    try { analysis.execute(() -> {
      try {
        while (true) {
          again.set(false);
          if (pendingSettings.getAndSet(false)) MotionInbox.get(this).consentChanged();
          if (!run || !processNext()) break;
        }
      } catch (Exception ignored) { } finally {
      // The flag is cleared before again is checked, so the rescheduling call can win the
      // compare-and-set. A rejected execute also clears it, so later calls are not blocked.
      scheduled.set(false);
      if (again.get()) schedule();
    } }); }
    catch (RejectedExecutionException ignored) { scheduled.set(false); }
  }

  /**
   * run is cleared first so every loop stops, then the waiting worker is interrupted and both
   * pools are shut down so queued polls and drains never start.
   */
  @Override public void onDestroy() {
    run = false;
    if (current == this) current = null;
    work.close();
    if (worker != null) worker.interrupt();
    queries.shutdownNow();
    analysis.shutdownNow();
    super.onDestroy();
  }

  /**
   * True only when one more item of motion work was handled; a drain stops at the first false.
   */
  boolean processNext() throws Exception {
    return run && configured() && MotionNotice.allowed(this) && work.next();
  }

  /**
   * Moves the old per-id cursor, newest-file and low-battery keys to binding-based keys, once per
   * old id, with the owner key marking the move as done. The commit is synchronous and a failure
   * throws, which aborts the poll.
   */
  private static void migrate(SharedPreferences p, String old, String binding) throws IOException {
    if (p.contains("motion.owner." + old)) return;
    SharedPreferences.Editor e = p.edit().putString("motion.owner." + old, binding);
    if (p.contains("cursor." + old)) e.putLong("motion.cursor." + binding, p.getLong("cursor." + old, 0));
    if (p.contains("last." + old)) e.putString("motion.last." + binding, p.getString("last." + old, ""));
    if (p.contains("low." + old)) e.putBoolean("motion.low." + binding, p.getBoolean("low." + old, false));
    if (!e.remove("cursor." + old).remove("last." + old).remove("low." + old).commit())
      throw new IOException("Event migration");
  }

  void poll(JSONObject camera) throws Exception {
    if (!MotionNotice.allowed(this)) return;
    String id = camera.getString("id");
    String binding = MotionInbox.binding(camera);
    JSONObject status;
    try (Core.Link link = new Core.Link(camera, false)) {
      link.out.writeUTF("status");
      status = new JSONObject(link.in.readUTF());
    } catch (IOException e) {
      // An IOException whose message is Access drops the recordings right and the inbox entries
      // for this camera before the error is rethrown.
      if ("Access".equals(e.getMessage())) invalidate(camera);
      throw e;
    }
    // The camera may have been removed or rebound while the link was open; in that case nothing
    // from this status is stored.
    if (!run || !configured() || !isBound(camera)) return;
    CameryFix.learn(this, camera, status);
    Remote.learn(this, camera, status);
    boolean canOpen = Access.allowViewer(this, camera, "events");
    if (!canOpen && MotionInbox.get(this).contains(binding)) MotionInbox.forget(this, camera);
    SharedPreferences p = Core.prefs(this);
    migrate(p, id, binding);
    String newest = status.optString("last");
    String oldNewest = p.getString("motion.last." + binding, null);
    if (canOpen && status.has("events")) {
      // cursor is the last sequence handled, or -1 when none is stored.
      long total = status.getLong("events"), cursor = p.getLong("motion.cursor." + binding, -1);
      // With no cursor but a remembered newest file, the camera is asked for that file's index, so
      // polling resumes after it instead of replaying every event.
      if (cursor < 0 && oldNewest != null && !oldNewest.isEmpty()) {
        try (Core.Link link = new Core.Link(camera, false)) {
          link.out.writeUTF("eventIndex");
          link.out.writeUTF(oldNewest);
          cursor = link.in.readLong();
        }
      }
      // The clamp makes a missing cursor, or a negative index from the camera, start at 0.
      cursor = Math.max(0, cursor);
      // Pages are fetched from the cursor until the cursor reaches total, a page comes back empty,
      // or the camera's link is gone.
      while (run && cursor < total && MotionInbox.linked(this, id, binding) != null) {
        JSONArray events;
        try (Core.Link link = new Core.Link(camera, false)) {
          link.out.writeUTF("events");
          link.out.writeLong(cursor);
          events = new JSONArray(link.in.readUTF());
        }
        if (events.length() == 0) break;
        for (int i = 0; i < events.length() && run; i++) {
          JSONObject event = events.getJSONObject(i);
          long sequence = event.getLong("seq");
          // Each sequence must rise past the cursor, otherwise the page is rejected as an error;
          // this also stops a loop that would never advance.
          if (sequence <= cursor) throw new IOException("Event sequence");
          // Returning here skips the newest-file and battery updates below.
          if (!configured() || MotionInbox.linked(this, id, binding) == null) return;
          String name = event.getString("file");
          // Events whose file name carries no time are skipped but still advance the cursor. The
          // photo flag counts only when the camera reports photo version 1 or later.
          if (ClipPage.timeOf(name) > 0)
            receive(camera, sequence, name, event.optString("kind", "motion"),
                event.optBoolean("available"),
                status.optInt("eventPhotoVersion") >= 1 && event.optBoolean("photo"),
                event.optLong("photoAt"));
          // The cursor is committed after each event, so an interrupted poll resumes after the
          // last handled event.
          if (!p.edit().putLong("motion.cursor." + binding, sequence).commit()) throw new IOException("Event cursor");
          cursor = sequence;
        }
      }
    } else if (canOpen && oldNewest != null && !newest.equals(oldNewest) && ClipPage.timeOf(newest) > 0) {
      // For a camera without an event count, a changed newest file raises one alert whose sequence
      // is the file's negated time. When no previous file is stored, this poll only records a
      // baseline.
      receive(camera, -ClipPage.timeOf(newest), newest, "motion", true, false, 0);
    }
    p.edit().putString("motion.last." + binding, newest).apply();
    int battery = status.optInt("battery", -1);
    // Low means a known level at or below the threshold (20 by default) while not charging. For
    // example, a level of 18 notifies once; 17 on the next poll finds the flag already set and
    // stays silent; charging clears the flag, so a later drop alerts again.
    boolean low = battery >= 0 && battery <= p.getInt("threshold", 20) && !status.optBoolean("charge");
    String lowKey = "motion.low." + binding;
    if (low && !p.getBoolean(lowKey, false)) {
      String title = Core.tr(this, "Batería baja", "Bateria baixa", "Low battery");
      Intent intent = new Intent(this, Main.class).putExtra("id", id).putExtra("file", "");
      // The notification id comes from the camera id and the title, so each camera's battery
      // notice replaces its previous one.
      getSystemService(NotificationManager.class).notify(
          (id + title).hashCode(),
          Core.note(this, "Events", camera.optString("name") + " · " + title, false, intent));
    }
    p.edit().putBoolean(lowKey, low).apply();
  }

  /**
   * Captures the consent generation and, only if rules are enabled for this camera, a snapshot of
   * its policy at receipt time, then hands the event to the inbox; otherwise the policy is null.
   */
  private void receive(JSONObject camera, long sequence, String file, String kind, boolean selectable,
      boolean photo, long photoGeneration) {
    String id = camera.optString("id");
    long consentGeneration = MotionRules.consentGeneration(this);
    MotionRules.Policy policy = MotionRules.enabled(this, id) ? MotionRules.snapshot(this, id) : null;
    MotionInbox.get(this).receive(camera, sequence, file, kind, selectable, photoGeneration, photo,
        policy, consentGeneration, System.currentTimeMillis());
  }

  /**
   * Compares bindings against the current camera list, so a camera that was removed or rebound no
   * longer counts.
   */
  private boolean isBound(JSONObject camera) {
    String binding = MotionInbox.binding(camera);
    JSONArray all = Core.cams(this);
    for (int i = 0; i < all.length(); i++) {
      JSONObject current = all.optJSONObject(i);
      if (current != null && binding.equals(MotionInbox.binding(current))) return true;
    }
    return false;
  }

  /**
   * While the camera is still bound, this clears only the RECORDINGS bit of the stored rights,
   * starting from the camera's own rights or LEGACY_FULL when none are stored. Inbox entries are
   * forgotten in either case.
   */
  void invalidate(JSONObject camera) {
    if (isBound(camera)) {
      String key = "myRights." + camera.optString("id");
      SharedPreferences p = Core.prefs(this);
      int rights = p.getInt(key, camera.optInt("rights", Access.LEGACY_FULL));
      p.edit().putInt(key, rights & ~Access.RECORDINGS).apply();
    }
    MotionInbox.forget(this, camera);
  }
}
