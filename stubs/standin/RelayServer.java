/*
 * Stand-in for the internet relay at relay.example (InternetRelay), part of OutsideServers. A
 * camera long-polls /v1/listen with its key K; a viewer opens /v1/open with H, the hex SHA-256 of
 * "camery:join:" + K, and both get one session with a ticket each. Each side then sends numbered
 * frames (/send/<n>, idempotent by n, an empty frame ends its stream) and fetches the other side's
 * frames in order (/recv/<n>), so the viewer's TLS link to the camera runs through it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds three maps: listeners by the join hash of a camera key, sessions by id, and earlier
 * /v1/open answers by join hash and Idempotency-Key, so a retried open returns the same session.
 * open queues an offer that a waiting listen takes within 15 s; tunnel calls must match the side's
 * ticket, recv drops the frame before the one asked for, and close forgets listeners and sessions.
 */
final class RelayServer {
    private static final Pattern TUNNEL = Pattern.compile("/v1/t/([0-9a-f]{32})/([cv])/(attach|close|send|recv)(?:/(\\d+))?");

    /** A camera waiting for viewers: its offers, and when it last asked. */
    private static final class Listener {
        final BlockingQueue<JSONObject> offers = new LinkedBlockingQueue<>();
        volatile long seen;
    }

    /** One side's outgoing stream: frames by number, and whether the side closed. */
    private static final class Stream {
        final Map<Long, byte[]> frames = new ConcurrentHashMap<>();
        volatile boolean closed;
    }

    private static final class Session {
        final String cameraTicket = OutsideServers.hex(32), viewerTicket = OutsideServers.hex(32);
        final Stream camera = new Stream(), viewer = new Stream();
    }

    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> opened = new ConcurrentHashMap<>();

    static String join(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("camery:join:" + key).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    void handle(HttpExchange exchange, String path) throws Exception {
        String bearer = OutsideServers.bearer(exchange);
        byte[] body = OutsideServers.body(exchange);
        if (path.equals("/v1/listen") && "POST".equals(exchange.getRequestMethod())) {
            if (!bearer.matches("[0-9a-f]{64}")) {
                OutsideServers.send(exchange, 401, null, new byte[0]);
                return;
            }
            Listener listener = listeners.computeIfAbsent(join(bearer), key -> new Listener());
            listener.seen = System.currentTimeMillis();
            JSONObject offer = listener.offers.poll(15, TimeUnit.SECONDS);
            listener.seen = System.currentTimeMillis();
            if (offer == null) OutsideServers.send(exchange, 204, null, new byte[0]);
            else OutsideServers.json(exchange, 200, offer);
            return;
        }
        if (path.equals("/v1/open") && "POST".equals(exchange.getRequestMethod())) {
            open(exchange, bearer);
            return;
        }
        Matcher tunnel = TUNNEL.matcher(path);
        Session session = tunnel.matches() ? sessions.get(tunnel.group(1)) : null;
        if (session == null) {
            OutsideServers.send(exchange, 404, null, new byte[0]);
            return;
        }
        boolean camera = tunnel.group(2).equals("c");
        if (!bearer.equals(camera ? session.cameraTicket : session.viewerTicket)) {
            OutsideServers.send(exchange, 403, null, new byte[0]);
            return;
        }
        Stream mine = camera ? session.camera : session.viewer, theirs = camera ? session.viewer : session.camera;
        switch (tunnel.group(3)) {
            case "attach":
                OutsideServers.send(exchange, 204, null, new byte[0]);
                break;
            case "close":
                mine.closed = true;
                if (theirs.closed) sessions.remove(tunnel.group(1));
                OutsideServers.send(exchange, 204, null, new byte[0]);
                break;
            case "send":
                // A retried frame keeps the bytes first sent under its number.
                mine.frames.putIfAbsent(Long.parseLong(tunnel.group(4)), body);
                OutsideServers.send(exchange, 204, null, new byte[0]);
                break;
            default:
                recv(exchange, theirs, Long.parseLong(tunnel.group(4)));
        }
    }

    /** A camera must have listened in the last 20 s, or the viewer gets 503 and tries other routes. */
    private void open(HttpExchange exchange, String join) throws Exception {
        String idempotency = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        JSONObject earlier = idempotency == null ? null : opened.get(join + "/" + idempotency);
        if (earlier != null) {
            OutsideServers.json(exchange, 201, earlier);
            return;
        }
        Listener listener = listeners.get(join);
        if (listener == null || System.currentTimeMillis() - listener.seen > 20_000) {
            OutsideServers.send(exchange, 503, null, new byte[0]);
            return;
        }
        String id = OutsideServers.hex(16);
        Session session = new Session();
        sessions.put(id, session);
        JSONObject viewer = new JSONObject().put("session", id).put("ticket", session.viewerTicket);
        if (idempotency != null) opened.put(join + "/" + idempotency, viewer);
        listener.offers.add(new JSONObject().put("session", id).put("ticket", session.cameraTicket));
        OutsideServers.json(exchange, 201, viewer);
    }

    /** Frame n of the other side, waiting up to 8 s for it; 410 once that side closed without it. */
    private void recv(HttpExchange exchange, Stream theirs, long n) throws Exception {
        // Asking for n confirms that n - 1 arrived.
        theirs.frames.remove(n - 1);
        long end = System.currentTimeMillis() + 8_000;
        while (System.currentTimeMillis() < end) {
            byte[] frame = theirs.frames.get(n);
            if (frame != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, frame.length == 0 ? -1 : frame.length);
                if (frame.length > 0) exchange.getResponseBody().write(frame);
                return;
            }
            if (theirs.closed) {
                OutsideServers.send(exchange, 410, null, new byte[0]);
                return;
            }
            Thread.sleep(20);
        }
        OutsideServers.send(exchange, 204, null, new byte[0]);
    }

    void close() {
        listeners.clear();
        sessions.clear();
    }
}
