/*
 * Serves viewer-management requests for a watch: paged viewer listing, one shareable invitation
 * per watch, and editing, revoking one viewer or revoking all. Each entry point locks the watch
 * and then Access.class. It then checks that the caller's active rights allow "deviceSettings" and
 * that the watch is running, and works on a Catalog snapshot built from the "allow." preference
 * keys. Writes are guarded by revision digests that the client must echo back, or "conflict" is
 * thrown. Tokens to disconnect are collected in an ActionResult and are disconnected later by
 * afterReply or closeAffectedSessions, not inside apply.
 */
package com.quadanex.camery;

import android.os.SystemClock;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceViewerSettings {
    /**
     * Rows per page; it also caps the requested offset so that offset + PAGE_SIZE in Catalog.page
     * cannot overflow an int.
     */
    static final int PAGE_SIZE = 16;
    /**
     * Latest invitation per watch, weakly keyed so an entry disappears with its watch; every
     * access is made under its own lock.
     */
    private static final WeakHashMap<Watch, Invitation> issued = new WeakHashMap<>();

    private DeviceViewerSettings() {
    }

    /**
     * Fails for a null, empty, mismatched or expired code. If no invitation is recorded, or the
     * recorded one carries a different code, the code alone is accepted. Otherwise the issuer must
     * still hold "deviceSettings" rights, and its "adminEpoch." preference must equal the value
     * captured at issue time. For example, an epoch recorded as "a" and later changed to "b" makes
     * this return false.
     */
    static boolean invitationAllowed(Watch watch, String code) {
        synchronized (watch) {
            synchronized (Access.class) {
                if (code == null || code.isEmpty() || !Core.same(watch.code, code) || SystemClock.elapsedRealtime() >= watch.expires) return false;
                Invitation invitation;
                synchronized (issued) {
                    invitation = issued.get(watch);
                }
                if (invitation == null || !invitation.code.equals(code)) return true;
                return Access.allowed(Access.activeRights(watch, invitation.issuer), "deviceSettings") && invitation.epoch.equals(Core.prefs(watch).getString("adminEpoch." + invitation.issuer, ""));
            }
        }
    }

    /**
     * Fills the first page (offset 0) into the caller's document. It adds viewerInvitation only
     * while the stored invitation still passes invitationAllowed, with remainingMs clamped at
     * zero.
     */
    static void describe(Watch watch, String token, JSONObject document) throws CameraControl.Problem, JSONException {
        synchronized (watch) {
            synchronized (Access.class) {
                authorize(watch, token);
                new Catalog(watch).page(watch, token, 0, document);
                Invitation invitation;
                synchronized (issued) {
                    invitation = issued.get(watch);
                }
                // invitationAllowed re-enters the watch and Access.class monitors; Java monitors
                // are reentrant, so this nesting does not deadlock.
                if (invitation != null && invitationAllowed(watch, invitation.code)) {
                    document.put("viewerInvitation", new JSONObject().put("id", invitation.id).put("mine", invitation.issuer.equals(token)).put("remainingMs", Math.max(0L, watch.expires - SystemClock.elapsedRealtime())));
                }
            }
        }
    }

    /**
     * The value must be a JSON object holding exactly the fields each action lists. On success the
     * returned ActionResult may carry tokens to disconnect.
     */
    static JSONObject apply(Watch watch, String token, String action, Object value) throws CameraControl.Problem, JSONException {
        synchronized (watch) {
            synchronized (Access.class) {
                authorize(watch, token);
                if (!(value instanceof JSONObject)) throw new CameraControl.Problem("invalid");
                JSONObject input = (JSONObject) value;
                ActionResult result = new ActionResult();
                switch (action) {
                    case "viewer.page": {
                        fields(input, "offset", "revision");
                        Catalog catalog = new Catalog(watch);
                        expected(input, catalog.version);
                        // Offsets range from 0 to Integer.MAX_VALUE - PAGE_SIZE; page still
                        // rejects an offset past the end with "conflict".
                        catalog.page(watch, token, CameraControl.integer(input.opt("offset"), 0, Integer.MAX_VALUE - PAGE_SIZE), result);
                        return result;
                    }
                    case "viewer.invite": {
                        fields(input, "name", "rights");
                        String name = checkedName(input);
                        int rights = CameraControl.integer(input.opt("rights"), 0, Access.FULL);
                        Invitation active;
                        synchronized (issued) {
                            active = issued.get(watch);
                        }
                        // Busy only when another caller's invitation is still current and valid.
                        // The same issuer may reissue, and an expired or invalidated invitation is
                        // simply replaced.
                        if (active != null && (!active.issuer.equals(token) && active.code.equals(watch.code) && SystemClock.elapsedRealtime() < watch.expires) && invitationAllowed(watch, watch.code)) {
                            throw new CameraControl.Problem("busy");
                        }
                        watch.renewFor(name, rights);
                        // Must follow renewFor, because the Invitation constructor captures
                        // watch.code as it stands at that moment.
                        Invitation invitation = new Invitation(watch, token);
                        synchronized (issued) {
                            issued.put(watch, invitation);
                        }
                        // Version-1 payload; remote endpoints are added only when remote access is
                        // enabled and each value is non-empty.
                        JSONObject invite = new JSONObject().put("v", 1).put("host", Core.local(watch)).put("code", watch.code).put("id", watch.id);
                        if (Remote.enabled(watch)) {
                            String bridge = InternetRelay.invitation(watch);
                            if (!bridge.isEmpty()) invite.put("bridge", bridge);
                            String onion = Remote.address(watch);
                            if (!onion.isEmpty()) invite.put("onion", onion);
                            String relay = Core.prefs(watch).getString("relay", "");
                            if (!relay.isEmpty()) invite.put("relay", relay);
                        }
                        return result.put("invitation", invite).put("inviteId", invitation.id).put("expiresInMs", Math.max(0L, watch.expires - SystemClock.elapsedRealtime())).put("name", name).put("rights", rights);
                    }
                    case "viewer.edit": {
                        fields(input, "id", "revision", "name", "rights");
                        // target validates the id digest and requires the row's own revision, so a
                        // concurrent change to that viewer yields "conflict".
                        Row row = new Catalog(watch).target(input);
                        int rights = CameraControl.integer(input.opt("rights"), 0, Access.FULL);
                        if (!Access.set(watch, row.token, checkedName(input), rights)) throw new CameraControl.Problem("unavailable");
                        // Sessions are dropped only when the rights actually change; a name-only
                        // edit keeps them connected.
                        if (row.rights != rights) result.disconnect.add(row.token);
                        // Reported when the caller strips the ADMIN bit from its own entry.
                        if (row.token.equals(token) && (rights & Access.ADMIN) == 0) result.put("selfLostAdmin", true);
                        return result;
                    }
                    case "viewer.revoke": {
                        fields(input, "id", "revision");
                        Row row = new Catalog(watch).target(input);
                        if (!Access.revoke(watch, row.token)) throw new CameraControl.Problem("unavailable");
                        result.disconnect.add(row.token);
                        if (row.token.equals(token)) result.put("selfLostAdmin", true).put("selfRevoked", true);
                        return result;
                    }
                    case "viewer.revokeAll": {
                        fields(input, "revision");
                        Catalog catalog = new Catalog(watch);
                        expected(input, catalog.version);
                        // Every listed token is collected, including the caller's own.
                        for (Row row : catalog.rows) result.disconnect.add(row.token);
                        if (!Access.revoke(watch, result.disconnect)) throw new CameraControl.Problem("unavailable");
                        watch.code = "";
                        // With an empty code and expires at 0, invitationAllowed fails for any
                        // code, because elapsedRealtime is never below 0.
                        watch.expires = 0;
                        synchronized (issued) {
                            issued.remove(watch);
                        }
                        return result.put("selfLostAdmin", true).put("selfRevoked", true);
                    }
                    default:
                        throw new CameraControl.Problem("unsupported");
                }
            }
        }
    }

    /**
     * Disconnects every collected token, the caller's included, then clears the list so a repeated
     * call does nothing. Responses that are not ActionResult are ignored.
     */
    static void afterReply(Watch watch, String token, String action, Object value, JSONObject response) {
        if (!(response instanceof ActionResult)) return;
        ActionResult result = (ActionResult) response;
        synchronized (result) {
            for (String target : result.disconnect) watch.disconnectViewer(target);
            result.disconnect.clear();
        }
    }

    /**
     * Other viewers are disconnected and removed from the list. The caller's own token stays in
     * the list, and only its other sessions are closed, keeping the current socket. Returns true
     * when the caller's token was affected; a later afterReply on the same result would then
     * disconnect it.
     */
    static boolean closeAffectedSessions(Watch watch, String token, Socket current, JSONObject response) {
        if (!(response instanceof ActionResult)) return false;
        ActionResult result = (ActionResult) response;
        synchronized (result) {
            Iterator<String> targets = result.disconnect.iterator();
            while (targets.hasNext()) {
                String target = targets.next();
                if (target.equals(token)) {
                    if (current != null) watch.disconnectViewerExcept(token, current);
                } else {
                    watch.disconnectViewer(target);
                    targets.remove();
                }
            }
            return result.disconnect.contains(token);
        }
    }

    private static void authorize(Watch watch, String token) throws CameraControl.Problem {
        // Rights are checked before running state, so an unprivileged caller gets "denied" even
        // when the watch is stopped.
        if (!Access.allowed(Access.activeRights(watch, token), "deviceSettings")) throw new CameraControl.Problem("denied");
        if (!watch.running) throw new CameraControl.Problem("unavailable");
    }

    private static void fields(JSONObject input, String... names) throws CameraControl.Problem {
        // An exact key count plus the per-name null check rejects extra keys. For example,
        // {"revision": …, "x": 1} for revokeAll fails because it has 2 keys against 1 name.
        if (input.length() != names.length) throw new CameraControl.Problem("invalid");
        for (String name : names) if (input.isNull(name)) throw new CameraControl.Problem("invalid");
    }

    private static String checkedName(JSONObject input) throws CameraControl.Problem {
        if (!(input.opt("name") instanceof String)) throw new CameraControl.Problem("invalid");
        String name = input.optString("name");
        // The 48-character limit is applied before trimming, so surrounding spaces count toward
        // it. The (?s) flag lets the pattern find a control character after a line break.
        if (name.length() > 48 || name.matches("(?s).*\\p{Cntrl}.*")) throw new CameraControl.Problem("invalid");
        return name.trim();
    }

    private static String checkedDigest(JSONObject input, String field) throws CameraControl.Problem {
        Object value = input.opt(field);
        // Requires exactly 64 lowercase hex characters.
        if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{64}")) throw new CameraControl.Problem("invalid");
        return (String) value;
    }

    private static void expected(JSONObject input, String revision) throws CameraControl.Problem {
        // Optimistic concurrency: the client's revision must match the freshly computed one.
        if (!revision.equals(checkedDigest(input, "revision"))) throw new CameraControl.Problem("conflict");
    }

    /**
     * Extends JSONObject so the reply object itself carries the disconnect list as a plain Java
     * field, never as JSON content.
     */
    private static final class ActionResult extends JSONObject {
        private final List<String> disconnect = new ArrayList<>();
    }

    private static final class Invitation {
        /**
         * A random id that is separate from the code, so describe can identify the invitation
         * without exposing the code.
         */
        final String id = Core.random(16);
        final String code;
        final String issuer;
        final String epoch;

        Invitation(Watch watch, String issuer) {
            code = watch.code;
            this.issuer = issuer;
            epoch = Core.prefs(watch).getString("adminEpoch." + issuer, "");
        }
    }

    private static final class Catalog {
        final List<Row> rows = new ArrayList<>();
        final String version;

        Catalog(Watch watch) {
            // Keys are "allow." followed by a token; substring(6) strips that prefix, and only a
            // Boolean TRUE value counts.
            for (Map.Entry<String, ?> entry : Core.prefs(watch).getAll().entrySet()) {
                if (entry.getKey().startsWith("allow.") && Boolean.TRUE.equals(entry.getValue())) rows.add(new Row(watch, entry.getKey().substring(6)));
            }
            // Sorting by id before hashing makes the version independent of map order and viewer
            // names.
            rows.sort(Comparator.comparing(row -> row.id));
            StringBuilder source = new StringBuilder();
            for (Row row : rows) source.append(row.revision);
            version = Access.digest("viewer-list", source.toString());
            // Re-sorted for display by case-insensitive name, with id as the tie-breaker.
            rows.sort((left, right) -> {
                int comparison = left.name.compareToIgnoreCase(right.name);
                return comparison == 0 ? left.id.compareTo(right.id) : comparison;
            });
        }

        void page(Watch watch, String token, int offset, JSONObject target) throws JSONException, CameraControl.Problem {
            // Offset 0 is accepted even for an empty list.
            if (offset < 0 || offset != 0 && offset >= rows.size()) throw new CameraControl.Problem("conflict");
            // For example, with 20 rows, offset 0 gives next 16 and viewerNext 16, while offset 16
            // gives next 20 and viewerNext -1.
            int next = Math.min(rows.size(), offset + PAGE_SIZE);
            JSONArray values = new JSONArray();
            for (int index = offset; index < next; index++) values.put(rows.get(index).publicFields());
            target.put("viewers", values)
                .put("viewerOffset", offset)
                .put("viewerCount", rows.size())
                .put("viewerNext", next >= rows.size() ? -1 : next)
                .put("viewerRevision", version)
                .put("selfId", Access.viewerId(watch, token));
        }

        /**
         * Unknown ids and stale revisions both raise "conflict".
         */
        Row target(JSONObject input) throws CameraControl.Problem {
            String id = checkedDigest(input, "id");
            for (Row row : rows) {
                if (row.id.equals(id)) {
                    expected(input, row.revision);
                    return row;
                }
            }
            throw new CameraControl.Problem("conflict");
        }
    }

    private static final class Row {
        final String token;
        final String id;
        final String revision;
        final String name;
        final int rights;

        /**
         * Snapshot of one viewer's access data, taken while the Access.class lock is held.
         */
        Row(Watch watch, String token) {
            this.token = token;
            id = Access.viewerId(watch, token);
            revision = Access.revision(watch, token);
            name = Access.label(watch, token);
            rights = Access.activeRights(watch, token);
        }

        /**
         * The token is left out; clients address rows by id and revision only.
         */
        JSONObject publicFields() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("rights", rights).put("revision", revision);
        }
    }
}
