/*
 * Stand-in for Google Drive v3 at www.googleapis.com (Drive) and for the CloudDrive destination
 * service at recordings.example (CloudDrive), part of OutsideServers.
 * Drive: the bearer token of a phone's Google account (Phone.token) names the account; folders
 * are folders on disk under drive/<account>/, and a resumable upload (256 KiB chunks with
 * Content-Range, 308 with Range until the last, which answers {id,size}) lands byte for byte in
 * its parent folder. The destination service keeps its own account ("recordings service"): start
 * gives a key and a page where the user picks "Use this folder", which makes the folder; then the
 * camera checks, reserves ids, starts an upload session on the Drive part and verifies the stored
 * file's id, size and MD5.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DriveServer {
    private static final String SERVICE = "recordings service";
    private static final String ROOT = "/api/camery/drive/";
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)"),
            STATUS = Pattern.compile("bytes \\*/(\\d+)");

    /** A folder or a stored file of one account. */
    private static final class Item {
        final String account, name;
        final File path;
        final boolean folder;

        Item(String account, String name, File path, boolean folder) {
            this.account = account;
            this.name = name;
            this.path = path;
            this.folder = folder;
        }
    }

    private static final class Upload {
        final String id, account;
        final File target, part;
        final boolean open;

        Upload(String id, String account, File target, File part, boolean open) {
            this.id = id;
            this.account = account;
            this.target = target;
            this.part = part;
            this.open = open;
        }
    }

    private final File root;
    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** Destination keys and the folder each was given ("" while the user has not chosen). */
    private final Map<String, String> keys = new ConcurrentHashMap<>();

    DriveServer(File root) {
        this.root = root;
    }

    private static String id() {
        return OutsideServers.token(21);
    }

    private String account(HttpExchange exchange) {
        String bearer = OutsideServers.bearer(exchange);
        // Any bearer token with this prefix is accepted; it never expires and is never checked
        // with Google, whereas Drive answers 401 for tokens that are not valid.
        return bearer.startsWith("standin-google-") ? bearer.substring("standin-google-".length()) : null;
    }

    private Item folder(String account, String name) {
        String id = id();
        File path = new File(new File(root, account), name + " (" + id.substring(0, 6) + ")");
        path.mkdirs();
        Item folder = new Item(account, name, path, true);
        items.put(id, folder);
        return folder;
    }

    private String idOf(Item item) {
        for (Map.Entry<String, Item> entry : items.entrySet()) if (entry.getValue() == item) return entry.getKey();
        return null;
    }

    // Google Drive v3 -----------------------------------------------------------------------------

    void google(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = OutsideServers.query(exchange);
        byte[] body = OutsideServers.body(exchange);
        String method = exchange.getRequestMethod();
        Upload upload = uploads.get(query.getOrDefault("upload_id", ""));
        if (path.equals("/upload/drive/v3/files") && "PUT".equals(method) && upload != null) {
            // A destination session needs no token: its address is the credential.
            if (!upload.open && !upload.account.equals(account(exchange))) {
                OutsideServers.json(exchange, 401, error(401, "authError"));
                return;
            }
            put(exchange, upload, body);
            return;
        }
        String account = account(exchange);
        if (account == null) {
            OutsideServers.json(exchange, 401, error(401, "authError"));
            return;
        }
        if (path.equals("/drive/v3/files/generateIds") && "GET".equals(method)) {
            // Always returns a single id and ignores count, while Drive returns count ids, ten
            // when count is not given.
            OutsideServers.json(exchange, 200, new JSONObject().put("ids", new org.json.JSONArray().put(id())));
        } else if (path.equals("/drive/v3/files") && "POST".equals(method)) {
            JSONObject metadata = OutsideServers.object(body);
            // Only folders can be made by a metadata-only create here; Drive also creates other
            // file types this way.
            if (!"application/vnd.google-apps.folder".equals(metadata.optString("mimeType"))) {
                OutsideServers.json(exchange, 400, error(400, "badRequest"));
                return;
            }
            Item made = folder(account, metadata.optString("name", "Untitled"));
            OutsideServers.json(exchange, 200, new JSONObject().put("id", idOf(made)));
        } else if (path.startsWith("/drive/v3/files/") && "GET".equals(method)) {
            Item item = items.get(path.substring("/drive/v3/files/".length()));
            if (item == null || !item.account.equals(account) || !item.path.exists()) {
                OutsideServers.json(exchange, 404, error(404, "notFound"));
                return;
            }
            // The fields parameter is ignored: the reply always has id and trashed, and size for
            // files. Size is a string, as Drive sends int64 values, and trashed is always false
            // because nothing can be trashed here.
            JSONObject answer = new JSONObject().put("id", path.substring("/drive/v3/files/".length()))
                    .put("trashed", false);
            if (!item.folder) answer.put("size", String.valueOf(item.path.length()));
            OutsideServers.json(exchange, 200, answer);
        } else if (path.equals("/upload/drive/v3/files") && "POST".equals(method)
                && "resumable".equals(query.get("uploadType"))) {
            JSONObject metadata = OutsideServers.object(body);
            Item parent = items.get(metadata.optJSONArray("parents") == null ? ""
                    : metadata.getJSONArray("parents").optString(0));
            String name = metadata.optString("name");
            if (parent == null || !parent.folder || !parent.account.equals(account) || name.isEmpty()
                    || name.contains("/")) {
                OutsideServers.json(exchange, 404, error(404, "notFound"));
                return;
            }
            String target = metadata.optString("id", id());
            // Files are named paths on disk, so a second upload with the same name into one folder
            // replaces the first when the move below runs. Drive keeps both as separate files with
            // the same name.
            exchange.getResponseHeaders().set("Location", session(target, account, new File(parent.path, name), false));
            OutsideServers.send(exchange, 200, null, new byte[0]);
        } else {
            OutsideServers.json(exchange, 404, error(404, "notFound"));
        }
    }

    private String session(String id, String account, File target, boolean open) throws IOException {
        String sid = OutsideServers.hex(16);
        File part = new File(new File(root, ".uploads"), sid);
        part.getParentFile().mkdirs();
        part.delete();
        part.createNewFile();
        uploads.put(sid, new Upload(id, account, target, part, open));
        return "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + sid;
    }

    /** A chunk at the stored length, a status probe, or (for a destination session) the whole file. */
    private void put(HttpExchange exchange, Upload upload, byte[] body) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long stored = upload.part.length();
        Matcher probe = range == null ? null : STATUS.matcher(range);
        Matcher chunk = range == null ? null : RANGE.matcher(range);
        long total;
        if (range == null) {
            try (RandomAccessFile out = new RandomAccessFile(upload.part, "rw")) {
                out.setLength(0);
                out.write(body);
            }
            total = body.length;
        } else if (probe.matches()) {
            total = Long.parseLong(probe.group(1));
        } else if (chunk.matches()) {
            long from = Long.parseLong(chunk.group(1)), to = Long.parseLong(chunk.group(2));
            total = Long.parseLong(chunk.group(3));
            // Chunks of any length are accepted, while Drive requires every chunk but the last to
            // be a multiple of 256 KiB.
            if (from > stored || to - from + 1 != body.length || to >= total) {
                OutsideServers.json(exchange, 400, error(400, "badContentRange"));
                return;
            }
            try (RandomAccessFile out = new RandomAccessFile(upload.part, "rw")) {
                out.seek(from);
                out.write(body);
                out.setLength(from + body.length);
            }
        } else {
            OutsideServers.json(exchange, 400, error(400, "badContentRange"));
            return;
        }
        stored = upload.part.length();
        if (stored < total) {
            if (stored > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (stored - 1));
            OutsideServers.send(exchange, 308, null, new byte[0]);
            return;
        }
        Files.move(upload.part.toPath(), upload.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        items.put(upload.id, new Item(upload.account, upload.target.getName(), upload.target, false));
        uploads.values().remove(upload);
        OutsideServers.json(exchange, 200, new JSONObject().put("id", upload.id)
                .put("size", String.valueOf(upload.target.length())));
    }

    private static JSONObject error(int code, String reason) throws Exception {
        // Drive's error body also carries message and domain fields, which are missing here.
        return new JSONObject().put("error", new JSONObject().put("code", code)
                .put("errors", new org.json.JSONArray().put(new JSONObject().put("reason", reason))));
    }

    // The CloudDrive destination ---------------------------------------------------------------

    void destination(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = OutsideServers.query(exchange);
        String key = query.getOrDefault("t", "");
        if (path.equals(ROOT + "choose") && keys.containsKey(key)) {
            OutsideServers.page(exchange, 200, "Camery recordings", "<p>Your camera's recordings will be kept in a"
                    + " new folder of Google Drive.</p><p><a href=\"" + ROOT + "choose/use?t=" + key
                    + "\">Use this folder</a></p>");
            return;
        }
        if (path.equals(ROOT + "choose/use") && keys.containsKey(key)) {
            if (keys.get(key).isEmpty()) keys.put(key, idOf(folder(SERVICE, "Camery recordings")));
            OutsideServers.page(exchange, 200, "Camery recordings", "<p>Folder connected. Go back to Camery and"
                    + " finish connecting.</p>");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            OutsideServers.send(exchange, 404, null, new byte[0]);
            return;
        }
        JSONObject request = OutsideServers.object(OutsideServers.body(exchange));
        if (path.equals(ROOT + "start")) {
            String made = OutsideServers.token(32);
            keys.put(made, "");
            OutsideServers.json(exchange, 200, new JSONObject().put("key", made)
                    .put("url", "https://recordings.example" + ROOT + "choose?t=" + made));
            return;
        }
        String folder = keys.get(request.optString("key"));
        if (!path.equals(ROOT + "camera") || folder == null) {
            OutsideServers.json(exchange, 200, new JSONObject().put("error", "unknown"));
            return;
        }
        String action = request.optString("action");
        if (action.equals("check")) {
            OutsideServers.json(exchange, 200, folder.isEmpty() ? new JSONObject() : new JSONObject().put("folder", folder));
            return;
        }
        if (action.equals("disconnect")) {
            keys.remove(request.optString("key"));
            OutsideServers.json(exchange, 200, new JSONObject());
            return;
        }
        if (folder.isEmpty() || !folder.equals(request.optString("folder"))) {
            OutsideServers.json(exchange, 200, new JSONObject().put("error", "folder"));
            return;
        }
        String id = request.optString("id"), name = request.optString("name");
        Item stored = items.get(id);
        switch (action) {
            case "reserve":
                OutsideServers.json(exchange, 200, new JSONObject().put("id", id()));
                break;
            case "start":
                if (stored == null || stored.path.length() != request.optLong("size", -1)) {
                    if (!id.matches("[A-Za-z0-9_-]{10,160}") || !name.matches("[0-9]{13}\\.mp4")) {
                        OutsideServers.json(exchange, 200, new JSONObject().put("error", "invalid"));
                        return;
                    }
                    OutsideServers.json(exchange, 200, new JSONObject().put("session",
                            session(id, SERVICE, new File(items.get(folder).path, name), true)));
                    break;
                }
                // Already stored: the reply is the verification.
            case "verify":
                OutsideServers.json(exchange, 200, stored == null ? new JSONObject().put("error", "missing")
                        : new JSONObject().put("id", id).put("size", stored.path.length()).put("md5", md5(stored.path)));
                break;
            default:
                OutsideServers.json(exchange, 200, new JSONObject().put("error", "unsupported"));
        }
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
