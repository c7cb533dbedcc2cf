/*
 * Links one shared clip URI to the camera that produced it and to a digest of that camera's id, fp
 * and token, so each later step can check that the viewer's access still holds. pin makes the
 * transfer; prepare returns either the original or a watermarked copy. chooseDestination stores
 * the request in preferences under the current task's key and opens the document picker. save or
 * cancelSave then takes that record back, removing it so it is used only once, and either copies
 * the clip on a background thread or deletes it.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClipTransfer {
    /**
     * A single thread runs saves one at a time, in the order they are submitted.
     */
    private static final ExecutorService saves = Executors.newSingleThreadExecutor();
    final Uri original;
    private final String camera;
    /**
     * Digest of the device fields as they stood when the transfer was made.
     */
    private final String binding;

    private ClipTransfer(Uri original, String camera, String binding) {
        this.original = original;
        this.camera = camera;
        this.binding = binding;
    }

    static ClipTransfer pin(Context context, File source, String name, JSONObject device)
        throws IOException {
        // Missing device fields become empty strings through optString, so the digest is still
        // computed.
        return new ClipTransfer(ClipShare.prepare(context, source, name),
            device.optString("id"), binding(device));
    }

    private static String binding(JSONObject device) {
        // Changing any of id, fp or token gives a different digest, which makes marked throw.
        return Access.digest("clip-copy", device.optString("id"), device.optString("fp"),
            device.optString("token"));
    }

    /** Throws unless the selected device still belongs to this viewer and clip access is allowed;
     * otherwise tells whether the camera requires a watermark. */
    private boolean marked(Context context) throws IOException {
        // Only the viewer role passes; a missing role reads as the empty string and falls through
        // to the throw.
        if ("viewer".equals(Core.prefs(context).getString("role", ""))) {
            JSONArray cams = Core.cams(context);
            for (int i = 0; i < cams.length(); i++) {
                JSONObject device = cams.optJSONObject(i);
                // The first device matching id and digest, with clip access allowed, decides
                // whether a watermark is needed.
                if (device != null && camera.equals(device.optString("id"))
                    && binding.equals(binding(device))
                    && Access.allowViewer(context, device, "clip"))
                    return CameraWatermark.required(context, camera);
            }
        }
        throw new IOException("Recording access changed");
    }

    /** Produces the one copy which may leave the app, watermarked when the camera requires it. */
    Uri prepare(Context context, BooleanSupplier live) throws IOException {
        if (!live.getAsBoolean()) throw new IOException("Cancelled");
        // When no watermark is required, the original link is shared unchanged.
        if (!marked(context)) return original;
        Uri marked = ClipShare.stamped(context, original, live);
        try {
            // Access is checked again after the slow write, since the camera list or its watermark
            // rule may have changed meanwhile.
            if (live.getAsBoolean() && marked(context)) return marked;
        } catch (IOException e) {
            ClipShare.discard(context, marked);
            throw e;
        }
        // Reached when cancelled or when a watermark is no longer required; the stamped copy is
        // dropped, and the original is returned only if still live.
        ClipShare.discard(context, marked);
        if (!live.getAsBoolean()) throw new IOException("Cancelled");
        return original;
    }

    /** True when an existing temporary copy still has the state which created it. */
    boolean valid(Context context, Uri candidate) throws IOException {
        // If a watermark is required, a valid candidate must differ from the original, meaning it
        // is the stamped copy; if not, it must equal the original.
        return marked(context) == !original.equals(candidate);
    }

    void discard(Context context, Uri candidate) {
        // A null candidate is passed to ClipShare.discard, which ignores it, so only the original
        // is deleted.
        if (!original.equals(candidate)) ClipShare.discard(context, candidate);
        ClipShare.discard(context, original);
    }

    /** Keeps a validated handle until the document picker returns. It holds no disk path
     * and is useless for another camera or another trusted-viewer key. */
    void chooseDestination(Main main, String name) throws JSONException, IOException {
        String pending = pending(main);
        // Clears any earlier pending request for this task and deletes its copy first.
        cancelSave(main);
        String record = new JSONObject()
            .put("source", original.toString()).put("camera", camera)
            .put("binding", binding).toString();
        // commit writes synchronously, so the record exists before the picker returns; a failed
        // write aborts the export.
        if (!main.p().edit().putString(pending, record).commit())
            throw new IOException("Document picker");
        try {
            main.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("video/mp4")
                .putExtra(Intent.EXTRA_TITLE, name), 65);
        } catch (RuntimeException e) {
            // If the picker cannot start, the stored record and its copy are removed.
            cancelSave(main);
            throw e;
        }
    }

    /**
     * One pending export per task, keyed by task id.
     */
    private static String pending(Main main) { return "clipExport." + main.getTaskId(); }

    private static ClipTransfer take(Main main) {
        SharedPreferences prefs = main.p();
        String key = pending(main);
        String record = prefs.getString(key, "");
        if (record.isEmpty()) return null;
        // The record is removed before parsing, so a malformed entry cannot be picked up again.
        prefs.edit().remove(key).apply();
        try {
            JSONObject value = new JSONObject(record);
            return new ClipTransfer(Uri.parse(value.getString("source")),
                value.getString("camera"), value.getString("binding"));
        } catch (JSONException e) { return null; }
    }

    /** Prevents retaining the secure cache file after the picker is cancelled or a grant fails. */
    static void cancelSave(Main main) {
        ClipTransfer transfer = take(main);
        if (transfer != null) transfer.discard(main, null);
    }

    static void save(Main main, Uri destination) {
        ClipTransfer transfer = take(main);
        // A null destination, such as a cancelled picker, discards the pending copy and asks the
        // user to reopen the recording.
        if (transfer == null || destination == null) {
            // Fail closed if a destination is selected with a stale/malformed request.
            if (transfer != null) transfer.discard(main, null);
            main.toast(main.t("Vuelve a abrir la grabación para guardar una copia.",
                "Torna a obrir la gravació per desar-ne una còpia.",
                "Reopen the recording to save a copy."));
            return;
        }
        // The background job uses the application context, since the activity may be destroyed
        // before it finishes.
        Context context = main.getApplicationContext();
        main.toast(main.t("Preparando la copia…", "Preparant la còpia…", "Preparing your copy…"));
        saves.execute(() -> {
            Uri copy = null;
            boolean saved = false;
            try {
                // Here live is always true, so prepare fails only on access changes or I/O errors.
                copy = transfer.prepare(context, () -> true);
                // A copy finishes only while this exact content URI is current.
                if (!transfer.valid(context, copy)) throw new IOException("Recording access changed");
                try (InputStream in = new FileInputStream(ClipShare.file(context, copy));
                    OutputStream out = context.getContentResolver().openOutputStream(destination, "wt")) {
                    if (out == null) throw new IOException("Document provider");
                    Watch.copy(in, out);
                }
                saved = true;
            } catch (Exception ignored) {
            } finally {
                // Both the temporary copy and the original are deleted whether the save succeeded
                // or not; copy stays null if prepare threw.
                transfer.discard(context, copy);
            }
            boolean result = saved;
            // The result toast is skipped if the activity has been destroyed in the meantime.
            main.runOnUiThread(() -> { if (!main.isDestroyed()) main.toast(result
                ? main.t("Copia guardada", "Còpia desada", "Copy saved")
                : main.t("No se pudo guardar la copia. Vuelve a intentarlo.",
                    "No s’ha pogut desar la còpia. Torna-ho a provar.",
                    "Could not save your copy. Try again.")); });
        });
    }
}
