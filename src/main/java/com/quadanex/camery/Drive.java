/*
 * Backs up clip files to Google Drive for the account stored in preferences. sync starts at most
 * one background thread, gated by busy. That thread gets an OAuth token, makes sure a destination
 * folder exists, then uploads each unsent file through a resumable session in 256 KiB blocks.
 * Progress lives in preferences keyed by account and file name, so an interrupted upload can
 * resume: the folder id, a reserved target file id, the session URL and the final uploaded marker.
 * Every network step is gated by DeviceDriveSettings.current for the account and epoch captured at
 * start, and trackChunk records the in-flight block so cancelOutdated can cut it off when those
 * settings change.
 */
package com.quadanex.camery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class Drive {
    /**
     * Requested as the auth token type; the drive.file scope limits access to files this app
     * creates or opens.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    /**
     * Set by compareAndSet in sync and cleared in the worker's finally block, so at most one
     * backup thread runs at a time.
     */
    static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Read by syncing from other threads without a lock, hence volatile; it holds an empty string
     * whenever no backup is running.
     */
    private static volatile String syncingAccount = "";
    /**
     * These three fields describe the block upload currently on the wire and are only touched
     * inside synchronized static methods.
     */
    private static HttpURLConnection activeChunk;
    private static String chunkAccount;
    private static long chunkEpoch;

    /**
     * Drive backup counts as on when CloudDrive reports itself enabled or a non-empty account name
     * is stored.
     */
    static boolean enabled(Context context) {
        if (CloudDrive.enabled(context)) return true;
        return !Core.prefs(context).getString("account", "").isEmpty();
    }

    static String key(Context context, File file) {
        return "uploaded." + Core.prefs(context).getString("account", "") + "." + file.getName();
    }

    static boolean saved(Context context, File file) {
        return Core.prefs(context).contains(key(context, file));
    }

    /**
     * Supplies a fresh connection for each block that upload sends.
     */
    interface Connection {
        HttpURLConnection open() throws Exception;
    }

    /**
     * Registers a block connection as cancellable; if settings have already moved past this
     * account and epoch, the connection is dropped and an InterruptedIOException ends the upload.
     */
    static synchronized HttpURLConnection trackChunk(Context context, String account, long epoch, HttpURLConnection connection) throws IOException {
        if (!DeviceDriveSettings.current(context, account, epoch)) {
            connection.disconnect();
            throw new java.io.InterruptedIOException("Backup changed");
        }
        activeChunk = connection;
        chunkAccount = account;
        chunkEpoch = epoch;
        return connection;
    }

    /**
     * Disconnects on a separate thread so the caller does not wait on network teardown; clearing
     * activeChunk first makes a second call a no-op, and the uploading thread then sees an
     * IOException.
     */
    static synchronized void cancelOutdated(Context context) {
        if (activeChunk == null || DeviceDriveSettings.current(context, chunkAccount, chunkEpoch)) return;
        HttpURLConnection connection = activeChunk;
        activeChunk = null;
        new Thread(connection::disconnect, "Camery cancel Drive block").start();
    }

    /**
     * Only forgets the block if it still belongs to this account and epoch, so a finishing old
     * sync cannot clear a newer sync's block; nulling chunkAccount is enough to stop later
     * matches.
     */
    private static synchronized void clearChunk(String account, long epoch) {
        if (account.equals(chunkAccount) && chunkEpoch == epoch) {
            activeChunk = null;
            chunkAccount = null;
        }
    }

    static boolean syncing(String account) {
        return !account.isEmpty() && busy.get() && account.equals(syncingAccount);
    }

    /**
     * Captures the account and epoch first; every later check compares against these values, so a
     * settings change mid-run stops work instead of mixing accounts.
     */
    static void sync(Context source) {
        if (CloudDrive.sync(source)) return;
        Context context = source.getApplicationContext();
        DriveSettings.restoreNotice(context);
        SharedPreferences preferences = Core.prefs(context);
        String account = preferences.getString("account", "");
        long epoch = DeviceDriveSettings.epoch(context);
        if (!DeviceDriveSettings.current(context, account, epoch)) return;
        if (!busy.compareAndSet(false, true)) return;
        syncingAccount = account;
        new Thread(() -> {
            try {
                if (!DeviceDriveSettings.canStart(context, account)) return;
                Account auth = new Account(account, "com.google");
                AccountManager accounts = AccountManager.get(context);
                // A second pass happens only after a 401 has invalidated the cached token, giving
                // one retry with a freshly issued token.
                for (int attempt = 0; attempt < 2 && DeviceDriveSettings.current(context, account, epoch); attempt++) {
                    String token;
                    try {
                        // Passing false means no authorization prompt is shown; a refusal surfaces
                        // as an exception or an empty token, and each of these revokes the
                        // account.
                        token = accounts.blockingGetAuthToken(auth, SCOPE, false);
                    } catch (SecurityException authorizationFailure) {
                        DeviceDriveSettings.revoke(context, account, epoch);
                        return;
                    } catch (OperationCanceledException authorizationFailure) {
                        DeviceDriveSettings.revoke(context, account, epoch);
                        return;
                    }
                    if (token == null || token.isEmpty()) {
                        DeviceDriveSettings.revoke(context, account, epoch);
                        return;
                    }
                    try {
                        if (!DeviceDriveSettings.current(context, account, epoch)) return;
                        syncAccount(context, account, epoch, token);
                        // The epoch check and the preference write share the DeviceDriveSettings
                        // class lock, so the error state is only touched while this account and
                        // epoch are still current.
                        synchronized (DeviceDriveSettings.class) {
                            if (DeviceDriveSettings.current(context, account, epoch))
                                preferences.edit().remove("driveError").apply();
                        }
                        return;
                    } catch (ServiceError failure) {
                        // Non-401 failures whose category is authorization (for example a 403
                        // insufficientPermissions) revoke the account; any other category is
                        // rethrown so the outer catch records it.
                        if (failure.status != 401) {
                            if ("authorization".equals(failure.category))
                                DeviceDriveSettings.revoke(context, account, epoch);
                            else {
                                throw failure;
                            }
                            return;
                        }
                        // Drops the rejected token from the AccountManager cache so the retry
                        // fetches a new one; a second 401 revokes.
                        accounts.invalidateAuthToken("com.google", token);
                        if (attempt == 0) continue;
                        DeviceDriveSettings.revoke(context, account, epoch);
                        return;
                    }
                }
            } catch (Exception failure) {
                // Anything that is not a ServiceError, including a timeout or a cancelled block,
                // is recorded as a connection problem, but only if settings are still current.
                String category = failure instanceof ServiceError ? ((ServiceError) failure).category : "connection";
                synchronized (DeviceDriveSettings.class) {
                    if (DeviceDriveSettings.current(context, account, epoch))
                        preferences.edit().putString("driveError", category).apply();
                }
            } finally {
                clearChunk(account, epoch);
                syncingAccount = "";
                busy.set(false);
                // Calls to sync made while busy was set returned immediately, so if the account or
                // epoch changed during this run, a new backup starts now for the new settings.
                if (epoch != DeviceDriveSettings.epoch(context) || !account.equals(preferences.getString("account", ""))) sync(context);
            }
        }, "Camery Drive backup").start();
    }

    private static void syncAccount(Context context, String account, long epoch, String token) throws Exception {
        SharedPreferences preferences = Core.prefs(context);
        String folder = preferences.getString("folder." + account, "");
        if (!ClipPage.validDriveId(folder)) folder = "";
        long checked = preferences.getLong("driveChecked." + account, 0L);
        long now = System.currentTimeMillis();
        // The folder is re-verified when it was never checked, the clock went backwards, or more
        // than 12 hours (43,200,000 ms) have passed since the last check.
        if (!folder.isEmpty() && (checked == 0L || now < checked || now - checked > 43_200_000L)) {
            HttpURLConnection request = http("https://www.googleapis.com/drive/v3/files/" + folder + "?fields=id,trashed", token, "GET");
            try {
                // A deleted (404) or trashed folder is treated as missing, so a new one is created
                // below.
                if (request.getResponseCode() == 404) {
                    folder = "";
                } else {
                    folder = new JSONObject(read(request)).optBoolean("trashed") ? "" : folder;
                }
            } finally {
                request.disconnect();
            }
            if (!DeviceDriveSettings.current(context, account, epoch)) return;
            preferences.edit().putString("folder." + account, folder).putLong("driveChecked." + account, now).apply();
        }
        if (folder.isEmpty()) {
            if (!DeviceDriveSettings.current(context, account, epoch)) return;
            JSONObject metadata = new JSONObject().put("name", "Camery · " + Core.cameraName(context)).put("mimeType", "application/vnd.google-apps.folder");
            HttpURLConnection request = http("https://www.googleapis.com/drive/v3/files?fields=id", token, "POST");
            try {
                write(request, metadata);
                folder = new JSONObject(read(request)).getString("id");
            } finally {
                request.disconnect();
            }
            if (!ClipPage.validDriveId(folder)) throw new IOException("Invalid Drive folder");
            // commit is synchronous, so the new folder id is durably stored before any upload
            // names it as parent; a failed write aborts the run.
            if (!preferences.edit().putString("folder." + account, folder).putLong("driveChecked." + account, now).commit())
                throw new IOException("Drive folder state");
        }
        File[] files = Core.files(context);
        // Walks the array from its last element to its first and stops at once when the settings
        // stop being current.
        for (int i = files.length - 1; i >= 0 && DeviceDriveSettings.current(context, account, epoch); i--) {
            File file = files[i];
            String uploaded = "uploaded." + account + "." + file.getName();
            if (Core.prefs(context).contains(uploaded)) continue;
            String uploadUrl = Core.prefs(context).getString("session." + uploaded, "");
            if (!uploadUrl.isEmpty()) {
                HttpURLConnection request = http(uploadUrl, token, "PUT");
                request.setDoOutput(true);
                request.setFixedLengthStreamingMode(0);
                request.setRequestProperty("Content-Range", "bytes */" + file.length());
                request.getOutputStream().close();
                int code = request.getResponseCode();
                // A 2xx status means the server already has the whole file; the body carries the
                // id and size that mark verifies.
                if (code / 100 == 2) {
                    mark(context, uploaded, read(request), file);
                    continue;
                } else if (code == 308) {
                    // A 308 means the upload is incomplete; "bytes=0-524287" resumes at 524288,
                    // and a missing Range header means nothing was stored, so it restarts at 0.
                    String range = request.getHeaderField("Range");
                    long next = range == null ? 0L : nextOffset(range);
                    request.disconnect();
                    if (!DeviceDriveSettings.current(context, account, epoch)) return;
                    String finalUrl = uploadUrl;
                    long finalNext = next;
                    String id = upload(file, finalNext, () -> trackChunk(context, account, epoch, http(finalUrl, token, "PUT")),
                            () -> DeviceDriveSettings.current(context, account, epoch));
                    if (id != null) mark(context, uploaded, id, file);
                    continue;
                } else {
                    // Any other status abandons the session; 404 and 410 are expected for expired
                    // sessions and fall through to a new one, while other errors are thrown by
                    // check.
                    uploadUrl = "";
                    try {
                        if (code != 404 && code != 410) check(request);
                    } finally {
                        request.disconnect();
                    }
                }
            }
            if (!DeviceDriveSettings.current(context, account, epoch)) return;
            if (uploadUrl.isEmpty()) {
                // A reserved target id means an earlier session may have finished without being
                // marked; a 200 lookup lets mark verify the size and record it instead of
                // uploading again.
                String target = Core.prefs(context).getString("target." + uploaded, "");
                if (!target.isEmpty()) {
                    HttpURLConnection status = http("https://www.googleapis.com/drive/v3/files/" + target + "?fields=id,size", token, "GET");
                    try {
                        if (status.getResponseCode() == 200) {
                            mark(context, uploaded, read(status), file);
                            continue;
                        }
                        if (status.getResponseCode() != 404) check(status);
                    } finally {
                        status.disconnect();
                    }
                } else {
                    // The id is reserved and committed before the session is created, so a retry
                    // after a crash looks up that id rather than creating a duplicate file.
                    JSONObject ids = new JSONObject(read(http("https://www.googleapis.com/drive/v3/files/generateIds?count=1&space=drive", token, "GET")));
                    target = ids.getJSONArray("ids").getString(0);
                    if (!Core.prefs(context).edit().putString("target." + uploaded, target).commit()) throw new IOException("Upload state");
                }
                if (!DeviceDriveSettings.current(context, account, epoch)) return;
                // Starts a resumable session naming the reserved id, the file name and the folder;
                // the session URL comes back in the Location header.
                HttpURLConnection request = http("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id,size", token, "POST");
                request.setRequestProperty("X-Upload-Content-Type", "video/mp4");
                try {
                    write(request, new JSONObject().put("id", target).put("name", file.getName())
                            .put("parents", new JSONArray().put(folder)));
                    check(request);
                    uploadUrl = request.getHeaderField("Location");
                } finally {
                    request.disconnect();
                }
                if (uploadUrl == null) throw new IOException();
                // Saving the session URL lets the next run query and resume it instead of starting
                // over.
                Core.prefs(context).edit().putString("session." + uploaded, uploadUrl).commit();
            }
            String finalUrl = uploadUrl;
            String id = upload(file, 0L, () -> trackChunk(context, account, epoch, http(finalUrl, token, "PUT")),
                    () -> DeviceDriveSettings.current(context, account, epoch));
            if (id != null) mark(context, uploaded, id, file);
        }
    }

    /**
     * Sends the file from start in blocks of up to 256 KiB, opening a new connection per block,
     * and returns the final response body, or null when allowed turns false.
     */
    static String upload(File file, long start, Connection opener, BooleanSupplier allowed) throws Exception {
        byte[] buffer = new byte[256 * 1024];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            // An empty file is sent as one empty block from 0, which completes it.
            if (start < 0 || start > length || start == length && length > 0) throw new IOException("Google Drive: invalid offset");
            long offset = start;
            // Stops between blocks as soon as allowed fails; a zero-length file enters the loop
            // once.
            while ((offset < length || length == 0) && allowed.getAsBoolean()) {
                input.seek(offset);
                // With length 600,000 the first block covers offset 0 to 262,143 and the third
                // block starts at 524,288 with 75,712 bytes.
                int chunk = (int) Math.min(buffer.length, length - offset);
                input.readFully(buffer, 0, chunk);
                HttpURLConnection request = opener.open();
                try {
                    // Rechecked after opening, because the settings can change while the
                    // connection is being set up.
                    if (!allowed.getAsBoolean()) return null;
                    request.setDoOutput(true);
                    request.setFixedLengthStreamingMode(chunk);
                    request.setRequestProperty("Content-Type", "video/mp4");
                    long end = offset + chunk;
                    request.setRequestProperty("Content-Range", length == 0 ? "bytes */0" : "bytes " + offset + "-" + (end - 1) + "/" + length);
                    try (OutputStream out = request.getOutputStream()) {
                        out.write(buffer, 0, chunk);
                    }
                    int code = request.getResponseCode();
                    if (code == 308) {
                        long next = nextOffset(request.getHeaderField("Range"));
                        // The acknowledged end must lie past the old offset and within what was
                        // just sent; otherwise the loop could stall or skip data.
                        if (next <= offset || next > end) throw new IOException("Google Drive: upload offset");
                        offset = next;
                        continue;
                    }
                    // A status other than 308 ends the upload; read throws a ServiceError unless
                    // it is 2xx.
                    return read(request);
                } finally {
                    request.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Accepts only "bytes=0-N" and returns N+1, so "bytes=0-262143" gives 262144; null means no
     * bytes stored yet.
     */
    static long nextOffset(String value) throws IOException {
        if (value == null) return 0L;
        if (!value.matches("bytes=0-[0-9]+")) throw new IOException("Google Drive: upload range");
        return Long.parseLong(value.substring(value.indexOf('-') + 1)) + 1L;
    }

    /**
     * Accepts the upload only if the reported size equals the local length and the id matches the
     * reserved target (or any valid id when none was reserved). It then stores the id and clears
     * the target and session keys in one commit.
     */
    static void mark(Context context, String name, String body, File file) throws Exception {
        JSONObject response = new JSONObject(body);
        if (!response.has("size") || response.getLong("size") != file.length()) throw new IOException("Google Drive: size mismatch");
        String id = response.getString("id");
        String stored = Core.prefs(context).getString("target." + name, id);
        if (!ClipPage.validDriveId(id) || !id.equals(stored)) throw new IOException("Google Drive: invalid file identifier");
        Events.get(context).uploaded(file.getName());
        if (!Core.prefs(context).edit().putString(name, id).remove("target." + name)
                .remove("session." + name).commit()) throw new IOException("Upload state");
    }

    /**
     * Rejects any URL that is not https to a host ending in .googleapis.com on the default port,
     * or that carries user-info or a fragment, before the bearer token is attached.
     */
    static HttpURLConnection http(String url, String token, String method) throws Exception {
        URL value = new URL(url);
        if (!"https".equals(value.getProtocol()) || !value.getHost().endsWith(".googleapis.com")
                || value.getUserInfo() != null || value.getRef() != null
                || (value.getPort() != -1 && value.getPort() != 443)) throw new IOException();
        HttpURLConnection result = (HttpURLConnection) value.openConnection();
        // Redirects are not followed, so every response comes from the checked host.
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(12_000);
        result.setReadTimeout(30_000);
        result.setRequestMethod(method);
        result.setRequestProperty("Authorization", "Bearer " + token);
        return result;
    }

    static void write(HttpURLConnection request, JSONObject value) throws Exception {
        request.setDoOutput(true);
        request.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = request.getOutputStream()) { out.write(value.toString().getBytes("UTF-8")); }
    }

    /**
     * Maps a stored category or an exception message to a category; "Google Drive (503)" becomes
     * busy and "Google Drive (401)" authorization. The order matters because a 403 is tested only
     * after quota and busy.
     */
    static String issue(String value) {
        if (value == null || value.isEmpty()) return "";
        if ("authorization".equals(value) || value.contains("(401)") || value.contains("Auth"))
            return "authorization";
        if ("quota".equals(value)) return "quota";
        if ("busy".equals(value) || value.contains("(429)") || value.matches(".*\\(5[0-9][0-9]\\).*"))
            return "busy";
        if ("permission".equals(value) || value.contains("(403)")) return "permission";
        return "connection";
    }

    /**
     * The message embeds the status code, which lets issue classify it later.
     */
    private static final class ServiceError extends IOException {
        final int status;
        final String category;

        ServiceError(int code, String reason) {
            super("Google Drive (" + code + ")");
            status = code;
            // With a 403, the reason decides the category: storageQuotaExceeded gives quota,
            // rateLimitExceeded busy, insufficientPermissions authorization, anything else
            // permission.
            category = code == 401 || "insufficientPermissions".equals(reason)
                    || "authError".equals(reason) ? "authorization"
                    : "storageQuotaExceeded".equals(reason) ? "quota"
                    : code == 429 || code >= 500 || "rateLimitExceeded".equals(reason)
                    || "userRateLimitExceeded".equals(reason) ? "busy"
                    : code == 403 ? "permission" : "connection";
        }
    }

    /**
     * For a 403 it reads at most 4096 bytes of the error body to pick up the first error reason;
     * unreadable or malformed bodies leave the reason empty.
     */
    static void check(HttpURLConnection request) throws Exception {
        int code = request.getResponseCode();
        if (code / 100 == 2) return;
        String reason = "";
        if (code == 403) {
            try (InputStream input = request.getErrorStream()) {
                if (input != null) {
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    while (bytes.size() < 4096) {
                        int read = input.read(buffer, 0, Math.min(buffer.length, 4096 - bytes.size()));
                        if (read <= 0) break;
                        bytes.write(buffer, 0, read);
                    }
                    JSONArray errors = new JSONObject(bytes.toString("UTF-8"))
                            .getJSONObject("error").optJSONArray("errors");
                    if (errors != null && errors.length() > 0)
                        reason = errors.getJSONObject(0).optString("reason");
                }
            } catch (IOException | org.json.JSONException ignored) {}
        }
        throw new ServiceError(code, reason);
    }

    /**
     * Validates the status first, then returns the body as UTF-8 text and always disconnects, even
     * on failure.
     */
    static String read(HttpURLConnection request) throws Exception {
        try {
            check(request);
            java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
            try (InputStream input = request.getInputStream()) { Watch.copy(input, result); }
            return result.toString("UTF-8");
        } finally {
            request.disconnect();
        }
    }
}
