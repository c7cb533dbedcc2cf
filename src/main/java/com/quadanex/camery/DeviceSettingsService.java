/*
 * Runs administrator commands that change the camera's device settings and returns each result as
 * a JSON reply string. A raw command is parsed into a Command, then handle() checks rights,
 * replays or refuses repeated request ids, and routes it through apply(), which either delegates
 * to the viewer and drive helpers or changes preferences. Each applied request gets a Receipt,
 * kept both in memory and in a durable preference file; envelope() turns it into a reply with a
 * fresh state snapshot. After the reply is sent, afterReply() and complete() mark the receipt
 * finished and run the follow-up work: publishing network changes, viewer post-processing, and
 * ending the session.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.net.IDN;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Applies administrator device-settings commands, using request receipts so
// that a repeated request id is answered instead of being applied again.
final class DeviceSettingsService {
    /**
     * Lifetime of a receipt: 15 × 60,000 = 900,000 ms. The same value bounds both the in-memory
     * map and the durable store.
     */
    private static final long RECEIPT_LIFETIME = 15L * 60_000L;
    /**
     * Upper bound on live entries in the durable receipt store; reserve() refuses new requests
     * with "busy" once this many remain.
     */
    private static final int MAX_RECEIPTS = 512;
    /**
     * Receipts keyed by the digest of room and request id. Every access happens inside a method
     * synchronized on this service, or from envelope() while handle() holds that lock.
     */
    private final Map<String, Receipt> recent = new LinkedHashMap<>();
    /**
     * Count of network-setting changes that have been applied but not yet completed. It is
     * volatile so networkChangePending() can read it without taking the lock.
     */
    private volatile int pendingNetworkChanges;
    /**
     * Set once a switchRole or finish request starts applying, and cleared only if that request
     * fails. While it is set, new reads and new requests are answered "ending".
     */
    private volatile boolean ending;

    /**
     * Variant for callers that have no connection to pass; no caller session is treated as the one
     * being cut.
     */
    static String execute(Watch c, String room, String raw) {
        return execute(c, room, raw, null);
    }

    /**
     * Entry point that never lets an Exception escape. Each failure is mapped to an error reply
     * code, with Problem codes passed through unchanged.
     */
    static String execute(Watch c, String room, String raw, Socket connection) {
        try {
            // Rights are checked before parsing, so a caller without rights gets "denied" even for
            // malformed input.
            if (!admin(c, room)) return error("denied");
            return c.deviceSettings.handle(c, room, new Command(raw), connection);
        } catch (CameraControl.Problem problem) { return error(problem.code); }
        catch (SecurityException ignored) { return error("denied"); }
        catch (JSONException ignored) { return error("invalid"); }
        catch (Exception ignored) { return error("unavailable"); }
    }

    /**
     * Synchronized so that the receipt lookup, the durable reservation and the apply step run as
     * one unit for each service instance.
     */
    private synchronized String handle(Watch c, String room, Command request,
                                       Socket connection) throws Exception {
        // Checked again inside the lock, because rights can change between execute() and this
        // point.
        if (!admin(c, room)) return error("denied");
        // A read changes nothing, so it takes neither a receipt nor a value; any value makes it
        // "invalid".
        if (request.op.equals("read")) {
            noValue(request.value);
            if (ending || !c.running) return error("ending");
            return envelope(c, room, null);
        }
        // Page requests are answered directly, without a receipt.
        if (request.op.equals("viewer.page")) {
            JSONObject result = DeviceViewerSettings.apply(
                    c, room, request.op, request.value);
            if (!admin(c, room)) return error("denied");
            return new JSONObject().put("ok", true).put("result", result).toString();
        }
        // Only finished receipts expire here. An unfinished receipt stays, so a retry still finds
        // it.
        long now = SystemClock.elapsedRealtime();
        recent.values().removeIf(p -> p.finished
                && now - p.time >= RECEIPT_LIFETIME);
        // The room is part of the key, so the same request id used from two rooms yields two
        // separate receipts.
        String id = digest(room + "/" + request.id);
        // The signature covers the operation and the canonical value. Key order in the value
        // therefore does not matter, but any other difference does.
        String signature = digest(request.op + "/" + canonical(request.value));
        Receipt old = recent.get(id);
        if (old != null) {
            // A reused id with different content is refused instead of being applied or replayed.
            if (!old.signature.equals(signature)) return error("conflict");
            if (old.error != null) return error(old.error);
            return envelope(c, room, old);
        }
        // Checked only after the replay lookup, so a retry of a request that already ran still
        // gets its stored answer while the session is ending.
        if (ending || !c.running) return error("ending");

        // The request is recorded durably before it is applied, so a retry
        // with the same id is refused instead of being applied twice.
        reserve(c, id, signature);
        // The receipt has no result until apply returns; envelope() answers such a receipt with
        // "busy".
        Receipt current = new Receipt(signature, request);
        recent.put(id, current);
        boolean networkChange = isNetwork(request.op);
        // Counted before applying, so networkChangePending() already reports true while the change
        // is in progress.
        if (networkChange) ++pendingNetworkChanges;
        try {
            current.result = apply(c, room, request);
            // An empty result keeps later optBoolean lookups and the replay path working when a
            // helper returns null.
            if (current.result == null) current.result = new JSONObject();
            // Viewer changes may close sessions, possibly the caller's own.
            if (request.op.startsWith("viewer.")) {
                current.cutsCaller = DeviceViewerSettings.closeAffectedSessions(
                        c, room, connection, current.result);
            }
            // These two are skipped here; complete() refreshes the UI after finishSession() once
            // the reply has been sent.
            if (!request.op.equals("switchRole") && !request.op.equals("finish")) {
                refreshCameraUi(c);
            }
        } catch (Exception e) {
            // A failed network change will never reach complete(), so its count is released here.
            if (networkChange) --pendingNetworkChanges;
            current.finished = true;
            // The failure is stored on the receipt marked finished, so a retry with the same id
            // and signature gets the same error.
            current.error = e instanceof CameraControl.Problem
                    ? ((CameraControl.Problem) e).code
                    : e instanceof SecurityException ? "denied" : "unavailable";
            return error(current.error);
        }
        return envelope(c, room, current);
    }

    /**
     * With a null receipt (a read), the reply is only ok plus the state. With a receipt, the
     * stored result is added, plus an ack flag when the connection is about to change.
     */
    private String envelope(Watch c, String room, Receipt receipt)
            throws Exception {
        JSONObject reply = new JSONObject().put("ok", true);
        if (receipt != null) {
            if (receipt.result == null) return error("busy");
            // An invitation reply is only replayed while the stored code is still the current one,
            // has time left and is still allowed. Otherwise the answer is "expired".
            if (receipt.operation.equals("viewer.invite")) {
                synchronized (c) {
                    JSONObject invitation = receipt.result.optJSONObject("invitation");
                    long left = c.expires - SystemClock.elapsedRealtime();
                    if (invitation == null || left <= 0
                            || !c.code.equals(invitation.optString("code"))
                            || !DeviceViewerSettings.invitationAllowed(c, c.code)) {
                        return error("expired");
                    }
                    // Recomputed on every reply, so a replay reports the time left at that moment,
                    // not at creation.
                    receipt.result.put("expiresInMs", left);
                }
            }
            reply.put("result", receipt.result);
            // The ack flag is only set until complete() marks the receipt finished; a replay after
            // that no longer asks for an acknowledgement.
            if ((changesConnection(receipt.operation) || receipt.cutsCaller)
                    && !receipt.finished) {
                reply.put("ack", true);
            }
            // After losing admin rights or ending the session, no snapshot is taken; the rights
            // checks below would otherwise turn a success into "denied".
            if (receipt.result.optBoolean("selfLostAdmin")
                    || receipt.result.optBoolean("ending")) {
                return reply.toString();
            }
        }
        // Rights are checked again around the snapshot, since the applied
        // change may have removed them.
        if (!admin(c, room)) return error("denied");
        reply.put("state", snapshot(c, room));
        if (!admin(c, room)) return error("denied");
        return reply.toString();
    }

    /**
     * Builds the settings view the admin sees. It throws "denied" itself, so it cannot be used by
     * a caller without the deviceSettings right.
     */
    private static JSONObject snapshot(Watch c, String room) throws Exception {
        SharedPreferences p = Core.prefs(c);
        int rights = Access.activeRights(c, room);
        if (!Access.allowed(rights, "deviceSettings")) throw problem("denied");
        JSONObject s = new JSONObject()
                .put("schema", 1)
                .put("rights", rights)
                .put("name", Core.cameraName(c))
                .put("language", p.getString("lang", "auto"))
                .put("theme", p.getString("theme", "auto"))
                .put("monitoring", c.monitoringActive())
                .put("internet", Remote.enabled(c))
                .put("internetOnline", InternetRelay.online())
                .put("tor", Remote.legacyFallback(c))
                .put("relay", p.getString("relay", ""))
                .put("trial", trial(c))
                .put("permissions", CameraPermissionRequest.state(c));
        // These values are put without the null checks that a chained put on a missing value would
        // need to pass.
        s.put("bridge", InternetRelay.invitation(c));
        s.put("onion", Remote.address(c));
        if (Remote.enabled(c)) s.put("legacyRelay", p.getString("relay", ""));
        // Quality is only reported to callers holding the 0x10 right.
        if ((rights & Access.CONFIGURE) != 0)
            s.put("quality", p.getInt("quality", 640));
        DeviceDriveSettings.describe(c, s);
        DeviceViewerSettings.describe(c, room, s);
        return s;
    }

    /**
     * Returns the operation's result object. Plain preference operations return an empty object;
     * viewer, drive and role operations return their helper's or their own result.
     */
    private JSONObject apply(Watch c, String room, Command request) throws Exception {
        JSONObject viewerResult;
        // Checked here too, because apply() is the last step before any preference is written.
        if (!admin(c, room)) throw problem("denied");
        if (request.op.startsWith("viewer.")) {
            return DeviceViewerSettings.apply(
                    c, room, request.op, request.value);
        }
        // Drive operations are handled separately from the table below.
        if (request.op.startsWith("drive.")) {
            return DeviceDriveSettings.apply(c, request.op, request.value);
        }
        SharedPreferences p = Core.prefs(c);
        switch (request.op) {
            case "name": {
                SharedPreferences.Editor e = p.edit().putString("name",
                        cameraName(request.value));
                save(e);
                break;
            }
            case "language":
                save(p.edit().putString("lang", CameraControl.choice(
                        request.value, new String[]{"auto", "ca", "es", "en"})));
                break;
            case "theme":
                save(p.edit().putString("theme", CameraControl.choice(
                        request.value, new String[]{"auto", "light", "dark"})));
                break;
            case "monitoring": {
                // setMonitoringActive reports the resulting state. If that differs from the
                // requested state, the change is treated as failed.
                boolean requested = CameraControl.bool(request.value);
                if (c.setMonitoringActive(room, requested) != requested)
                    throw problem("unavailable");
                break;
            }
            case "internet":
                save(p.edit().putBoolean("remoteEnabled", CameraControl.bool(request.value)));
                break;
            case "tor":
                save(p.edit().putBoolean("remoteTorFallback",
                        CameraControl.bool(request.value)));
                break;
            case "relay":
                save(p.edit().putString("relay", relayHost(request.value)));
                break;
            case "trialStart":
                noValue(request.value);
                // A trial can only start while monitoring runs; otherwise the error is "paused".
                if (!c.monitoringActive()) throw problem("paused");
                // A trial that is already active is not restarted.
                if (!trial(c).getBoolean("active")) {
                    BatteryTrial.start(c);
                    BatteryTrial. sample(c);
                }
                break;
            case "trialStop":
                noValue(request.value);
                BatteryTrial.stop(c);
                break;
            case "permissionsRequest":
                noValue(request.value);
                CameraPermissionRequest.request(c);
                break;
            case "permissionsCancel":
                noValue(request.value);
                CameraPermissionRequest.cancel(c);
                break;
            case "switchRole":
            case "finish": {
                noValue(request.value);
                viewerResult = null;
            // Monitoring is stopped before the role changes; if anything
            // fails, the previous monitoring state is restored.
            boolean wasMonitoring = c.monitoringActive();
            // Set before stopping monitoring, so concurrent reads and new requests see "ending"
            // during the switch.
            ending = true;
                try {
                    // If monitoring is still active after asking to stop it, the switch is aborted
                    // and the catch below restores the previous state.
                    if (wasMonitoring && c.setMonitoringActive(room, false)) throw problem("unavailable");
                    String nextRole = request.op.equals("switchRole") ? "viewer" : "camera";
                    if (request.op.equals("switchRole")) {
                        save(p.edit().putString("role", nextRole).putBoolean("alerts", false));
                    }
                    // The "ending" flag in this result later makes envelope() skip the snapshot
                    // and complete() end the session.
                    viewerResult = new JSONObject().put("ending", true).put("role", nextRole);
                } catch (Exception e) {
                    ending = false;
                    // Monitoring is only restarted if it was running, is now off, and the caller
                    // still has rights.
                    if (wasMonitoring && !c.monitoringActive() && admin(c, room))
                        c.setMonitoringActive(room, true);
                    throw e;
                }
                return viewerResult;
            }
            default:
                throw problem("unsupported");
        }
        return new JSONObject();
    }

    /**
     * True while at least one network change is between apply and complete.
     */
    boolean networkChangePending() { return pendingNetworkChanges > 0; }
    boolean endingSession() { return ending; }
    /**
     * Reads the ack flag from a reply body; a body that is not JSON counts as needing no
     * acknowledgement.
     */
    static boolean needsAck(String body) {
        try { return new JSONObject(body).optBoolean("ack"); }
        catch (JSONException ignored) { return false; }
    }

    // Called after the reply has been sent; finishes the matching receipt.
    static void afterReply(Watch c, String room, String raw, String body) {
        try {
            Command request = new Command(raw);
            if (!request.id.isEmpty())
                c.deviceSettings.complete(c, room, request);
        } catch (Exception ignored) {}
    }

    /**
     * Marks the receipt finished and runs the work that must wait until the caller has its reply:
     * network publish, viewer follow-up and session end.
     */
    private void complete(Watch c, String room, Command request)
            throws Exception {
        boolean publish;
        Receipt receipt;
        synchronized (this) {
            receipt = recent.get(digest(room + "/" + request.id));
            // Returns without doing anything when there is no receipt (read and page requests),
            // when it is already finished, when it failed, or when the signature no longer
            // matches. This way a stray or repeated call does nothing.
            if (receipt == null || receipt.finished
                    || receipt.result == null
                    || !receipt.signature.equals(
                    digest(request.op + "/"
                            + canonical(request.value)))) return;
            receipt.finished = true;
            boolean network = isNetwork(receipt.operation);
            // Publishing happens only when the last pending change completes; three network
            // changes in a row publish once.
            publish = network && --pendingNetworkChanges == 0;
        }
        // Runs outside the lock, so slow network work does not block other requests.
        if (publish && c.running) Remote.publish(c, true);
        if (receipt.operation.startsWith("viewer.")) {
            DeviceViewerSettings.afterReply(c, room, receipt.operation,
                    receipt.value, receipt.result);
        }
        // Only switchRole and finish results carry "ending", so the session is closed after their
        // reply, never before.
        if (receipt.result.optBoolean("ending")) {
            c.finishSession();
            refreshCameraUi(c);
        }
    }

    /**
     * An empty phase is reported as "idle"; "running" and "armed" both count as active, which is
     * what trialStart checks.
     */
    private static JSONObject trial(Watch c) throws JSONException {
        SharedPreferences p = Core.prefs(c);
        String phase = p.getString("trial", "");
        BatteryManager battery = c.getSystemService(BatteryManager.class);
        // "drop" is the stored trialLevel minus trialEnd, so 80 and 65 give 15. Missing values
        // default to 0.
        return new JSONObject()
                .put("phase", phase.isEmpty() ? "idle" : phase)
                .put("active", phase.equals("running") || phase.equals("armed"))
                .put("report", BatteryTrial.report(c))
                .put("minutes", p.getLong("trialMinutes", 0))
                .put("drop", p.getInt("trialLevel", 0) - p.getInt("trialEnd", 0))
                .put("clips", p.getInt("trialClips", 0))
                .put("views", p.getInt("trialViews", 0))
                .put("battery", Core.battery(c))
                .put("charging", battery != null && battery.isCharging());
    }

    // Bumps a revision stamp so the camera UI reloads its settings.
    private static void refreshCameraUi(Context c) {
        // Uses elapsedRealtimeNanos as a changing stamp, so each call writes a new value even when
        // two calls fall in the same millisecond.
        Core.prefs(c).edit().putLong("deviceUiRevision",
                SystemClock.elapsedRealtimeNanos()).apply();
    }

    /**
     * Rights are re-read on every call, so a change made by the current request is seen at once.
     */
    private static boolean admin(Context c, String room) {
        return Access.allowed(Access.activeRights(c, room), "deviceSettings");
    }

    /**
     * The three operations that change how the camera is reached remotely. Only they count toward
     * pendingNetworkChanges.
     */
    private static boolean isNetwork(String op) {
        return op.equals("internet")
                || op.equals("tor") || op.equals("relay");
    }

    // Operations whose reply must be acknowledged before the connection changes.
    private static boolean changesConnection(String op) {
        return isNetwork(op) || op.equals("finish") || op.equals("switchRole");
    }

    /**
     * For operations that take no value. A JSON null is already turned into null by Command, so it
     * passes.
     */
    private static void noValue(Object value) throws CameraControl.Problem {
        if (value != null) throw problem("invalid");
    }

    private static CameraControl.Problem problem(String code) {
        return new CameraControl.Problem(code);
    }

    /**
     * commit() is used instead of apply() so a failed write is reported as "unavailable" before
     * the reply says ok.
     */
    private static void save(SharedPreferences.Editor e) throws CameraControl.Problem {
        if (!e.commit()) throw problem("unavailable");
    }

    /**
     * The name is trimmed first, then must be 1 to 80 code points with no control characters. A
     * name of 81 emoji is rejected even though it fits in fewer than 81 user-perceived characters.
     */
    static String cameraName(Object value) throws CameraControl.Problem {
        if (!(value instanceof String)) throw problem("invalid");
        String name = ((String) value).trim();
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 80
                || name.matches("(?s).*\\p{Cntrl}.*")) throw problem("invalid");
        return name;
    }

    // Accepts a bare host name or IP literal; an empty value clears the relay.
    static String relayHost(Object value) throws CameraControl.Problem {
        if (!(value instanceof String)) throw problem("invalid");
        String host = ((String) value).trim();
        if (host.isEmpty()) return "";
        // Whitespace, slash, at-sign, query, fragment, percent and backslash are refused before
        // parsing, so none can reach the URI.
        if (host.length() > 253 || host.matches("(?s).*[\\s/@?#%\\\\].*"))
            throw problem("invalid");
        try {
            // Any colon marks an IP literal. For example, fe80::1 becomes [fe80::1], the URI
            // authority is [fe80::1], and the brackets are removed again on return. A name with a
            // port, such as host:80, is also treated as a literal and ends up rejected.
            boolean literal = host.indexOf(':') >= 0;
            if (literal && !host.startsWith("["))
                host = "[" + host + "]";
            // Internationalised names are stored in their ASCII form.
            if (!literal) host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
            // Rejects user info, port, path, query and fragment.
            URI endpoint = new URI("camery://" + host);
            // The authority must come back exactly as given, with no port and no path, so nothing
            // beyond a bare host is accepted.
            if (endpoint.getHost() == null || endpoint.getPort() != -1
                    || !endpoint.getRawAuthority().equals(host)
                    || !endpoint.getRawPath().isEmpty()) throw problem("invalid");
            return literal ? host.substring(1, host.length() - 1) : host;
        } catch (URISyntaxException |
                IllegalArgumentException ignored) {
            throw problem("invalid");
        }
    }

    /**
     * JSONObject.quote escapes the code, so the hand-built reply stays valid JSON.
     */
    private static String error(String code) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(code) + "}";
    }

    /**
     * SHA-256 of the UTF-8 bytes, so the keys and signatures have a fixed length whatever the
     * request size.
     */
    private static String digest(String value) throws Exception {
        return Core.hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Scans the raw text before parsing and rejects nesting deeper than 8, unbalanced closers and
     * unterminated strings. For example, {"a":[{}]} reaches depth 3 and passes.
     */
    private static boolean boundedDepth(String raw) {
        int depth = 0, quote = 0; boolean escaped = false;
        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == quote) quote = 0;
                continue;
            }
            // Both quote kinds are tracked because JSONTokener also accepts single-quoted strings;
            // brackets inside strings are ignored.
            if (c == '"' || c == '\'') quote = c;
            else if (c == '{' || c == '[') {
                if (++depth > 8) return false;
            } else if ((c == '}' || c == ']') && --depth < 0) return false;
        }
        return depth == 0 && quote == 0;
    }

    /**
     * Produces one text for equal JSON values whatever their key order. For example,
     * {"b":1,"a":[2]} and {"a":[2],"b":1} both give {"a":[2],"b":1}.
     */
    private static String canonical(Object value) throws JSONException {
        // A missing value and an explicit JSON null produce the same signature.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext();) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(key)).append(':').append(canonical(o.get(key)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < a.length(); ++i) {
                if (i > 0) result.append(',');
                result.append(canonical(a.get(i)));
            }
            return result.append(']').toString();
        }
        // Strings are quoted so "1" and 1 give different signatures; numbers and booleans use
        // toString.
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }

    /**
     * Stores the receipt under the request key before apply runs, so a retry arriving after the
     * in-memory map lost the entry is still answered. A matching one gets "refresh", a different
     * one "conflict".
     */
    private static void reserve(Watch c, String id, String value) throws Exception {
        SharedPreferences p = c.getSharedPreferences("adminCommandReceipts", Context.MODE_PRIVATE);
        // Wall-clock time is used because the stored value must stay meaningful across restarts,
        // unlike elapsedRealtime.
        long now = System.currentTimeMillis();
        int active = 0; SharedPreferences.Editor edit = p.edit();
        for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
            // Each value is the save time, then a slash, then the signature; the first slash
            // separates them.
            String stored = String.valueOf(entry.getValue());
            int separator = stored.indexOf('/');
            long saved = 0;
            try { if (separator > 0) saved = Long.parseLong(stored.substring(0, separator)); }
            catch (NumberFormatException ignored) {}
            // Malformed, future-dated or expired entries are dropped; only
            // a live, well-formed receipt occupies a durable slot.
            if (saved <= 0 || saved > now + RECEIPT_LIFETIME || now - saved >= RECEIPT_LIFETIME) {
                edit.remove(entry.getKey()); continue;
            }
            // Expired entries are skipped before this check, so an id older than 900,000 ms can be
            // used again.
            if (id.equals(entry.getKey()))
                throw problem(stored.substring(separator + 1).equals(value) ? "refresh" : "conflict");
            ++active;
        }
        // The loop's removals and the new entry are committed together below; when the store is
        // full, neither is written.
        if (active >= MAX_RECEIPTS) throw problem("busy");
        save(edit.putString(id, Long.toString(now) + "/" + value));
    }

    /**
     * Parses and checks one raw command. op, value and id are final and fully checked before any
     * handling sees them.
     */
    private static final class Command {
        final String op, id; final Object value;
        Command(String raw) throws Exception {
            // Oversized or deeply nested input is rejected before parsing.
            if (raw == null || raw.length() > 8192
                    || !boundedDepth(raw)) throw problem("invalid");
            JSONTokener parser = new JSONTokener(raw);
            Object document = parser.nextValue();
            // Only a single object with no trailing data is accepted.
            if (!(document instanceof JSONObject) || parser.nextClean() != 0)
                throw problem("invalid");
            JSONObject command = (JSONObject) document;
            // op must be a JSON string; a number or boolean is not coerced.
            if (!(command.opt("op") instanceof String)) throw problem("invalid");
            op = command.getString("op");
            // Only op, value and requestId are allowed. For example, {"op":"x","value":1} has 2
            // keys, which equals 1+1+0, while any extra key makes the count differ.
            if (op.isEmpty() || op.length() > 32 || command.length() != 1 + (command.has("value") ? 1 : 0)
                    + (command.has("requestId") ? 1 : 0)) throw problem("invalid");
            // A JSON null value is stored as null, so noValue() accepts it.
            value = command.isNull("value") ? null : command.get("value");
            boolean mandatory = op.equals("read")
                    || op.equals("viewer.page");
            String requestId = command.optString("requestId", "");
            // Only read and viewer.page may omit the id; for them an empty id means no receipt and
            // no completion. Every other operation needs a UUID, because an empty string fails
            // UUID.fromString.
            if (requestId.isEmpty() && mandatory) id = "";
            else {
                try {
                    // Only the canonical UUID form is accepted, in either
                    // letter case.
                    id = UUID.fromString(requestId).toString();
                    if (!id.equalsIgnoreCase(requestId))
                        throw problem("invalid");
                } catch (IllegalArgumentException ignored) { throw problem("invalid"); }
            }
        }
    }

    /**
     * The stored state of one applied request: what was asked, when, and its result or error code.
     */
    private static final class Receipt {
        final long time = SystemClock.elapsedRealtime();
        final String signature, operation; final Object value;
        /**
         * result stays null until apply returns. finished is set by complete() or by a failure,
         * and error holds the failure code.
         */
        JSONObject result; boolean finished; String error;
        boolean cutsCaller;
        Receipt(String value, Command request) {
            signature = value; operation = request.op; this.value = request.value;
        }
    }
}
