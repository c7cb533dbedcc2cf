/*
 * Decides which actions a viewer may perform from a bit mask of rights, and keeps each viewer's
 * grant in the shared preferences returned by Core.prefs. set and revoke write a viewer's allow
 * flag, label, grants, version token and admin epoch under keys suffixed with its id. activeRights
 * and rights read the grant back. revision folds these values into a token that changes when any
 * of them changes. learn and allowViewer keep the rights a camera reports under "myRights." keys
 * and check actions against them. digest supplies the domain-separated SHA-256 hashing used for
 * viewer ids and revisions.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

final class Access {
    /**
     * Each right is a distinct bit. FULL is all six together (1+2+4+8+16+32 = 63). LEGACY_FULL
     * (15) covers LISTEN, TALK, RECORDINGS and OWNER but not CONFIGURE or ADMIN, and is the
     * fallback when no grant is stored.
     */
    static final int LISTEN = 1;
    static final int TALK = 2;
    static final int RECORDINGS = 4;
    static final int OWNER = 8;
    static final int CONFIGURE = 16;
    static final int ADMIN = 32;
    static final int FULL = 63;
    static final int LEGACY_FULL = 15;

    private Access() {
    }

    /**
     * A negative mask, such as the -1 that activeRights returns for a viewer who is not allowed,
     * denies every action, even "status". Unknown actions are denied. For example, rights 16
     * (CONFIGURE only) pass "cameraControl" but fail "torch".
     */
    static boolean allowed(int rights, String action) {
        if (rights < 0) return false;
        switch (action) {
            case "status":
            case "preview":
            case "live":
            case "snapshot":
            case "cameraTools":
                return true;
            case "listen":
                return (rights & LISTEN) != 0;
            case "talk":
                return (rights & TALK) != 0;
            case "list":
            case "clip":
            case "catalogPage":
            case "events":
            case "eventIndex":
            case "eventPhoto":
                return (rights & RECORDINGS) != 0;
            case "lens":
            case "switchLens":
            case "torch":
            case "siren":
                return (rights & OWNER) != 0;
            case "cameraControl":
                return (rights & (OWNER | CONFIGURE)) != 0;
            case "deviceSettings":
                return (rights & ADMIN) != 0;
            default:
                return false;
        }
    }

    /**
     * Gives the single right a control sub-action needs. Anything not listed, including
     * "switchLens", yields 0.
     */
    static int controlPermission(String action) {
        switch (action) {
            case "lens":
            case "torch":
            case "siren":
                return OWNER;
            case "orientation":
            case "quality":
            case "zoom":
            case "focus":
            case "refocus":
            case "exposure":
            case "recording":
            case "detection":
            case "sensitivity":
            case "zones":
            case "schedule":
            case "storageMiB":
                return CONFIGURE;
            default:
                return 0;
        }
    }

    static synchronized int activeRights(Context context, String id) {
        SharedPreferences p = Core.prefs(context);
        // -1 separates "not allowed at all" from "allowed with zero rights", and allowed relies on
        // that difference.
        if (!p.getBoolean("allow." + id, false)) return -1;
        // A viewer that was allowed before grants were stored falls back to LEGACY_FULL, which is
        // 15.
        int rights = p.getInt("grants." + id, LEGACY_FULL);
        // Drop any bits outside the known rights.
        return rights & FULL;
    }

    /**
     * Clamps the -1 sentinel to 0 for callers that need a plain mask.
     */
    static int rights(Context context, String id) {
        return Math.max(0, activeRights(context, id));
    }

    /**
     * The "Camery:<scope>:v1" prefix keeps hashes made for different scopes apart. Each value is
     * then fed as a 4-byte big-endian length followed by its UTF-8 bytes. The result is the
     * 32-byte hash rendered by Core.hex.
     */
    static String digest(String scope, String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(("Camery:" + scope + ":v1").getBytes(StandardCharsets.UTF_8));
            for (String value : values) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int length = bytes.length;
                // Length-prefix every value so distinct tuples cannot concatenate equally.
                digest.update((byte) (length >>> 24));
                digest.update((byte) (length >>> 16));
                digest.update((byte) (length >>> 8));
                digest.update((byte) length);
                digest.update(bytes);
            }
            return Core.hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required algorithm on the Java platform, so this path is not expected
            // to run.
            throw new AssertionError(error);
        }
    }

    /**
     * The namespace is written once with a synchronous commit, and the method is synchronized, so
     * concurrent first calls cannot seed two different namespaces. If the commit fails, it throws
     * instead of returning an id that would change on the next call.
     */
    static synchronized String viewerId(Context context, String rawId) {
        SharedPreferences p = Core.prefs(context);
        String namespace = p.getString("viewerNamespace", "");
        if (namespace.isEmpty()) {
            // Seed the namespace from the stored identity, or a random value if there is none.
            namespace = p.getString("identity", "");
            if (namespace.isEmpty()) namespace = Core.random(32);
            if (!p.edit().putString("viewerNamespace", namespace).commit()) {
                throw new IllegalStateException("Camera identity unavailable");
            }
        }
        return digest("viewer-id", namespace, rawId);
    }

    static String label(Context context, String id) {
        String label = Core.prefs(context).getString("viewer." + id, "");
        if (!label.isEmpty()) return label;
        // With no stored label, this builds a name such as "Viewer · " plus the first four hex
        // characters of the hashed viewer id.
        return Core.tr(context, "Visor", "Visor", "Viewer") + " · "
                + viewerId(context, id).substring(0, 4);
    }

    // Changes whenever the viewer's id, label, rights or version token changes.
    static synchronized String revision(Context context, String id) {
        SharedPreferences p = Core.prefs(context);
        return digest("viewer-version", viewerId(context, id), p.getString("viewer." + id, ""),
                Integer.toString(activeRights(context, id)), p.getString("viewerVersion." + id, ""));
    }

    /**
     * Masks with bits outside FULL are rejected without writing anything. previous is read before
     * the edit so it can be compared with the new values.
     */
    static synchronized boolean set(Context context, String id, String label, int rights) {
        if (rights < 0 || (rights & ~FULL) != 0) return false;
        SharedPreferences p = Core.prefs(context);
        int previous = activeRights(context, id);
        label = label.trim();
        SharedPreferences.Editor editor = p.edit()
                .putBoolean("allow." + id, true)
                .putString("viewer." + id, label)
                .putInt("grants." + id, rights);
        // A new viewer has previous -1, which never equals a valid rights value, so it always gets
        // a fresh version token.
        if (previous != rights || !label.equals(p.getString("viewer." + id, ""))) {
            editor.putString("viewerVersion." + id, Core.random(16));
        }
        // A new admin epoch is issued whenever admin is newly granted.
        if ((rights & ADMIN) == 0) {
            editor.remove("adminEpoch." + id);
        } else if (previous < 0 || (previous & ADMIN) == 0) {
            editor.putString("adminEpoch." + id, Core.random(16));
        }
        return editor.commit();
    }

    static synchronized boolean revoke(Context context, String id) {
        return revoke(context, Collections.singletonList(id));
    }

    /**
     * All five key families for every id are removed in a single commit, so either all of them go
     * or none do.
     */
    static synchronized boolean revoke(Context context, Collection<String> ids) {
        SharedPreferences.Editor editor = Core.prefs(context).edit();
        for (String id : ids) {
            editor.remove("allow." + id)
                    .remove("viewer." + id)
                    .remove("grants." + id)
                    .remove("viewerVersion." + id)
                    .remove("adminEpoch." + id);
        }
        return editor.commit();
    }

    static boolean allowViewer(Context context, JSONObject peer, String action) {
        SharedPreferences p = Core.prefs(context);
        String key = "myRights." + peer.optString("id");
        // A stored "myRights." value wins. Otherwise the peer's own "rights" field is used, and
        // LEGACY_FULL applies when both are missing.
        return allowed(p.getInt(key, peer.optInt("rights", LEGACY_FULL)), action);
    }

    // Stores the rights a camera reports for this viewer; messages without them are ignored.
    static void learn(Context context, JSONObject peer, JSONObject msg) {
        String id = peer.optString("id");
        if (!msg.has("rights") || id.isEmpty()) return;
        SharedPreferences p = Core.prefs(context);
        String key = "myRights." + id;
        // Uses the same fallback chain as allowViewer, so oldRights is what the viewer was
        // effectively allowed until now.
        int oldRights = p.getInt(key, peer.optInt("rights", LEGACY_FULL));
        // A missing or non-numeric value becomes 0, and any unknown bits are masked off before
        // storing.
        int rights = msg.optInt("rights", 0) & FULL;
        p.edit().putInt(key, rights).apply();
        // Drop cached motion events once event access is revoked.
        if (allowed(oldRights, "events") && !allowed(rights, "events")) {
            MotionInbox.forget(context, peer);
        }
    }
}
