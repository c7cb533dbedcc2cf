/*
 * Connects a camera and a remote viewer through an HTTPS relay by carrying a local loopback socket
 * pair over numbered HTTP requests. On the camera side, configure starts a Receiver that
 * long-polls /v1/listen with the stored owner key. For each offer it builds a Tunnel whose
 * application socket goes to an Incoming callback. On the viewer side, dial or open POSTs /v1/open
 * and builds its own Tunnel. Each Tunnel runs an upload thread that posts bytes read from its pump
 * socket as numbered send frames, and a download thread that fetches numbered recv frames and
 * writes them back; an empty frame marks end of stream. The static receiver and source are read
 * and replaced only under the class lock, and each Calls instance tracks in-flight connections so
 * that closing it aborts them.
 */
package com.quadanex.camery;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class InternetRelay {
    /**
     * Called on a dedicated thread with the application socket of each accepted camera-side
     * tunnel; any exception it throws closes that tunnel.
     */
    interface Incoming { void accept(Socket socket) throws Exception; }
    /**
     * BLOCK caps both an upload frame and the largest recv body accepted. CAPACITY is how many
     * camera-side tunnels may be open before the Receiver stops polling for more.
     */
    private static final int BLOCK = 128 * 1024, CAPACITY = 8;
    /**
     * The download thread closes a tunnel after 65 s with no frame moving in either direction,
     * even while empty 204 polls keep succeeding.
     */
    private static final long IDLE = 65_000L;
    private static final String OWNER = "internet.owner";
    /**
     * Keys and tickets must be exactly 64 lowercase hex characters, session ids exactly 32;
     * uppercase is rejected.
     */
    private static final Pattern KEY = Pattern.compile("[0-9a-f]{64}"), SESSION = Pattern.compile("[0-9a-f]{32}");
    /**
     * Small daemon pools for best-effort background work; once the queue of 64 is full, further
     * tasks are silently dropped.
     */
    private static final ThreadPoolExecutor CLEANUP = cleanup("Camery internet cleanup"),
            DISCONNECT = cleanup("Camery HTTP disconnect");
    /**
     * Volatile so an override set on one thread is seen by relay threads; null means the built-in
     * endpoint.
     */
    private static volatile String localTestEndpoint;
    private static Receiver receiver;
    private static Watch source;

    private InternetRelay() {}

    static boolean valid(String key) { return key != null && KEY.matcher(key).matches(); }

    /**
     * The invitation is the SHA-256 of a fixed prefix plus the secret key, so it can be shared
     * without handing out the key itself. An invalid key yields "" rather than an exception.
     */
    static String join(String key) {
        if (!valid(key)) return "";
        try {
            return Core.hex(MessageDigest.getInstance("SHA-256")
                    .digest(("camery:join:" + key).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different key.
     * A stored key is reused only if it passes valid. If the commit fails it returns "", which
     * listen later rejects as invalid.
     */
    private static synchronized String owner(Context context) {
        String stored = Core.prefs(context).getString(OWNER, "");
        if (valid(stored)) return stored;
        String key = Core.random(32);
        return Core.prefs(context).edit().putString(OWNER, key).commit() ? key : "";
    }

    static String invitation(Context context) { return Remote.enabled(context) ? join(owner(context)) : ""; }

    /**
     * Stores the bridge key reported in a status reply under "bridge.<id>". An empty value is
     * stored too, which later makes that link unavailable. A non-empty value that fails valid is
     * ignored, and a status without "bridge" changes nothing.
     */
    static void learn(Context context, JSONObject linked, JSONObject status) {
        String id = linked.optString("id");
        if (id.isEmpty() || !status.has("bridge")) return;
        String key = status.optString("bridge");
        if (key.isEmpty() || valid(key))
            Core.prefs(context).edit().putString("bridge." + id, key).apply();
    }

    /**
     * The stored per-link value overrides the one in the link object. For example, linked
     * {"id":"a","bridge":K} with a stored "bridge.a" of "" yields "", so available is false.
     * Without Remote.app or an id, the object's own value is used.
     */
    private static String key(JSONObject linked) {
        String key = linked.optString("bridge"), id = linked.optString("id");
        return Remote.app == null || id.isEmpty() ? key
                : Core.prefs(Remote.app).getString("bridge." + id, key);
    }
    static boolean available(JSONObject linked) { return valid(key(linked)); }

    static synchronized boolean online() { return receiver != null && receiver.online(); }
    static synchronized boolean retrying() { return receiver != null && receiver.failed; }
    static synchronized boolean rejected() { return receiver != null && receiver.denied; }

    /**
     * The current receiver is torn down if the relay should not run, if a different watch is
     * passed, or if the receiver's calls were closed. A new one starts only when none remains. An
     * IOException leaves receiver null, so the next call tries again.
     */
    static synchronized void configure(Watch watch, boolean open) {
        boolean run = open && watch != null && watch.running && watch.relayTls != null;
        if (receiver != null && (!run || watch != source || receiver.stopped())) {
            receiver.close();
            receiver = null;
            source = null;
        }
        if (!run || receiver != null) return;
        try {
            String key = owner(watch);
            // The TLS context is captured once, so every socket this receiver accepts uses the
            // context that was current when it started.
            javax.net.ssl.SSLContext tls = watch.relayTls;
            Receiver opened = listen(key, socket -> watch.accept(tls, socket));
            receiver = opened;
            source = watch;
        } catch (IOException ignored) {
        }
    }

    /**
     * Rejects a malformed key before any network work, then starts the listener thread and returns
     * the running receiver.
     */
    static Receiver listen(String key, Incoming callback) throws IOException {
        if (!valid(key)) throw new IOException("Invalid camera registration");
        Receiver value = new Receiver(endpoint(), key, callback);
        value.start();
        return value;
    }

    /**
     * Resolves the link's key the same way available does and fails early when it is unusable.
     */
    static Socket dial(JSONObject linked, Core.Dial dial) throws IOException {
        String key = key(linked);
        if (!valid(key)) throw new IOException("Camera link unavailable");
        return open(key, dial);
    }

    /**
     * Opening takes two phases. A setup POST to /v1/open, whose random Idempotency-Key stays the
     * same across that request's retries, must return 201 with an offer. The tunnel is then
     * attached and started. Only the setup calls are closed in finally, because the tunnel keeps
     * its own Calls. On failure the half-built tunnel is closed before rethrowing.
     */
    static Socket open(String key, Core.Dial dial) throws IOException {
        if (!valid(key)) throw new IOException("Invalid camera invitation");
        String endpoint = endpoint();
        Calls setup = new Calls();
        Tunnel tunnel = null;
        try {
            if (dial != null) dial.watch(setup);
            Reply response = request(setup, endpoint, "/v1/open", "POST", key, null, 0,
                    Core.random(16), 2048, false);
            if (response.code != 201) throw new IOException("Camera link unavailable (HTTP " + response.code + ")");
            tunnel = new Tunnel(endpoint, new Offer(response), "v", null);
            if (dial != null) dial.watch(tunnel);
            tunnel.attach();
            tunnel.start();
            // The caller gets the application end of the pair; the pump end stays inside the
            // tunnel.
            return tunnel.application;
        } catch (IOException | RuntimeException error) {
            if (tunnel != null) tunnel.close();
            throw error;
        } finally { setup.close(); }
    }

    static void useLocalEndpointForTests(String endpoint) throws IOException {
        if (endpoint == null) { localTestEndpoint = null; return; }
        URL url = new URL(endpoint);
        boolean secure = "https".equals(url.getProtocol());
        if (("http".equals(url.getProtocol()) || secure)
                && ("127.0.0.1".equals(url.getHost()) || "[::1]".equals(url.getHost()))
                && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null)
            localTestEndpoint = endpoint.endsWith("/")
                    ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        else throw new IOException("Expected a loopback test endpoint");
    }
    private static String endpoint() throws IOException {
        String test = localTestEndpoint; if (test != null) return test;
        String value = "https://relay.example";
        if (!value.startsWith("https://")) throw new IOException("Internet link unavailable");
        return value;
    }

    /**
     * Retries overload replies (429 and 5xx) and IOExceptions. The base delay is 180 ms doubled
     * per retry up to 2200 ms: 180, 360, 720, 1440, then 2200. A Retry-After of up to 3 s can
     * lengthen a pause. A 503 is returned at once unless unavailable is true. After retry 5 the
     * last reply is returned, and the fourth IOException is thrown.
     */
    private static Reply request(Calls calls, String endpoint, String path, String method, String key, byte[] body,
                                 int size, String idempotency, int limit, boolean unavailable) throws IOException {
        for (int retry = 0; ; retry++) {
            calls.check();
            long delay = Math.min(2_200L, 180L << Math.min(retry, 4));
            try {
                Reply value = once(calls, endpoint, path, method, key, body, size, idempotency, limit);
                boolean load = value.code == 429 || value.code >= 500 && value.code < 600;
                if (!load || value.code == 503 && !unavailable || retry >= 5) return value;
                if (value.delay > 0) delay = Math.max(delay, value.delay * 1_000L);
            } catch (IOException error) {
                // Checked again so that a failure caused by closing the Calls comes out as an
                // InterruptedIOException rather than as the raw network error.
                calls.check();
                if (retry >= 3) throw error;
            }
            pause(delay);
        }
    }
    /**
     * Status code, body (empty for non-2xx) and Retry-After in whole seconds.
     */
    private static final class Reply {
        final int code;
        final byte[] data;
        final int delay;
        Reply(int code, byte[] data, int delay) { this.code = code; this.data = data; this.delay = delay; }
    }
    /**
     * One attempt with no retry. Redirects and caches are off, and identity encoding makes
     * Content-Length the real body size. The /v1/listen long poll gets a 16 s read timeout instead
     * of 10 s. The connection is registered with calls first, so closing calls can abort it
     * mid-request.
     */
    private static Reply once(Calls calls, String endpoint, String path, String method, String key, byte[] body,
                              int size, String idempotency, int limit) throws IOException {
        calls.check();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(endpoint + path).openConnection();
        boolean reusable = false;
        try {
            calls.add(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(path.equals("/v1/listen") ? 16_000 : 10_000);
            connection.setRequestProperty("User-Agent", "Camery/0.5 (Android)");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length streaming sends exactly size bytes of body, which may be zero,
                // without buffering the whole request.
                connection.setFixedLengthStreamingMode(size);
                try (OutputStream out = connection.getOutputStream()) {
                    if (size > 0) out.write(body, 0, size);
                }
            }
            int code = connection.getResponseCode(), delay = 0;
            // A missing or non-numeric header makes parseInt throw NumberFormatException, leaving
            // delay at 0. Values are capped at 3 seconds.
            try { delay = Math.min(3, Integer.parseInt(connection.getHeaderField("Retry-After"))); }
            catch (NumberFormatException ignored) {}
            if (code < 200 || code >= 300) return new Reply(code, new byte[0], delay);
            long length = connection.getContentLengthLong();
            // A declared length over the limit is refused before any of the body is read.
            if (length > limit) throw new IOException("Oversized link response");
            try (InputStream in = connection.getInputStream()) {
                Reply reply = new Reply(code, read(in, limit, length), delay);
                reusable = true;
                return reply;
            }
        } finally {
            // Unregistered first, so a later Calls.close does not disconnect it again.
            calls.remove(connection);
            // Only a fully read successful response keeps its connection for reuse.
            if (!reusable || calls.closed) connection.disconnect();
        }
    }
    /**
     * With a known length it reads exactly that many bytes and fails on early EOF. Otherwise it
     * reads chunks and fails as soon as the total would pass limit. With limit 0 the scratch
     * buffer is 1 byte, so any body byte fails.
     */
    private static byte[] read(InputStream in, int limit, long length) throws IOException {
        if (length >= 0) {
            byte[] bytes = new byte[(int) length]; int offset = 0;
            while (offset < bytes.length) {
                int count = in.read(bytes, offset, bytes.length - offset);
                if (count < 0) throw new IOException("Truncated link response");
                offset += count;
            }
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 2048));
        byte[] scratch = new byte[Math.max(1, Math.min(limit + 1, 8192))];
        int count;
        while ((count = in.read(scratch)) != -1) {
            if (count > limit - out.size()) throw new IOException("Oversized link response");
            out.write(scratch, 0, count);
        }
        return out.toByteArray();
    }
    private static void require(Reply reply, int code) throws IOException {
        if (reply.code != code) throw status(reply.code);
    }
    /**
     * Builds the error thrown for an unexpected status code.
     */
    private static IOException status(int code) { return new IOException("Camera link HTTP " + code); }
    /**
     * Monotonic milliseconds, so timeouts are unaffected by wall-clock changes.
     */
    private static long now() { return java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }
    /**
     * The interrupt flag is restored so callers further up still see it.
     */
    private static void pause(long millis) throws InterruptedIOException {
        try { Thread.sleep(millis); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
    }

    /**
     * Tracks the live connections of one owner. Closing is idempotent. Once closed, add and check
     * throw, so no new request starts, and connections already running are disconnected on the
     * DISCONNECT pool.
     */
    private static final class Calls implements Closeable {
        volatile boolean closed; final Set<java.net.HttpURLConnection> active = new HashSet<>();
        void check() throws InterruptedIOException {
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        }
        synchronized void add(java.net.HttpURLConnection value) throws IOException { check(); active.add(value); }
        synchronized void remove(java.net.HttpURLConnection value) { active.remove(value); }
        @Override public void close() {
            java.util.List<java.net.HttpURLConnection> release;
            synchronized (this) {
                if (closed) return;
                closed = true; release = new java.util.ArrayList<>(active); active.clear();
            }
            // Disconnect the remaining connections off the caller's thread.
            if (!release.isEmpty()) DISCONNECT.execute(() -> {
                for (java.net.HttpURLConnection value : release) value.disconnect();
            });
        }
    }
    /**
     * Two daemon workers that time out after 15 s idle, so the pools hold no threads when unused.
     */
    private static ThreadPoolExecutor cleanup(String name) {
        ThreadPoolExecutor value = new ThreadPoolExecutor(2, 2, 15, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.ArrayBlockingQueue<>(64), task -> {
                    Thread worker = new Thread(task, name);
                    worker.setDaemon(true);
                    return worker;
                },
                new ThreadPoolExecutor.DiscardPolicy());
        value.allowCoreThreadTimeOut(true);
        return value;
    }
    /**
     * Daemon threads, so tunnel and listener threads never keep the process alive on their own.
     */
    private static Thread thread(String name, Runnable task) {
        Thread value = new Thread(task, name);
        value.setDaemon(true);
        value.start();
        return value;
    }
    private static void quiet(Closeable value) { try { value.close(); } catch (IOException ignored) {} }
    /**
     * Builds a connected loopback pair through a one-shot ephemeral server. It accepts until it
     * finds the connection whose remote port equals the client's local port, and closes any other
     * connection. Each accept waits at most 2 s, and the loop also stops at a 2 s deadline. The
     * client is closed if anything fails. Element 0 becomes the application socket and element 1
     * the pump.
     */
    private static Socket[] pair() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        Socket client = new Socket();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            server.setSoTimeout(2_000);
            client.connect(new InetSocketAddress(loopback, server.getLocalPort()), 2_000);
            long deadline = now() + 2_000;
            while (now() < deadline) {
                Socket candidate = server.accept();
                if (candidate.getPort() == client.getLocalPort() && loopback.equals(candidate.getInetAddress())) {
                    try { candidate.setTcpNoDelay(true); client.setTcpNoDelay(true); return new Socket[]{client, candidate}; }
                    catch (IOException error) { quiet(candidate); throw error; }
                }
                quiet(candidate);
            }
            throw new IOException("Local camera channel unavailable");
        } catch (IOException error) { quiet(client); throw error; }
    }

    /**
     * Parses a JSON body holding "session" and "ticket". Malformed JSON or values failing the
     * patterns become an IOException.
     */
    private static final class Offer {
        final String id, ticket;
        Offer(Reply reply) throws IOException {
            try {
                JSONObject value = new JSONObject(new String(reply.data, StandardCharsets.UTF_8));
                id = value.getString("session"); ticket = value.getString("ticket");
                if (!SESSION.matcher(id).matches() || !valid(ticket)) throw new IOException("Invalid link offer");
            } catch (JSONException error) { throw new IOException("Invalid link offer", error); }
        }
    }

    /**
     * Relays one application socket through /v1/t/<session>/<role>, using the offer's ticket as
     * the bearer token. The upload and download threads share the FIN flags under this object's
     * lock, and the volatile ended flag makes both threads stop.
     */
    private static final class Tunnel implements Closeable {
        final Calls calls = new Calls();
        final String base;
        final String path;
        final String ticket;
        final Receiver host;
        final Socket application;
        final Socket pump;

        private boolean sentFin;
        private boolean receivedFin;
        private volatile boolean ended;
        /**
         * Time of the last frame sent or received; the idle check in download reads it.
         */
        private volatile long activity = now();

        Tunnel(String endpoint, Offer offer, String role, Receiver owner) throws IOException {
            base = endpoint;
            path = "/v1/t/" + offer.id + "/" + role;
            ticket = offer.ticket;
            host = owner;
            Socket[] pair = pair();
            application = pair[0]; pump = pair[1];
        }

        /**
         * Passing true lets a 503 be retried like other overload replies, and only 204 counts as
         * attached.
         */
        void attach() throws IOException {
            Reply reply = request(calls, base, path + "/attach", "POST", ticket, null, 0, null, 1024, true);
            require(reply, 204);
        }

        /**
         * Fails if the tunnel was already closed, so a closed tunnel never starts threads.
         */
        void start() throws IOException {
            calls.check();
            thread("Camery internet upload", this::upload);
            thread("Camery internet download", this::download);
        }

        /**
         * Also refreshes the receiver's acknowledged time, so the camera stays online while
         * tunnels carry data.
         */
        private void progress() { activity = now(); if (host != null) host.contact(); }
        /**
         * Each read becomes one frame, posted to /send/<sequence>. EOF from the application is
         * sent as a zero-length frame (the FIN) and then recorded by finish(true). The sequence
         * advances only after a 204, so retries of a frame reuse its number; for example, the
         * second frame goes to /send/1.
         */
        private void upload() {
            byte[] scratch = new byte[BLOCK]; long sequence = 0;
            try {
                InputStream in = pump.getInputStream();
                while (!ended) {
                    int size = in.read(scratch);
                    if (size < 0) size = 0;
                    // After the first bytes arrive, add whatever is already buffered to the same frame.
                    if (size > 0 && size < scratch.length) {
                        int extra = Math.min(in.available(), scratch.length - size);
                        if (extra > 0) {
                            int read = in.read(scratch, size, extra);
                            if (read > 0) size += read;
                        }
                    }
                    Reply reply = request(calls, base, path + "/send/" + sequence, "POST", ticket, scratch,
                            size, null, 1024, true);
                    require(reply, 204);
                    progress();
                    if (size == 0) { finish(true); return; }
                    sequence++;
                }
            } catch (IOException | RuntimeException error) { if (!ended) close(); }
        }
        /**
         * Long-polls /recv/<sequence>. A 204 means nothing is waiting: it keeps the receiver's
         * contact fresh but does not count as activity. A 200 with an empty body is the peer's
         * FIN: the pump's output is shut so the application reads EOF. Data advances the sequence
         * only after it has been written locally.
         */
        private void download() {
            long sequence = 0;
            try {
                OutputStream out = pump.getOutputStream();
                while (!ended) {
                    Reply reply = request(calls, base, path + "/recv/" + sequence, "GET", ticket, null, 0, null, BLOCK, true);
                    if (reply.code == 204) {
                        if (host != null) host.contact();
                        if (now() - activity > IDLE) throw new IOException("Idle camera link");
                        continue;
                    }
                    require(reply, 200); progress();
                    if (reply.data.length == 0) {
                        try {
                            if (!pump.isOutputShutdown()) pump.shutdownOutput();
                        } catch (IOException error) {
                            // A failed shutdown is tolerated only when the application socket is
                            // already closed.
                            if (!application.isClosed()) throw error;
                        }
                        finish(false); return;
                    }
                    try {
                        out.write(reply.data); sequence++;
                    } catch (IOException error) {
                        // On the camera side, an already closed local socket ends the stream normally.
                        if (host == null || !application.isClosed()) throw error;
                        finish(false); return;
                    }
                }
            } catch (IOException | RuntimeException error) { if (!ended) close(); }
        }
        /**
         * The tunnel ends gracefully only once both directions have seen a FIN. The flags are set
         * under the lock so that the two threads cannot both miss the pair. A graceful end leaves
         * the application socket open and sends no /close.
         */
        private void finish(boolean sent) {
            synchronized (this) {
                if (ended) return; if (sent) sentFin = true; else receivedFin = true;
                if (!sentFin || !receivedFin) return;
            }
            end(false);
        }
        @Override public void close() { end(true); }
        /**
         * Runs once. It closes the pump, and the application socket too when the end is abrupt. It
         * then aborts this tunnel's requests and frees the receiver's slot. An abrupt end also
         * posts /close on the cleanup pool, using fresh Calls because this tunnel's own are
         * closed. That POST is best effort: a failure, or a full queue, is ignored.
         */
        private void end(boolean closeApplication) {
            synchronized (this) { if (ended) return; ended = true; }
            quiet(pump); if (closeApplication) quiet(application); calls.close();
            if (host != null) host.finished(this);
            if (closeApplication) CLEANUP.execute(() -> {
                Calls cleanup = new Calls();
                try { once(cleanup, base, path + "/close", "POST", ticket, null, 0, null, 0); }
                catch (IOException ignored) {}
                finally { cleanup.close(); }
            });
        }
    }

    /**
     * Camera-side listener that turns relay offers into tunnels, with at most CAPACITY open at
     * once.
     */
    static final class Receiver implements Closeable {
        private final String base;
        private final String secret;
        private final Incoming incoming;
        private final Calls listenCalls = new Calls();
        private final Set<Tunnel> sessions = new HashSet<>();
        private Thread listener;
        /**
         * Time of the last relay answer; 0 until the first one.
         */
        private volatile long acknowledged;
        /**
         * failed is cleared by the next successful contact, but denied stays set for the life of
         * this receiver.
         */
        private volatile boolean failed;
        private volatile boolean denied;

        Receiver(String endpoint, String key, Incoming callback) {
            base = endpoint;
            secret = key;
            incoming = callback;
        }

        private void start() { listener = thread("Camery internet listener", this::run); }
        boolean stopped() { return listenCalls.closed; }
        /**
         * Online means not stopped, not failed, and answered within 36 s. For example, with a last
         * answer at 100000 ms, now at 130000 is online but 137000 is not.
         */
        boolean online() {
            long seen = acknowledged;
            return !stopped() && !failed && seen > 0
                    && now() - seen < 36_000L;
        }
        private void contact() { acknowledged = now(); failed = false; }

        /**
         * Waits while CAPACITY tunnels are open, then sends one listen request. A 401, 403 or 410
         * marks the receiver denied and ends the loop for good. A 204 is an empty poll; if it came
         * back within 300 ms, the loop sleeps 400 ms to avoid spinning. A 200 carries an offer.
         * Errors back off 1 s doubled per retry up to 45 s, so the third consecutive failure waits
         * 4 s.
         */
        private void run() {
            int retry = 0;
            while (!stopped()) {
                try {
                    synchronized (sessions) {
                        while (sessions.size() >= CAPACITY && !stopped()) sessions.wait();
                    }
                    if (stopped()) return;
                    long started = now();
                    Reply reply = once(listenCalls, base, "/v1/listen", "POST", secret, null, 0, null, 2048);
                    if (reply.code == 401 || reply.code == 403 || reply.code == 410) {
                        failed = true;
                        denied = true;
                        return;
                    }
                    if (reply.code != 200 && reply.code != 204) throw status(reply.code);
                    contact();
                    // Once the relay has answered, later failures back off from the shortest delay.
                    retry = 0;
                    if (reply.code == 204) {
                        if (now() - started < 300) pause(400);
                    } else {
                        Offer offer = new Offer(reply);
                        Tunnel tunnel = new Tunnel(base, offer, "c", this);
                        // The stopped check and the add happen under the same lock close uses, so
                        // each new tunnel is either closed by close or closed here.
                        synchronized (sessions) {
                            if (stopped()) {
                                tunnel.close();
                                return;
                            }
                            sessions.add(tunnel);
                        }
                        try {
                            tunnel.attach();
                            if (stopped()) throw new InterruptedIOException();
                            tunnel.start();
                            // The callback runs on its own thread so the listen loop can go
                            // straight back to polling.
                            thread("Camery internet incoming", () -> {
                                try { incoming.accept(tunnel.application); }
                                catch (Exception error) { tunnel.close(); }
                            });
                        } catch (IOException error) {
                            tunnel.close();
                            throw error;
                        }
                    }
                } catch (InterruptedException error) {
                    return;
                } catch (IOException | RuntimeException error) {
                    if (stopped()) break;
                    failed = true;
                    int index = Math.min(6, retry++);
                    try { pause(Math.min(45_000L, 1_000L << index)); } catch (InterruptedIOException exit) { return; }
                }
            }
        }

        /**
         * Called from Tunnel.end to free a capacity slot and wake a listener blocked on the limit.
         */
        void finished(Tunnel tunnel) {
            synchronized (sessions) {
                sessions.remove(tunnel);
                sessions.notifyAll();
            }
        }

        /**
         * Closing the listen calls makes stopped() true and aborts the pending poll. The interrupt
         * wakes a pause, and notifyAll wakes a wait on capacity. Tunnels are closed from a copy
         * because each close removes itself from sessions through finished.
         */
        @Override public void close() {
            listenCalls.close();
            if (listener != null) listener.interrupt();
            java.util.List<Tunnel> active;
            synchronized (sessions) {
                active = new java.util.ArrayList<>(sessions);
                sessions.notifyAll();
            }
            for (Tunnel tunnel : active) tunnel.close();
        }
    }
}
