/*
 * Validates small JSON control requests and applies them either to stored settings or to a live
 * android.hardware.Camera, failing with a Problem whose short code ("invalid", "unsupported",
 * "unavailable", "paused") callers can pass on. request checks the envelope, and the integer,
 * choice and bool helpers check each value. Software settings are written by storeSoftware and
 * read back with defaults by describeSoftware. Optics changes (zoom, focus, exposure) go through
 * optics, which saves each confirmed value under a per-lens "camera…" key that restore replays.
 * stageOptics instead queues values under "pendingOptics.<lens>.<op>" keys, which applyPending
 * later pushes through optics and then deletes.
 */
package com.quadanex.camery;

import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CameraControl {
    /**
     * The code is both the exception message and a field, so callers can report it without parsing
     * the message.
     */
    static final class Problem extends Exception {
        final String code;
        Problem(String code) { super(code); this.code = code; }
    }

    /**
     * The order here is the order pendingOptics and applyPending visit the ops: zoom, then focus,
     * then exposure.
     */
    private static final String[] OPTICS = new String[]{"zoom", "focus", "exposure"};

    private CameraControl() {}

    /**
     * Accepts only text of at most 2048 chars that holds exactly one JSON object with a String
     * "op", a non-null "value", an optional non-negative integer "forLens", and no other keys; for
     * example {"op":"zoom","value":3} passes, but adding "x":1 gives three keys without forLens
     * and is rejected.
     */
    static JSONObject request(String json) throws Problem {
        if (json == null || json.length() > 2048) throw new Problem("invalid");
        try {
            JSONTokener tokens = new JSONTokener(json);
            Object value = tokens.nextValue();
            // nextClean returns 0 only at the end of input, so any trailing non-space text, such
            // as a second object, makes the request invalid.
            if (!(value instanceof JSONObject) || tokens.nextClean() != 0) {
                throw new Problem("invalid");
            }
            JSONObject request = (JSONObject) value;
            // Matching the exact key count against the expected fields is what rejects unknown
            // extra keys.
            int fields = request.has("forLens") ? 3 : 2;
            if (request.length() != fields || !(request.opt("op") instanceof String)
                    || request.isNull("value")) {
                throw new Problem("invalid");
            }
            if (request.has("forLens")) {
                // The return value is discarded; the call only enforces that forLens is an integer
                // of at least 0.
                integer(request.opt("forLens"), 0, Integer.MAX_VALUE);
            }
            return request;
        } catch (JSONException e) {
            // Malformed JSON maps to the same "invalid" code as a wrong shape.
            throw new Problem("invalid");
        }
    }

    /**
     * Only Integer or Long boxes pass, so 2.0, true or "2" are rejected; the range check runs on
     * the long before the cast, so 4294967296L with maximum Integer.MAX_VALUE throws instead of
     * wrapping to 0.
     */
    static int integer(Object raw, int minimum, int maximum) throws Problem {
        if (!(raw instanceof Integer) && !(raw instanceof Long)) {
            throw new Problem("invalid");
        }
        long value = ((Number) raw).longValue();
        if (value < minimum || value > maximum) throw new Problem("invalid");
        return (int) value;
    }

    /**
     * The value must first be an integral number within int range, then one of the listed values;
     * an empty list always throws.
     */
    static int choice(Object raw, int... values) throws Problem {
        int value = integer(raw, Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (int allowed : values) if (allowed == value) return value;
        throw new Problem("invalid");
    }

    static String choice(Object raw, String... values) throws Problem {
        // allowed.equals(raw) means a non-String raw never matches, and the listed instance is
        // returned rather than raw.
        for (String allowed : values) if (allowed.equals(raw)) return allowed;
        throw new Problem("invalid");
    }

    static boolean bool(Object raw) throws Problem {
        if (!(raw instanceof Boolean)) throw new Problem("invalid");
        return (Boolean) raw;
    }

    static String orientation(Object raw) throws Problem {
        // Limits the mode to the five names rotation handles.
        return choice(raw, "auto", "portrait", "landscape",
                "reversePortrait", "reverseLandscape");
    }

    /**
     * Returns a degree value in 0..359, with clockwise choosing whether the display rotation is
     * added or subtracted. In "auto" mode it only combines the two angles, e.g. natural 90,
     * clockwise, displayRotation 270 gives (90+270+360)%360 = 0.
     */
    static int rotation(String mode, int natural, boolean clockwise,
                               int displayRotation, int width, int height) {
        int sign = clockwise ? 1 : -1;
        if ("auto".equals(mode)) {
            return (natural + sign * displayRotation + 360) % 360;
        }
        boolean portrait = "portrait".equals(mode) || "reversePortrait".equals(mode);
        boolean reverse = "reversePortrait".equals(mode) || "reverseLandscape".equals(mode);
        // At a natural angle of 0 or 180 the frame's width and height apply as given, while at 90
        // or 270 the axes swap; e.g. natural 90 with width 1920 and height 1080 counts as
        // naturally portrait.
        boolean naturallyPortrait = natural % 180 == 0
                ? height > width : width > height;
        // Turn a quarter when the requested orientation differs from the frame's own
        int base = portrait != naturallyPortrait
                ? natural + sign * 90 : natural;
        // The +360 keeps counter-clockwise results non-negative: natural 0, "landscape", sign -1,
        // naturally portrait gives base -90 and (-90+0+360)%360 = 270. A reverse mode adds a half
        // turn, e.g. "reverseLandscape" at natural 90, sign -1 gives base 0 and then 180.
        return (base + (reverse ? 180 : 0) + 360) % 360;
    }

    /**
     * Returns false without writing anything for ops it does not handle, so callers can route them
     * elsewhere. Every value is checked before its put, and a Problem thrown midway skips apply,
     * so nothing from that call is written.
     */
    static boolean storeSoftware(SharedPreferences preferences, String op,
                                        Object raw, int camera) throws Problem {
        SharedPreferences.Editor edit = preferences.edit();
        switch (op) {
            case "recording":
                edit.putBoolean("continuous",
                        "continuous".equals(choice(raw, "events", "continuous"))); break;
            case "detection":
                String detection = choice(raw, "motion", "person", "off");
                CameryFix.changed(edit, detection);
                edit.putString("detectionMode", detection); break;
            case "sensitivity":
                edit.putInt("sensitivity", choice(raw, 15, 35, 75)); break;
            case "zones":
                // Kept per camera index under "zones.<camera>" within 1..0xffff; describeSoftware
                // falls back to 0xffff when unset.
                edit.putInt("zones." + camera, integer(raw, 1, 0xffff)); break;
            case "storageMiB":
                edit.putInt("storageMiB", choice(raw, 128, 512, 1024, 4096)); break;
            case "schedule":
                if (!(raw instanceof JSONObject)) throw new Problem("invalid");
                JSONObject schedule = (JSONObject) raw;
                // All four keys are read through opt and checked, so with exactly four keys any
                // unknown key replaces a required one and fails as a null read.
                if (schedule.length() != 4) throw new Problem("invalid");
                boolean enabled = bool(schedule.opt("enabled"));
                // When the schedule is enabled, days must be at least 1; when it is disabled, 0 is
                // allowed. start and end are each checked on their own within 0..1439.
                int days = integer(schedule.opt("days"), enabled ? 1 : 0, 0x7f);
                int start = integer(schedule.opt("start"), 0, 1439);
                int end = integer(schedule.opt("end"), 0, 1439);
                edit.putBoolean("scheduleEnabled", enabled)
                        .putInt("scheduleDays", days)
                        .putInt("scheduleStart", start)
                        .putInt("scheduleEnd", end); break;
            default: return false;
        }
        // Reached only after every check for the op has passed.
        edit.apply();
        return true;
    }

    static void describeSoftware(JSONObject state, SharedPreferences preferences,
                                        int camera) throws JSONException {
        // The defaults used when nothing is stored are "events", "off", 35, 0xffff, 512, and a
        // disabled schedule with days 0x7f, start 0 and end 0.
        state.put("recording", preferences.getBoolean("continuous", false)
                ? "continuous" : "events")
                .put("detection", preferences.getString("detectionMode", "off"))
                .put("sensitivity", preferences.getInt("sensitivity", 35))
                .put("zones", preferences.getInt("zones." + camera, 0xffff))
                .put("storageMiB", preferences.getInt("storageMiB", 512))
                .put("schedule", new JSONObject()
                        .put("enabled", preferences.getBoolean("scheduleEnabled", false))
                        .put("days", preferences.getInt("scheduleDays", 0x7f))
                        .put("start", preferences.getInt("scheduleStart", 0))
                        .put("end", preferences.getInt("scheduleEnd", 0)));
    }

    /**
     * Lists each camera as {id, facing}. If counting the cameras throws, it returns an empty
     * array; a camera whose info query throws is skipped, so ids may have gaps. Any facing other
     * than front or back is labelled "external".
     */
    static JSONArray lenses() throws JSONException {
        JSONArray lenses = new JSONArray();
        int count;
        try { count = Camera.getNumberOfCameras(); }
        catch (RuntimeException e) { return lenses; }
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try { Camera.getCameraInfo(id, info); } catch (RuntimeException e) { continue; }
            String label = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? "front" : info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? "back" : "external";
            lenses.put(new JSONObject().put("id", id).put("facing", label));
        }
        return lenses;
    }

    /**
     * Trims the ratio list to indexes 0..getMaxZoom, so its size equals the number of valid zoom
     * indexes; e.g. max zoom 3 with five ratios keeps the first four. The list is empty when zoom
     * is unsupported, when max zoom is 0, or when fewer than maxZoom+1 ratios are reported.
     */
    private static List<Integer> zooms(Camera.Parameters parameters) {
        if (parameters == null || !parameters.isZoomSupported()
                || parameters.getMaxZoom() <= 0) return Collections.emptyList();
        List<Integer> ratios = parameters.getZoomRatios();
        return ratios == null || ratios.size() <= parameters.getMaxZoom()
                ? Collections.emptyList() : ratios.subList(0, parameters.getMaxZoom() + 1);
    }

    private static List<String> focuses(Camera.Parameters parameters) {
        List<String> modes = parameters == null ? null : parameters.getSupportedFocusModes();
        return modes == null ? Collections.emptyList() : modes;
    }

    /**
     * Only auto and macro modes allow an autoFocus pass; this gates refocus and the cancel before
     * a mode switch.
     */
    private static boolean canRefocus(String mode) {
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
    }

    /**
     * Each group is read in its own try, so a driver that throws for one group leaves only that
     * group at its defaults. Null parameters give empty lists, zero values and an empty focus
     * string. zoom is an index into zoomRatios and is 0 when there are no ratios.
     */
    static void describeOptics(JSONObject state,
                                      Camera.Parameters parameters) throws JSONException {
        List<Integer> zooms = Collections.emptyList();
        List<String> focusModes = Collections.emptyList();
        String focus = null;
        int zoom = 0;
        int minExposure = 0;
        int maxExposure = 0;
        int exposure = 0;
        float exposureStep = 0;
        if (parameters != null) {
            try {
                List<Integer> ratios = zooms(parameters);
                zoom = ratios.isEmpty() ? 0 : parameters.getZoom();
                zooms = ratios;
            } catch (RuntimeException ignored) {
            }
            try {
                focus = parameters.getFocusMode();
                focusModes = focuses(parameters);
            } catch (RuntimeException ignored) {
            }
            try {
                minExposure = parameters.getMinExposureCompensation();
                maxExposure = parameters.getMaxExposureCompensation();
                exposure = parameters.getExposureCompensation();
                exposureStep = parameters.getExposureCompensationStep();
            } catch (RuntimeException ignored) {
            }
        }
        // A non-finite exposure step is reported as 0, because org.json rejects NaN and infinite
        // numbers.
        state.put("zoomRatios", new JSONArray(zooms))
                .put("zoom", zoom)
                .put("focusModes", new JSONArray(focusModes))
                .put("focus", focus == null ? "" : focus)
                .put("canRefocus", canRefocus(focus))
                .put("exposureStep", Float.isFinite(exposureStep) ? exposureStep : 0)
                .put("exposureMin", minExposure)
                .put("exposureMax", maxExposure)
                .put("exposure", exposure);
    }

    /**
     * Each op checks its value against the current Parameters, sets it only if it differs, then
     * re-reads the camera's parameters; if the driver kept another value, the op fails as
     * "unavailable". Only confirmed values are saved, under cameraZoom, cameraFocus or
     * cameraExposure plus ".<lens>", which restore replays. refocus is never saved.
     */
    static void optics(Camera camera, SharedPreferences prefs, int lens,
                              String op, Object raw) throws Problem {
        if (camera == null) throw new Problem("unavailable");
        Camera.Parameters parameters = camera.getParameters();
        switch (op) {
            case "zoom": {
                List<Integer> zooms = zooms(parameters);
                if (zooms.isEmpty()) throw new Problem("unsupported");
                // The value is a zoom index, not a ratio: with four ratios only 0..3 are accepted.
                int zoom = integer(raw, 0, zooms.size() - 1);
                if (parameters.getZoom() != zoom) {
                    parameters.setZoom(zoom);
                    camera.setParameters(parameters);
                }
                // The re-read catches a driver that silently keeps the old zoom after
                // setParameters.
                if (camera.getParameters().getZoom() != zoom) {
                    throw new Problem("unavailable");
                }
                prefs.edit().putInt("cameraZoom." + lens, zoom).apply();
                return;
            }
            case "focus": {
                if (!(raw instanceof String)) throw new Problem("invalid");
                String focus = (String) raw;
                if (!focuses(parameters).contains(focus)) throw new Problem("unsupported");
                if (!focus.equals(parameters.getFocusMode())) {
                    // Cancelling before leaving auto or macro mode stops any focus pass still
                    // running under the old mode.
                    if (canRefocus(parameters.getFocusMode())) camera.cancelAutoFocus();
                    parameters.setFocusMode(focus);
                    camera.setParameters(parameters);
                }
                if (!focus.equals(camera.getParameters().getFocusMode())) {
                    throw new Problem("unavailable");
                }
                prefs.edit().putString("cameraFocus." + lens, focus).apply();
                return;
            }
            case "refocus":
                // Only true is accepted; false is invalid rather than a no-op. The autoFocus
                // result is ignored.
                if (!bool(raw)) throw new Problem("invalid");
                if (!canRefocus(parameters.getFocusMode())) throw new Problem("unsupported");
                camera.autoFocus((focused, sensor) -> {});
                return;
            case "exposure": {
                int low = parameters.getMinExposureCompensation();
                int high = parameters.getMaxExposureCompensation();
                // Exposure is unsupported unless the range is non-empty and the step is positive;
                // raw must then lie within low..high inclusive.
                if (high <= low
                        || parameters.getExposureCompensationStep() <= 0) {
                    throw new Problem("unsupported");
                }
                int exposure = integer(raw, low, high);
                if (parameters.getExposureCompensation() != exposure) {
                    parameters.setExposureCompensation(exposure);
                    camera.setParameters(parameters);
                }
                if (camera.getParameters().getExposureCompensation() != exposure) {
                    throw new Problem("unavailable");
                }
                prefs.edit().putInt("cameraExposure." + lens, exposure).apply(); return;
            }
            default: throw new Problem("unsupported");
        }
    }

    /**
     * Checks a value against the zoomRatios, focusModes and exposure fields that describeOptics
     * writes into lensState, and stores it in a pending key for applyPending; with a null
     * lensState it uses looser fixed limits. refocus, torch and siren cannot be queued and fail as
     * "paused".
     */
    static void stageOptics(SharedPreferences preferences, int lens, String op,
                                   Object raw, JSONObject lensState) throws Problem {
        String key = "pendingOptics." + lens + "." + op;
        switch (op) {
            case "zoom": {
                JSONArray ratios = lensState == null ? null
                        : lensState.optJSONArray("zoomRatios");
                // A known empty ratio list means zoom is unsupported; a missing list allows any
                // non-negative index, which optics checks later against the real camera.
                if (ratios != null && ratios.length() == 0) throw new Problem("unsupported");
                preferences.edit()
                        .putInt(key, integer(raw, 0, ratios == null ? Integer.MAX_VALUE : ratios.length() - 1))
                        .apply(); return;
            }
            case "focus": {
                if (!(raw instanceof String)) throw new Problem("invalid");
                String focus = (String) raw;
                JSONArray modes = lensState == null ? null
                        : lensState.optJSONArray("focusModes");
                if (modes == null) {
                    // Without a mode list, the focus must be one of the Android focus-mode names
                    // listed; choice throws "invalid" for anything else.
                    choice(focus, "auto", "continuous-video", "continuous-picture",
                            "macro", "fixed", "infinity", "edof");
                } else {
                    boolean found = false;
                    for (int index = 0; index < modes.length(); index++) {
                        found |= focus.equals(modes.optString(index));
                    }
                    if (!found) throw new Problem("unsupported");
                }
                preferences.edit().putString(key, focus).apply(); return;
            }
            case "exposure":
                // optInt gives 0 for a missing key, so a lensState without exposureMin and
                // exposureMax yields 0..0, which high <= low rejects. With no lensState at all,
                // the whole int range is allowed.
                int low = lensState == null ? Integer.MIN_VALUE : lensState.optInt("exposureMin");
                int high = lensState == null ? Integer.MAX_VALUE : lensState.optInt("exposureMax");
                if (high <= low || (lensState != null
                        && lensState.optDouble("exposureStep", 0) <= 0)) {
                    throw new Problem("unsupported");
                }
                preferences.edit().putInt(key, integer(raw, low, high)).apply(); return;
            case "refocus": throw new Problem("paused");
            case "torch": throw new Problem("paused");
            case "siren": throw new Problem("paused");
            default: throw new Problem("unsupported");
        }
    }

    static JSONObject pendingOptics(SharedPreferences preferences,
                                           int lens) throws JSONException {
        JSONObject pending = new JSONObject();
        // Includes only the ops that have a queued value: focus as a String and the others as
        // ints.
        for (String op : OPTICS) {
            String key = "pendingOptics." + lens + "." + op;
            if (preferences.contains(key)) {
                pending.put(op, "focus".equals(op) ? preferences.getString(key, "")
                        : preferences.getInt(key, 0));
            }
        }
        return pending;
    }

    /**
     * Every queued op is removed after its attempt, whether or not it succeeded, so a failing
     * value appears once in the returned array and is not retried. A null camera makes every
     * queued op fail as "unavailable" and still clears it.
     */
    static JSONArray applyPending(Camera camera, SharedPreferences preferences,
                                         int lens) throws JSONException {
        JSONObject pending = pendingOptics(preferences, lens);
        JSONArray unsupported = new JSONArray();
        for (String op : OPTICS) {
            if (!pending.has(op)) continue;
            try {
                optics(camera, preferences, lens, op, pending.get(op));
            } catch (Problem | RuntimeException e) {
                unsupported.put(op);
            }
            preferences.edit().remove("pendingOptics." + lens + "." + op).apply();
        }
        return unsupported;
    }

    static void restore(Camera camera, SharedPreferences prefs, int lens) {
        for (String op : Arrays.asList("zoom", "focus", "exposure")) {
            // Capitalising the op rebuilds the key optics saves, e.g. "zoom" with lens 1 gives
            // "cameraZoom.1".
            String key = "camera" + Character.toUpperCase(op.charAt(0))
                    + op.substring(1) + "." + lens;
            if (!prefs.contains(key)) continue;
            Object value = "focus".equals(op) ? prefs.getString(key, "")
                    : prefs.getInt(key, 0);
            try {
                // Failures are ignored so that one rejected setting does not stop the rest; on
                // success optics writes the same value back to its key.
                optics(camera, prefs, lens, op, value);
            } catch (Problem | RuntimeException ignored) {
            }
        }
    }
}
