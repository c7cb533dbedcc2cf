/*
 * Keeps three fields of a camera summary JSON object in step: cameraName is the name the camera
 * reports, alias is the user's name for it, and name is the alias when that is non-empty,
 * otherwise cameraName. pair, learn and setAlias update the fields, and copy moves them between
 * objects.
 */
package com.quadanex.camery;

import org.json.JSONException;
import org.json.JSONObject;

final class CameraNames {
    private CameraNames() {}

    /**
     * Takes the reported name from the summary's own name field and the alias from the inventory
     * record; a null inventory clears the alias.
     */
    static void pair(JSONObject summary, JSONObject inventory) throws JSONException {
        String reported = summary.optString("name").trim();
        set(summary, reported, inventory == null
                ? "" : aliasFor(inventory, reported));
    }

    /**
     * Returns false without changes for a null or blank name, or when the fields already agree.
     * For example, {cameraName:"Door", alias:"", name:"Door"} with "Door" resolves to "Door" and
     * returns false.
     */
    static boolean learn(JSONObject summary, String reported) throws JSONException {
        String name = reported == null ? "" : reported.trim();
        if (name.isEmpty()) return false;
        String alias = aliasFor(summary, name);
        String resolved = alias.isEmpty() ? name : alias;
        if (summary.has("alias")
                && name.equals(summary.optString("cameraName"))
                && resolved.equals(summary.optString("name"))) return false;
        set(summary, name, alias);
        return true;
    }

    static void setAlias(JSONObject summary, String alias) throws JSONException {
        String requested = alias.trim();
        String camera = summary.optString("cameraName").trim();
        // Falls back to the current display name when no camera name has been recorded, so
        // clearing the alias still leaves a name.
        if (camera.isEmpty()) camera = summary.optString("name").trim();
        summary.put("alias", requested);
        summary.put("name", requested.isEmpty() ? camera : requested);
    }

    static void copy(JSONObject source, JSONObject destination) throws JSONException {
        if (source == destination) return;
        for (String field : new String[]{"name", "cameraName", "alias"}) {
            if (source.has(field)) destination.put(field, source.getString(field));
        }
    }

    /**
     * An explicit alias wins; otherwise a name that differs from cameraName, or from the reported
     * name when cameraName is absent, is taken as the alias. For example, {name:"Porch"} with
     * reported name "Door" gives "Porch".
     */
    private static String aliasFor(JSONObject summary, String reported) {
        if (summary.has("alias")) return summary.optString("alias").trim();
        String prior = summary.optString("name").trim();
        return prior.equals(summary.optString("cameraName", reported))
                ? "" : prior;
    }

    private static void set(JSONObject summary, String camera,
                                   String alias) throws JSONException {
        summary.put("cameraName", camera);
        summary.put("alias", alias);
        summary.put("name", alias.isEmpty() ? camera : alias);
    }
}
