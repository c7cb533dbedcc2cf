/*
 * Uploads recorded clips to a Google Drive folder through a relay service, and builds the settings
 * rows that connect or disconnect that folder for the local camera or a remote one. The
 * destination (service URL, key, folder and a "since" time) is stored as JSON under one preference
 * key, and the presence of that key is what turns syncing on. sync runs at most one background
 * thread, which hands each eligible clip to transfer: reserve an id, start a session, stream the
 * file with PUT, then compare id, size and MD5 before recording the upload and deleting the file.
 * change replaces the destination only when no eligible clips remain. It is synchronized on the
 * class, as is transfer's final commit block. Failures set "cloudIssue" and back off for 30
 * seconds.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class CloudDrive {
    /**
     * ROOT prefixes every relay endpoint (start, camera, choose), and ROOT + "camera" is the only
     * service URL change accepts; KEY holds the destination JSON.
     */
    private static final String ROOT = "https://recordings.example/api/camery/drive/", KEY = "drive.destination.v1";
    /**
     * Set by sync before it starts a thread and cleared in that thread's finally, so two upload
     * threads never run at once.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Deadline in elapsedRealtime milliseconds before sync may run again; 0 means no backoff.
     */
    private static volatile long retry;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("camery", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // Only the presence of the key counts, not whether its JSON is usable.
        return prefs(c).contains(KEY);
    }

    private static JSONObject config(Context c) throws Exception {
        // With no stored destination this is an empty object, so getString calls on it throw and
        // optString calls return "".
        return new JSONObject(prefs(c).getString(KEY, "{}"));
    }

    private static boolean eligible(JSONObject destination, File file) {
        // A clip qualifies only if it is a regular file whose name-derived time is at or after
        // "since"; with "since" absent, only a time equal to Long.MAX_VALUE would pass.
        return file.isFile() && ClipPage.timeOf(file.getName()) >= destination.optLong("since", Long.MAX_VALUE);
    }

    static JSONObject state(Context c, JSONObject o) {
        // Any exception, such as unparsable stored JSON, is swallowed, and o is returned with
        // whatever was put before the failure.
        try {
            o.put("cloudFolder", config(c).optString("folder"))
                    .put("cloudIssue", prefs(c).getString("cloudIssue", ""));
        } catch (Exception ignored) {
        }
        return o;
    }

    private static boolean validId(String s) {
        // Accepts 10 to 160 characters from letters, digits, '_' and '-'; a 9-character id fails.
        // Used for folder ids and reserved upload ids.
        return s.matches("[A-Za-z0-9_-]{10,160}");
    }

    /**
     * Returns false for paths it does not handle and true once a destination change is stored;
     * failures surface as exceptions.
     */
    static synchronized boolean change(Context c, String path, Object value) throws Exception {
        if (path.equals("drive.destination") || path.equals("drive.destinationOff")) {
            JSONObject previous = config(c);
            // A new destination gets "since" set to now and turning off disables sync, so clips
            // still eligible here would never upload; the change is refused until they are gone.
            if (enabled(c)) {
                for (File file : Core.files(c))
                    if (eligible(previous, file))
                        throw new IOException("Pending recordings");
            }
            SharedPreferences.Editor editor = prefs(c).edit();
            if (path.endsWith("Off")) {
                // If this disconnect call throws, the preferences are left untouched and the
                // destination stays active.
                if ((ROOT + "camera").equals(previous.optString("service")))
                    call(previous, new JSONObject().put("action", "disconnect"));
                // commit rather than apply so a failed write becomes an exception instead of a
                // silent loss.
                if (!editor.remove(KEY).remove("cloudIssue").commit())
                    throw new IOException();
                return true;
            }
            // String.valueOf accepts both a JSON string and a JSONObject, whose toString is its
            // JSON text.
            JSONObject next = new JSONObject(String.valueOf(value));
            String service = next.getString("service"), folder = next.getString("folder"), key = next.getString("key");
            // The key must be exactly 43 characters from the same alphabet as validId.
            if (!service.equals(ROOT + "camera") || !validId(folder) || !key.matches("[A-Za-z0-9_-]{43}"))
                throw new IOException("Invalid destination");
            // Rebuilt from the checked fields only, with "since" set to now, so only clips timed
            // from this moment on become eligible.
            next = new JSONObject().put("service", service).put("key", key).put("folder", folder)
                    .put("since", System.currentTimeMillis());
            // The relay must answer the check with the same folder; otherwise nothing is stored.
            if (!folder.equals(call(next, new JSONObject().put("action", "check")).optString("folder")))
                throw new IOException("Folder not confirmed");
            if (!editor.putString(KEY, next.toString()).remove("cloudIssue").commit())
                throw new IOException();
            // Clears any backoff so the next sync starts immediately with the new destination.
            retry = 0;
            return true;
        }
        return false;
    }

    private static HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection result = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are handled by hand in call so their target can be checked first.
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(12000);
        result.setReadTimeout(30000);
        return result;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // Reads the whole response as text, enforcing a size cap.
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Caps the body at 32,000 bytes: with 30,000 already read, a further 4,096-byte
                // read makes 34,096 and throws.
                if (out.size() + read > 32_000)
                    throw new IOException();
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Posts request with the destination's key and folder added, following one checked redirect; a
     * reply carrying "error" becomes an IOException with that message.
     */
    private static JSONObject call(JSONObject destination, JSONObject request) throws Exception {
        // This mutates the caller's request object, so transfer can reuse its start object with
        // key and folder already set.
        request.put("key", destination.getString("key")).put("folder", destination.getString("folder"));
        HttpURLConnection connection = connection(destination.getString("service"));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes("UTF-8"));
            }
            int result = connection.getResponseCode();
            // redirects are only followed to the Apps Script content host
            if (result == HttpURLConnection.HTTP_MOVED_TEMP || result == HttpURLConnection.HTTP_SEE_OTHER) {
                // Only 302 and 303 are followed. The new connection is never set to POST, so the
                // follow-up request is a plain GET.
                URL redirect = new URL(connection.getHeaderField("Location"));
                if (!"https".equals(redirect.getProtocol()) || !"script.googleusercontent.com".equals(redirect.getHost())
                        || redirect.getUserInfo() != null || redirect.getPort() != -1)
                    throw new IOException();
                // The first connection is closed here, and the finally block closes the
                // replacement.
                connection.disconnect();
                connection = connection(redirect.toString());
            }
            JSONObject out = new JSONObject(body(connection));
            if (out.has("error"))
                throw new IOException(out.optString("error"));
            return out;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns whether syncing is enabled, not whether work began: it still returns true when
     * skipped for backoff or because a thread is already running.
     */
    static boolean sync(Context context) {
        if (!enabled(context))
            return false;
        long now = SystemClock.elapsedRealtime();
        if (now < retry || !busy.compareAndSet(false, true))
            return true;
        // Only the application context is captured by the thread, not the caller's context.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject destination = config(app);
                File[] files = Core.files(app);
                // The first failing transfer throws out of the loop, leaving later files for the
                // next sync after the backoff.
                for (int i = files.length - 1; i >= 0; i--)
                    if (eligible(destination, files[i]))
                        transfer(app, destination, files[i]);
                // Reached only when every eligible file transferred without error.
                prefs(app).edit().remove("cloudIssue").apply();
            } catch (Exception e) {
                prefs(app).edit().putString("cloudIssue", "pending").apply();
                // The backoff uses elapsedRealtime, so wall-clock changes do not shorten or extend
                // it.
                retry = SystemClock.elapsedRealtime() + 30_000;
            } finally {
                busy.set(false);
            }
        }, "Camery Drive").start();
        return true;
    }

    private static void transfer(Context context, JSONObject destination, File file) throws Exception {
        // The pending key ties a reserved id to both folder and file name, so a retry after a
        // failure reuses that id instead of reserving a new one.
        String name = file.getName(), pending = "cloudTarget." + destination.getString("folder") + "." + name;
        String id = prefs(context).getString(pending, "");
        if (id.isEmpty()) {
            JSONObject reserved = call(destination, new JSONObject().put("action", "reserve"));
            id = reserved.getString("id");
            // The id must be stored before any upload; if the commit fails, nothing is sent.
            if (!validId(id) || !prefs(context).edit().putString(pending, id).commit())
                throw new IOException();
        }
        long size = file.length();
        JSONObject start = new JSONObject().put("id", id).put("name", name).put("size", size).put("action", "start");
        JSONObject uploaded = call(destination, start);
        // When the relay returns no session, there is no upload step and the start reply itself is
        // verified.
        if (uploaded.has("session")) {
            URL session = new URL(uploaded.getString("session"));
            // The session URL must be https on that host with the default port and no user info.
            if (!"https".equals(session.getProtocol()) || !"www.googleapis.com".equals(session.getHost())
                    || session.getPort() != -1 || session.getUserInfo() != null)
                throw new IOException();
            HttpURLConnection connection = connection(session.toString());
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the file size as the length instead of buffering
                // the whole file in memory.
                connection.setFixedLengthStreamingMode(size);
                connection.setRequestProperty("Content-Type", "video/mp4");
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
                // Any status outside 200 to 299 fails the transfer.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException();
            } finally {
                connection.disconnect();
            }
            // start still carries id, name, size, key and folder; only the action changes.
            uploaded = call(destination, start.put("action", "verify"));
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        for (byte b : digest.digest())
            actual.append(String.format(Locale.US, "%02x", b & 0xff));
        // optLong's default of -1 can never equal a file length, so a missing size fails
        // verification.
        if (!id.equals(uploaded.optString("id")) || uploaded.optLong("size", -1) != size
                || !actual.toString().equalsIgnoreCase(uploaded.optString("md5")))
            throw new IOException("Verification");
        // Holding the same lock as change means the destination cannot change between this check
        // and the delete.
        synchronized (CloudDrive.class) {
            // Reconnecting stores a new "since", so the stored JSON text differs from the copy
            // this sync read at its start.
            if (!destination.toString().equals(prefs(context).getString(KEY, "")))
                throw new IOException("Destination changed");
            Events.get(context).uploaded(name);
            // The file is deleted only after the upload record commits; if either step fails, the
            // pending id stays for the next attempt.
            if (!prefs(context).edit().putString("uploaded.cloud:" + destination.getString("folder") + "." + name, id)
                    .commit() || !file.delete())
                throw new IOException();
            prefs(context).edit().remove(pending).apply();
        }
    }

    /**
     * Returns a copy with account and folder entries for the connected folder, leaving values
     * unmodified; if disabled or on any error, values itself is returned.
     */
    static Map<String, ?> catalog(Context c, Map<String, ?> values) {
        if (!enabled(c))
            return values;
        try {
            String folder = config(c).getString("folder");
            Map<String, Object> result = new HashMap<>(values);
            result.put("account", "cloud:" + folder);
            result.put("folder.cloud:" + folder, folder);
            return result;
        } catch (Exception ignored) {
            return values;
        }
    }

    static void local(Main main) {
        ui(main, null, state(main, new JSONObject()));
    }

    static void remote(RemoteDeviceSettings settings) {
        ui(settings.main, settings, settings.state().optJSONObject("drive"));
    }

    /**
     * Unlike call, this neither follows redirects nor checks an "error" field; callers validate
     * the fields they read.
     */
    private static JSONObject rpc(String action, JSONObject request) throws Exception {
        HttpURLConnection connection = connection(ROOT + action);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes("UTF-8"));
            }
            return new JSONObject(body(connection));
        } finally {
            connection.disconnect();
        }
    }

    private static void ui(Main main, RemoteDeviceSettings settings, JSONObject state) {
        String folder = state == null ? "" : state.optString("cloudFolder");
        // Each camera gets its own login key: "local", or the remote camera's id.
        String pending = "drive.login." + (settings == null ? "local" : settings.cam.optString("id"));
        boolean login = prefs(main).contains(pending);
        add(main, settings, login ? main.t("Completar conexión con Google",
                "Completa la connexió amb Google", "Finish connecting Google")
                : (folder.isEmpty() ? main.t("Conectar Google Drive", "Connecta Google Drive", "Connect Google Drive")
                : main.t("Cambiar cuenta de Drive", "Canvia el compte de Drive", "Change Drive account")),
                folder.isEmpty() ? "Google Drive" : main.t("Carpeta de grabaciones conectada",
                        "Carpeta de gravacions connectada", "Recording folder connected"), () -> {
                    new Thread(() -> {
                        try {
                            String key = prefs(main).getString(pending, "");
                            // The connection takes two taps: the first gets a key and opens the
                            // chooser page in a browser, and the next checks which folder was
                            // chosen.
                            if (key.isEmpty()) {
                                JSONObject started = rpc("start", new JSONObject());
                                String value = started.getString("key"), url = started.getString("url");
                                // The key must be 43 characters and the URL must start with ROOT +
                                // "choose?t=" before the browser is opened.
                                if (!value.matches("[a-zA-Z0-9_-]{43}") || !url.startsWith(ROOT + "choose?t="))
                                    throw new IOException();
                                // The key is committed before the browser opens so the next tap
                                // finds it.
                                if (!prefs(main).edit().putString(pending, value).commit())
                                    throw new IOException();
                                main.runOnUiThread(() -> main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                                return;
                            }
                            String target = rpc("camera", new JSONObject().put("action", "check").put("key", key))
                                    .optString("folder");
                            // Until a folder has been chosen, the check gives no valid id and the
                            // tap ends in the pending toast.
                            if (!validId(target))
                                throw new IOException("pending");
                            JSONObject destination = new JSONObject().put("service", ROOT + "camera")
                                    .put("key", key).put("folder", target);
                            // Locally, change applies the destination and the login key is
                            // dropped; for a remote camera the destination is sent, and the key is
                            // dropped in the send callback.
                            if (settings == null) {
                                change(main, "drive.destination", destination);
                                prefs(main).edit().remove(pending).apply();
                                main.runOnUiThread(main::settings);
                            } else {
                                main.runOnUiThread(() -> {
                                    // If the remote screen is gone or busy, nothing is sent and
                                    // the login key remains for another tap.
                                    if (settings.active() && !settings.busy())
                                        settings.send("drive.destination", destination,
                                                accepted -> prefs(main).edit().remove(pending).apply());
                                });
                            }
                        } catch (Exception e) {
                            // Every failure, whether network, validation or a folder not yet
                            // chosen, shows this same message.
                            main.runOnUiThread(() -> Toast.makeText(main, main.t(
                                            "Conexión pendiente. Comprueba la autorización de Google y vuelve a intentarlo.",
                                            "Connexió pendent. Comprova l’autorització de Google i torna-ho a provar.",
                                            "Connection pending. Check Google authorization and try again."),
                                    Toast.LENGTH_LONG).show());
                        }
                    }, "Camery Google Drive").start();
                });
        if (login)
            add(main, settings, main.t("Cancelar conexión", "Cancel·la la connexió", "Cancel connection"), "", () -> {
                // The key is read before removal so the relay can be told to disconnect it; that
                // call runs in the background and its failures are ignored.
                String key = prefs(main).getString(pending, "");
                prefs(main).edit().remove(pending).apply();
                new Thread(() -> {
                    try {
                        rpc("camera", new JSONObject().put("key", key).put("action", "disconnect"));
                    } catch (Exception ignored) {
                    }
                }).start();
                if (settings == null)
                    main.settings();
                else
                    settings.refresh();
            });
        if (!folder.isEmpty()) {
            add(main, settings, main.t("Abrir carpeta", "Obrir carpeta", "Open folder"), "", () ->
                    main.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://drive.google.com/drive/folders/" + folder))));
            add(main, settings, main.t("Desconectar Drive", "Desconnecta Drive", "Disconnect Drive"), "", () ->
                    new AlertDialog.Builder(main).setMessage(main.t(
                                    "¿Desconectar esta cámara de Drive?", "Vols desconnectar aquesta càmera de Drive?",
                                    "Disconnect this camera from Drive?"))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (d, w) -> {
                                // A remote camera is sent the off request. Locally, change runs
                                // off the UI thread since it may call the relay, and any exception
                                // is reported as pending uploads.
                                if (settings != null)
                                    settings.send("drive.destinationOff", JSONObject.NULL);
                                else
                                    new Thread(() -> {
                                        try {
                                            change(main, "drive.destinationOff", JSONObject.NULL);
                                            main.runOnUiThread(main::settings);
                                        } catch (Exception e) {
                                            main.runOnUiThread(() -> Toast.makeText(main,
                                                    main.t("Hay subidas pendientes", "Hi ha pujades pendents",
                                                            "Uploads pending"), Toast.LENGTH_LONG).show());
                                        }
                                    }).start();
                            }).show());
        }
    }

    /**
     * Routes a row to the local settings list or to the remote settings screen, passing 0 as row's
     * third argument.
     */
    private static void add(Main main, RemoteDeviceSettings settings, String title, String summary, Runnable action) {
        if (settings == null)
            main.setting(title, summary, action);
        else
            settings.row(title, summary, 0, action);
    }
}
