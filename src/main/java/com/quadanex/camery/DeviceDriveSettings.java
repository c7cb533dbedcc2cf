/*
 * Keeps the device's cloud-drive account state in shared preferences: granted Google accounts
 * keyed by id, the selected account, pause and error flags, a pending connect request and a local
 * sign-in flow. Snapshots read that state, prune grants against the accounts the platform now
 * shows, and fold it into one status string with masked labels. Changes arrive as named fields
 * through change, which edits preferences under the class lock and afterwards cancels outdated
 * work, restores the notice and may start a sync. Selecting, pausing, retrying, disconnecting,
 * revoking and approving bump an epoch counter, so callers holding an older epoch fail current.
 */
package com.quadanex.camery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceDriveSettings {
    static final String PENDING = "drive.pendingRequest";
    static final String PAUSED = "drive.paused";
    private static final String DECISION = "drive.requestOutcome";
    private static final String FLOW = "drive.localFlow";
    private static final String FLOW_REQUEST = "drive.localRequest";
    private static final String FLOW_CODE = "drive.localCode";
    private static final String GRANTS = "drive.localGrants.1";
    private static final String REV = "drive.epoch";

    private DeviceDriveSettings() {}

    /**
     * Publishes the masked snapshot, with pending clips counted, under the key drive of the target
     * object.
     */
    static synchronized void describe(Watch watch, JSONObject target)
        throws JSONException {
      target.put("drive", snapshot(watch, true));
    }

    /**
     * Any failure comes out of change; on success the reply carries no fields.
     */
    static JSONObject apply(Watch watch, String field, Object value)
        throws CameraControl.Problem {
      change(watch, field, value);
      return new JSONObject();
    }

    /**
     * Returns null, not an empty set, when the account service throws, so callers can tell whether
     * the account list is unknown or empty.
     */
    private static Set<String> visibleGoogle(Context context) {
      try {
        Set<String> result = new HashSet<>();
        for (Account account :
            AccountManager.get(context).getAccountsByType("com.google")) {
          result.add(account.name);
        }
        return result;
      } catch (RuntimeException unavailable) {
        return null;
      }
    }

    /**
     * Loads the grant map of id to account name, dropping entries that no longer hold and writing
     * the result back when anything was dropped or when it is built for the first time. A null
     * visible set means the account list is unknown, so stored grants are then kept as they are.
     */
    private static Map<String, String> registry(
        Context context, Set<String> visible) {
      SharedPreferences prefs = Core.prefs(context);
      Map<String, String> result = new LinkedHashMap<>();
      // A missing grants key means the registry has never been stored, so the older single account
      // key is converted into one grant.
      boolean migrating = !prefs.contains(GRANTS);
      boolean changed = migrating;
      if (migrating) {
        String legacy = prefs.getString("account", "");
        // While accounts are unknown nothing is migrated or written, so conversion is tried again
        // on the next call.
        if (visible == null) return result;
        if (!legacy.isEmpty() && visible.contains(legacy)) {
          result.put(Core.random(16), legacy);
        }
      } else {
        try {
          JSONObject old = new JSONObject(prefs.getString(GRANTS, "{}"));
          Iterator<String> ids = old.keys();
          while (ids.hasNext()) {
            String id = ids.next();
            String account = old.optString(id);
            // An entry survives only with a 32-character lowercase hex id, a non-empty account
            // and, when the list is known, an account the platform still shows.
            if (id.matches("[0-9a-f]{32}") && !account.isEmpty()
                && (visible == null || visible.contains(account))) {
              result.put(id, account);
            } else {
              changed = true;
            }
          }
        } catch (JSONException corrupt) {
          changed = true;
        }
      }
      if (changed) {
        SharedPreferences.Editor edit = prefs.edit().putString(
            GRANTS, new JSONObject(result).toString());
        String current = prefs.getString("account", "");
        // Losing the grant of the account in use bumps the epoch and marks an authorization error,
        // which turns the status into authorization.
        if (!current.isEmpty() && !result.containsValue(current)) {
          edit.putLong(REV, prefs.getLong(REV, 0) + 1)
              .putString("driveError", "authorization");
        }
        edit.commit();
        Drive.cancelOutdated(context);
      }
      return result;
    }

    static synchronized JSONObject snapshot(Context context, boolean masked)
        throws JSONException {
      return snapshot(context, masked, true);
    }

    /**
     * Builds the status object before CloudDrive.state adds to it; with countPending false the
     * pending count is reported as -1 and no clip files are read.
     */
    private static synchronized JSONObject baseSnapshot(
        Context context, boolean masked, boolean countPending) throws JSONException {
      SharedPreferences prefs = Core.prefs(context);
      Set<String> visible = visibleGoogle(context);
      Map<String, String> grants = registry(context, visible);
      String saved = prefs.getString("account", "");
      String selected = "";
      JSONArray labels = new JSONArray();
      Map<String, Integer> duplicates = new LinkedHashMap<>();
      // Labels are built only when accounts are known; otherwise the list stays empty and selected
      // stays blank, which makes ready false.
      if (visible != null) {
        for (String account : grants.values()) {
          String shown = masked ? masked(account) : account;
          // Counts how often each displayed label occurs, because masking can make two different
          // accounts look alike.
          duplicates.put(
              shown, duplicates.containsKey(shown) ? duplicates.get(shown) + 1 : 1);
        }
        for (Map.Entry<String, String> grant : grants.entrySet()) {
          String account = masked
              ? masked(grant.getValue()) : grant.getValue();
          if (duplicates.get(account) > 1) {
            // A repeated label gets the first four characters of its grant id, so two accounts
            // both shown as a•••e become a•••e · 1a2b and a•••e · 9f0c.
            account += " · " + grant.getKey().substring(0, 4);
          }
          labels.put(new JSONObject()
              .put("id", grant.getKey())
              .put("label", account));
          if (grant.getValue().equals(saved)) selected = grant.getKey();
        }
      }
      boolean configured = !saved.isEmpty();
      boolean ready = !selected.isEmpty();
      boolean paused = prefs.getBoolean(PAUSED, false);
      boolean request = !prefs.getString(PENDING, "").isEmpty();
      // Only a selected, granted account reads its folder, and a stored value that fails
      // ClipPage.validDriveId is treated as no folder.
      String folder = ready ? prefs.getString("folder." + saved, "") : "";
      if (!ClipPage.validDriveId(folder)) folder = "";
      String error = prefs.getString("driveError", "");
      // Checks run in a fixed order and the first that applies wins: no account, unknown accounts,
      // lost authorization, paused, syncing, other error, no folder or never checked, and
      // otherwise ready.
      String state = !configured
          ? (request ? "awaiting" : "disconnected")
          : visible == null ? "error"
          : !ready || "authorization".equals(error) ? "authorization"
          : paused ? "paused"
          : Drive.syncing(saved) ? "syncing"
          : !error.isEmpty() ? "error"
          : folder.isEmpty()
                || prefs.getLong("driveChecked." + saved, 0) <= 0 ? "pending"
          : "ready";
      int pendingClips = countPending ? 0 : -1;
      if (countPending && configured) {
        for (File clip : Core.files(context)) {
          // A clip counts as pending until an uploaded marker exists for this account and file
          // name, so switching account makes every clip pending for the new one.
          if (!prefs.contains("uploaded." + saved + "." + clip.getName())) {
            pendingClips++;
          }
        }
      }
      return new JSONObject()
          .put("status", state).put("configured", configured)
          .put("selected", selected).put("accounts", labels)
          .put("paused", paused).put("folder", folder)
          .put("pending", pendingClips)
          .put("pendingRequest", request)
          .put("requestOutcome", prefs.getString(DECISION, ""))
          .put("issue", configured && visible == null
              ? "accountService" : Drive.issue(error));
    }

    /**
     * Keeps the first and, for names longer than two code points, the last code point before the
     * at sign, plus the domain: abcde becomes a•••e, ab becomes a•••, and an empty name becomes
     * •••. Code point offsets keep surrogate pairs whole.
     */
    private static String masked(String account) {
      int at = account.lastIndexOf('@');
      String name = at < 0 ? account : account.substring(0, at);
      if (name.isEmpty()) return "•••";
      int first = name.offsetByCodePoints(0, 1);
      String last = name.codePointCount(0, name.length()) > 2
          ? name.substring(name.offsetByCodePoints(name.length(), -1)) : "";
      return name.substring(0, first) + "•••" + last
          + (at >= 0 ? account.substring(at) : "");
    }

    /**
     * Actions without arguments accept only a missing value or JSON null.
     */
    private static void empty(Object value) throws CameraControl.Problem {
      if (value != null && value != JSONObject.NULL) {
        throw new CameraControl.Problem("invalid");
      }
    }

    /**
     * Starts an edit that bumps the epoch, so any work started under the previous value stops
     * matching in current.
     */
    private static SharedPreferences.Editor invalidate(
        SharedPreferences prefs) {
      return prefs.edit()
          .putLong(REV, prefs.getLong(REV, 0) + 1);
    }

    private static SharedPreferences.Editor clearFlow(
        SharedPreferences.Editor edit) {
      return edit.remove(FLOW)
          .remove(FLOW_REQUEST);
    }

    /**
     * A failed commit becomes an unavailable problem, so the caller never gets success for a
     * change that was not stored.
     */
    private static void persist(SharedPreferences.Editor edit)
        throws CameraControl.Problem {
      if (!edit.commit()) {
        throw new CameraControl.Problem("unavailable");
      }
    }

    static void change(Context watch, String field, Object value)
        throws CameraControl.Problem {
      try {
        // CloudDrive gets the field first; when it reports it handled the field, nothing here
        // runs.
        if (CloudDrive.change(watch, field, value)) return;
        // Set inside the lock but acted on after it, so sync starts only once the preferences are
        // committed and the lock is released.
        boolean wake = false;
        synchronized (DeviceDriveSettings.class) {
          SharedPreferences prefs = Core.prefs(watch);
          String saved = prefs.getString("account", "");
          switch (field) {
            case "drive.request":
              empty(value);
              // A request that is already pending is left alone, so repeated requests keep the
              // same token.
              if (prefs.getString(PENDING, "").isEmpty()) {
                persist(prefs.edit().putString(PENDING, Core.random(16))
                    .remove(DECISION));
              }
              break;
            case "drive.cancelRequest":
              empty(value);
              if (!prefs.getString(PENDING, "").isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit()
                    .remove(PENDING).remove(DECISION);
                // A local flow tied to a request is dropped along with it; a flow started without
                // a request survives.
                if (!prefs.getString(FLOW_REQUEST, "").isEmpty()) {
                  clearFlow(edit);
                }
                persist(edit);
              }
              break;
            case "drive.select":
              if (!(value instanceof String) || !((String) value).matches("[0-9a-f]{32}")) {
                throw new CameraControl.Problem("invalid");
              }
              Set<String> visible = visibleGoogle(watch);
              // The id must map to a grant whose account is still shown by the platform,
              // re-checked here rather than trusted from an earlier snapshot.
              String next = registry(watch, visible).get((String) value);
              if (next == null || visible == null || !visible.contains(next)) {
                throw new CameraControl.Problem("unavailable");
              }
              if (!next.equals(saved)) {
                // Switching account clears pause, error and the last check of the new account, and
                // drops any open local flow.
                persist(clearFlow(invalidate(prefs))
                    .putString("account", next)
                    .putBoolean(PAUSED, false)
                    .remove("driveError").remove("driveChecked." + next));
                wake = true;
              }
              break;
            case "drive.pause":
              boolean paused = CameraControl.bool(value);
              // Pausing needs a selected account; resuming also needs canStart to pass.
              if (saved.isEmpty() || (!paused && !canStart(watch, saved))) {
                throw new CameraControl.Problem("unavailable");
              }
              if (prefs.getBoolean(PAUSED, false) != paused) {
                persist(invalidate(prefs).putBoolean(PAUSED, paused));
                // Only resuming wakes a sync; pausing relies on the epoch bump to stop current
                // work.
                wake = !paused;
              }
              break;
            case "drive.retry":
              empty(value);
              // Retry is refused while paused or while the account cannot start, and otherwise
              // clears the error and last check so the state returns to pending.
              if (!canStart(watch, saved) || prefs.getBoolean(PAUSED, false)) {
                throw new CameraControl.Problem("unavailable");
              }
              persist(invalidate(prefs)
                  .remove("driveError").remove("driveChecked." + saved));
              wake = true;
              break;
            case "drive.disconnect":
              empty(value);
              Map<String, String> grants = registry(watch, visibleGoogle(watch));
              // Removes every grant for the account in use, including duplicates under other ids.
              grants.values().remove(saved);
              persist(clearFlow(invalidate(prefs))
                  .putString(GRANTS, new JSONObject(grants).toString())
                  .remove("account")
                  .remove(PAUSED).remove("driveError")
                  .remove(PENDING).remove(DECISION));
              break;
            default: throw new CameraControl.Problem("invalid");
          }
        }
        Drive.cancelOutdated(watch);
        DriveSettings.restoreNotice(watch);
        if (wake) Drive.sync(watch);
      } catch (Throwable thrown) {
        // Passes any failure through unchanged, including checked ones, via rethrow.
        throw rethrow(thrown);
      }
    }

    /**
     * True only when the account is non-empty, currently shown, still granted and not marked with
     * an authorization error; reading the registry may itself prune grants and set that error.
     */
    static synchronized boolean canStart(Context context, String account) {
      if (account.isEmpty()) return false;
      Set<String> visible = visibleGoogle(context);
      Map<String, String> grants = registry(context, visible);
      return visible != null && visible.contains(account)
          && grants.containsValue(account)
          && !"authorization".equals(
              Core.prefs(context).getString("driveError", ""));
    }

    static long epoch(Context context) {
      return Core.prefs(context).getLong(REV, 0);
    }

    /**
     * Lets running work check, without the lock, that its account is still selected, not paused,
     * and that no epoch bump happened since it read snapshot.
     */
    static boolean current(Context context, String account, long snapshot) {
      SharedPreferences prefs = Core.prefs(context);
      return !account.isEmpty()
          && account.equals(prefs.getString("account", ""))
          && !prefs.getBoolean(PAUSED, false)
          && snapshot == prefs.getLong(REV, 0);
    }

    static synchronized void revoke(Context context, String account,
        long snapshot) {
      // A stale caller cannot revoke an account that was already changed, reconnected or paused.
      if (!current(context, account, snapshot)) return;
      SharedPreferences prefs = Core.prefs(context);
      Map<String, String> grants = registry(context, visibleGoogle(context));
      grants.values().remove(account);
      invalidate(prefs)
          .putString(GRANTS, new JSONObject(grants).toString())
          .putString("driveError", "authorization").commit();
      Drive.cancelOutdated(context);
    }

    static boolean ourResult(int code) {
      // Accepts exactly the codes from 0x4000 to 0x7fff, the range beginLocal hands out.
      return (code & ~0x3fff) == 0x4000;
    }

    static synchronized int beginLocal(Context context, String requestId)
        throws CameraControl.Problem {
      SharedPreferences prefs = Core.prefs(context);
      // A null request id starts a flow without a pending request; a given id must equal the
      // pending token.
      if (requestId != null
          && !requestId.equals(prefs.getString(PENDING, ""))) {
        throw new CameraControl.Problem("unavailable");
      }
      // The code cycles within the low 14 bits with bit 0x4000 set: a stored 0 gives 0x4001, a
      // stored 0x4001 gives 0x4002, and a stored 0x7fff wraps to 0x4000.
      int code = 0x4000 | ((prefs.getInt(FLOW_CODE, 0) + 1) & 0x3fff);
      persist(prefs.edit().putInt(FLOW_CODE, code)
          .putString(FLOW, Core.random(16))
          .putString(FLOW_REQUEST,
              requestId == null ? "" : requestId));
      return code;
    }

    static synchronized String flow(Context context, int code) {
      SharedPreferences prefs = Core.prefs(context);
      // Returns the flow token only for the latest code, so a result delivered for an older code
      // gets an empty token.
      return code == prefs.getInt(FLOW_CODE, -1)
          ? prefs.getString(FLOW, "") : "";
    }

    static synchronized boolean completeLocal(Context context, String flow,
        String account, String returnedPlan)
        throws CameraControl.Problem {
      SharedPreferences prefs = Core.prefs(context);
      // An empty or superseded flow token is rejected, so each flow completes once.
      if (flow.isEmpty() || !flow.equals(prefs.getString(FLOW, ""))) {
        return false;
      }
      String token = prefs.getString(FLOW_REQUEST, "");
      // A flow tied to a request fails if that request was cancelled or replaced meanwhile.
      if (!token.isEmpty()
          && !token.equals(prefs.getString(PENDING, ""))) {
        return false;
      }
      // From here the flow is consumed, even when approval then fails.
      SharedPreferences.Editor edit = clearFlow(prefs.edit());
      if (!token.isEmpty()) {
        edit.remove(PENDING)
            .putString(DECISION, returnedPlan);
      }
      if ("approved".equals(returnedPlan)) {
        Set<String> visible = visibleGoogle(context);
        // An approved result still needs an account the platform shows; otherwise the request
        // outcome is recorded as failed and the flow is closed.
        if (account == null || account.isEmpty()
            || visible == null || !visible.contains(account)) {
          if (!token.isEmpty()) edit.putString(DECISION, "failed");
          persist(edit);
          return false;
        }
        Map<String, String> grants = registry(context, visible);
        // An account already granted keeps its existing id instead of getting a second entry.
        if (!grants.containsValue(account)) {
          grants.put(Core.random(16), account);
        }
        edit.putString(GRANTS, new JSONObject(grants).toString())
            .putString("account", account)
            .putBoolean(PAUSED, false)
            .putLong(REV, epoch(context) + 1)
            .remove("driveError")
            .remove("driveChecked." + account);
      }
      persist(edit);
      Drive.cancelOutdated(context);
      return true;
    }

    static synchronized void decline(Context context, String token) {
      SharedPreferences prefs =
          Core.prefs(context);
      // Only the pending token can be declined; any other token, or an empty one, leaves state
      // unchanged.
      if (token.isEmpty() || !token.equals(prefs.getString(PENDING, ""))) return;
      SharedPreferences.Editor edit = prefs.edit()
          .remove(PENDING)
          .putString(DECISION, "declined");
      if (!prefs.getString(FLOW_REQUEST, "").isEmpty()) clearFlow(edit);
      edit.commit();
      DriveSettings.restoreNotice(context);
    }

    /**
     * Unlike the two-argument form this method does not lock itself, though baseSnapshot does.
     */
    static JSONObject snapshot(Context context, boolean masked, boolean countPending) {
      try {
        return CloudDrive.state(context, baseSnapshot(context, masked, countPending));
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
}
