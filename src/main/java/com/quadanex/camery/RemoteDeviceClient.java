/*
 * Sends one settings operation to a paired camera over a Core.Link and turns the outcome into a
 * Reply whose error string is empty on success. request builds the JSON payload, and exchange
 * writes it after a "deviceSettings" tag and parses the single answer. checkStatus opens a second
 * "status" connection to explain why a read failed. Failures are told apart by whether the link
 * had opened: before that they are "offline", after it "unconfirmed".
 */
package com.quadanex.camery;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

/** Client side of the specific paired-device management channel. */
final class RemoteDeviceClient {
    /**
     * Outcome of one exchange: error is empty on success, state and result come from the camera's
     * answer, and status is set only by checkStatus.
     */
    static final class Reply {
        final String route, error;
        final JSONObject state, result, status;
        Reply(String route, String error, JSONObject state, JSONObject result,
              JSONObject status) {
            this.route = route; this.error = error; this.state = state;
            this.result = result; this.status = status;
        }
    }
    /**
     * Every op except read and viewer.page gets a fresh random requestId, and a null or
     * JSONObject.NULL value leaves the value key out entirely.
     */
    static JSONObject request(String op, Object value) throws Exception {
        JSONObject request = new JSONObject().put("op", op);
        if (value != null && value != JSONObject.NULL) request.put("value", value);
        if (!"read".equals(op) && !"viewer.page".equals(op))
            request.put("requestId", UUID.randomUUID().toString());
        return request;
    }
    static Reply exchange(JSONObject request, Core.Dial dial, JSONObject payload) {
        // route stays empty if the link never opens, and uncertain turns true only once it has.
        boolean read = "read".equals(payload.optString("op")), uncertain = false;
        String route = "";
        Reply delivered = null;
        try (Core.Link link = new Core.Link(request, false, dial)) {
            route = link.route;
            // Once connected, a failure may leave the request applied on the camera.
            uncertain = true;
            link.socket.setSoTimeout(25000);
            link.out.writeUTF("deviceSettings");
            link.out.writeUTF(payload.toString());
            link.out.flush();
            JSONObject response = new JSONObject(link.in.readUTF());
            JSONObject state = response.optJSONObject("state"),
                    result = response.optJSONObject("result");
            // A denied read gets a second, status connection so the caller learns why; other
            // errors return with whatever state and result the camera sent.
            if (!response.getBoolean("ok")) {
                String error = response.optString("error", "unavailable");
                if (read && "denied".equals(error))
                    return checkStatus(request, dial, route, error);
                return new Reply(route, error, state, result, null);
            }
            boolean pairClosed = result != null && (result.optBoolean("ending")
                    || result.optBoolean("selfLostAdmin")
                    || result.optBoolean("selfRevoked"));
            boolean page = "viewer.page".equals(payload.optString("op"))
                                        && result != null
                                        && result.optJSONArray("viewers") != null
                                        && result.has("viewerRevision");
            // State may be absent only when the pairing is closing for this viewer or for a
            // complete viewer page; otherwise the IOException lands in the catch below as
            // unconfirmed, or as a status check for reads.
            if (state == null && !pairClosed && !page) throw new IOException("Missing response");
            // Any schema other than 1, including a missing one, yields clientVersion.
            if (state != null && state.optInt("schema") != 1)
                return new Reply(route, "clientVersion", null, null, null);
            // Stored before the acknowledgement so that a failure after this point, such as while
            // closing the link, still returns the delivered answer through the catch.
            delivered = new Reply(route, "", state,
                    result == null ? new JSONObject() : result, null);
            if (response.optBoolean("ack")) try {
                link.out.writeBoolean(true); link.out.flush();
            } catch (IOException ignored) { }
            return delivered;
        } catch (Exception e) {
            if (delivered != null) return delivered;
            // An exception whose message is exactly Access maps to revoked.
            if ("Access".equals(e.getMessage()))
                return new Reply(route, "revoked", null, null, null);
            if (uncertain && read) return checkStatus(request, dial, route, "offline");
            return new Reply(route, uncertain ? "unconfirmed" : "offline", null, null, null);
        }
    }
    /** Asks the camera for its status to explain a failed read. */
    private static Reply checkStatus(JSONObject request, Core.Dial dial, String route,
                                     String error) {
        try (Core.Link link = new Core.Link(request, false, dial)) {
            link.out.writeUTF("status");
            JSONObject status = new JSONObject(link.in.readUTF());
            // A denied error is kept as is; otherwise a camera reporting deviceSettingsVersion
            // below 1, or none, is olderCamera, and any other is unavailable.
            String reason = "denied".equals(error) ? error
                    : status.optInt("deviceSettingsVersion", 0) < 1 ? "olderCamera" : "unavailable";
            return new Reply(link.route, reason, null, null, status);
        } catch (Exception legacy) {
            // If the status link fails too, the original error stands, except that an Access
            // failure means revoked.
            return new Reply(route, "Access".equals(legacy.getMessage()) ? "revoked"
                    : error, null, null, null);
        }
    }
    private RemoteDeviceClient() { }
}
