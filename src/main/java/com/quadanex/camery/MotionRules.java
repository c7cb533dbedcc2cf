/*
 * Stores a viewer-only consent flag for image analysis and per-camera detection masks in
 * preferences, and tracks the analysis connections that are open. Each consent change bumps a
 * generation counter. A Policy snapshot carries the generation that was current when it was taken,
 * and current() rejects the snapshot once consent changes. register, release and setConsent share
 * one class lock, so a connection is either refused after consent is withdrawn or is in the set
 * that the withdrawal disconnects.
 */
package com.quadanex.camery;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class MotionRules {
    /**
     * These are the detection category bits. ALL is 0b1111 (15), and a mask with any higher bit is
     * rejected.
     */
    static final int PERSON = 0b0001;
    static final int FACE = 0b0010;
    static final int PET = 0b0100;
    static final int ANIMAL = 0b1000;
    static final int ALL = PERSON | FACE | PET | ANIMAL;
    private static final String CONSENT = "vision.consent";
    private static final String GENERATION = "vision.consentGeneration";
    private static final Set<HttpURLConnection> transmitting = new HashSet<>();

    private MotionRules() {
    }

    private static boolean viewer(Context context) {
        return "viewer".equals(Core.prefs(context).getString("role", ""));
    }

    static boolean consent(Context context) {
        return Core.prefs(context).getBoolean(CONSENT, false);
    }

    static long consentGeneration(Context context) {
        return Core.prefs(context).getLong(GENERATION, 0);
    }

    static boolean enabled(Context context, String ignoredOverride) {
        return viewer(context) && consent(context);
    }

    /**
     * Only a viewer may grant consent, but anyone may withdraw it. Setting the value it already
     * has returns true without bumping the generation, so existing snapshots stay valid. The flag
     * and the generation are written in one commit, and if that commit fails, false is returned
     * and the connections are not touched.
     */
    static synchronized boolean setConsent(Context context, boolean enabled) {
        if (enabled && !viewer(context)) return false;
        if (consent(context) == enabled) return true;
        if (!Core.prefs(context).edit().putBoolean(CONSENT, enabled)
                .putLong(GENERATION, consentGeneration(context) + 1).commit()) return false;
        // The set is copied and emptied under the lock. The disconnects then run on a new thread,
        // not inside this synchronized method.
        if (!enabled && !transmitting.isEmpty()) {
            Set<HttpURLConnection> cancelled = new HashSet<>(transmitting);
            transmitting.clear();
            new Thread(() -> {
                for (HttpURLConnection request : cancelled) request.disconnect();
            }, "Camery stop analysis").start();
        }
        return true;
    }

    /**
     * Example: a policy snapshotted at generation 3 stops being current once a consent change
     * moves the stored generation to 4.
     */
    static boolean current(Context context, Policy policy) {
        return policy != null && enabled(context, null)
                && policy.generation == consentGeneration(context);
    }

    static synchronized boolean register(Context context, Policy policy,
                                         HttpURLConnection connection) {
        // This check shares setConsent's lock, so consent cannot be withdrawn between the check
        // and the add without this connection being disconnected.
        if (!current(context, policy)) return false;
        transmitting.add(connection);
        return true;
    }

    static synchronized void release(HttpURLConnection connection) {
        transmitting.remove(connection);
    }

    /**
     * A null or empty serial addresses the shared defaults entry.
     */
    private static String key(String serial) {
        return serial == null || serial.isEmpty() ? "vision.defaults"
                : "vision.camera." + serial;
    }

    static boolean hasOverride(Context context, String serial) {
        return serial != null && !serial.isEmpty()
                && Core.prefs(context).contains(key(serial));
    }

    /**
     * Uses the camera's own entry if it has one, and the defaults otherwise. fromJson gives
     * generation -1 for malformed data, which falls back to ALL with notifications on. A valid
     * entry keeps its mask and flag but takes the present consent generation.
     */
    static synchronized Policy snapshot(Context context, String serial) {
        String stored = Core.prefs(context).getString(key(hasOverride(context, serial)
                ? serial : null), "");
        long generation = consentGeneration(context);
        if (!stored.isEmpty()) {
            try {
                Policy parsed = Policy.fromJson(new JSONObject(stored));
                if (parsed.generation >= 0) {
                    return new Policy(parsed.mask, parsed.notifyChanges, generation);
                }
            } catch (JSONException ignored) {
            }
        }
        return new Policy(ALL, true, generation);
    }

    static int mask(Context context, String serial) {
        return snapshot(context, serial).mask;
    }

    static boolean changes(Context context, String serial) {
        return snapshot(context, serial).notifyChanges;
    }

    static synchronized boolean setMask(Context context, String serial, int value) {
        Policy current = snapshot(context, serial);
        return setPolicy(context, serial, value, current.notifyChanges);
    }

    static synchronized boolean setPolicy(Context context, String serial,
                                          int value, boolean notifyChanges) {
        // Example: value 16 gives 16 & ~15 = 16, so it is refused. Serials longer than 200
        // characters are refused too, and a null serial writes the defaults.
        if (!viewer(context) || (value & ~ALL) != 0
                || (serial != null && serial.length() > 200)) return false;
        Policy policy = new Policy(value, notifyChanges, consentGeneration(context));
        return Core.prefs(context).edit().putString(key(serial), policy.toJson().toString())
                .commit();
    }

    static synchronized boolean clearOverride(Context context, String serial) {
        // A null or empty serial returns false, so the defaults entry cannot be removed here.
        return viewer(context) && serial != null && !serial.isEmpty()
                && Core.prefs(context).edit().remove(key(serial)).commit();
    }

    static final class Policy {
        final int mask;
        final boolean notifyChanges;
        final long generation;

        private Policy(int mask, boolean notifyChanges, long generation) {
            this.mask = mask;
            this.notifyChanges = notifyChanges;
            this.generation = generation;
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("mask", mask).put("changes", notifyChanges)
                        .put("generation", generation);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Anything other than an Integer mask within ALL, a Boolean flag and a numeric generation
         * yields ALL, notifications on and generation -1.
         */
        static Policy fromJson(JSONObject policy) {
            return policy != null && policy.opt("mask") instanceof Integer
                    && (policy.optInt("mask") & ~ALL) == 0
                    && policy.opt("changes") instanceof Boolean
                    && policy.opt("generation") instanceof Number
                    ? new Policy(policy.optInt("mask"), policy.optBoolean("changes"),
                    policy.optLong("generation", -1))
                    : new Policy(ALL, true, -1);
        }
    }
}
