/*
 * Client side of a length-prefixed UTF command protocol. read sends "cameraTools" and parses the
 * JSON status reply. change uses that status's controlVersion to choose the request form. At
 * version 2 or above it sends one JSON request shaped as CameraControl.request expects; at lower
 * versions it falls back to single commands for cycle, torch and siren. Each change result is a
 * Reply holding the resulting state, an error code and a confirmed flag. Calls must share the same
 * stream pair in order, because each command expects its exact reply.
 */
package com.quadanex.camery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.json.JSONObject;

final class CameraControlWire {
    private CameraControlWire() {}

    static JSONObject read(DataInputStream in,
                                  DataOutputStream out) throws Exception {
        out.writeUTF("cameraTools");
        JSONObject status;
        try {
            status = new JSONObject(in.readUTF());
        } catch (EOFException empty) {
            return new JSONObject().put("controlVersion", 0);
        }
        // Only an explicit ok of false fails: "denied" becomes "Access" and any other error
        // becomes "Camera unavailable"; a status without "ok" passes.
        if (status.has("ok") && !status.optBoolean("ok")) {
            throw new IOException("denied".equals(status.optString("error"))
                    ? "Access" : "Camera unavailable");
        }
        if (!status.has("controlVersion") && !status.has("lenses")
                && !status.has("torch")) {
            throw new IOException("Missing camera capabilities");
        }
        return status;
    }

    static Reply change(DataInputStream in, DataOutputStream out,
                               JSONObject status, String op, Object value,
                               int forLens) throws Exception {
        // A status without controlVersion counts as version 1, since read accepts one that only
        // has lenses or torch.
        int version = status.optInt("controlVersion", 1);
        if (version >= 2) {
            JSONObject request = new JSONObject()
                    .put("op", op)
                    .put("value", value);
            // A negative forLens leaves the field out, so the request is not tied to a lens.
            if (forLens >= 0) request.put("forLens", forLens);
            out.writeUTF("cameraControl");
            out.writeUTF(request.toString());
            JSONObject response = new JSONObject(in.readUTF());
            JSONObject state = response.optJSONObject("state");
            // getBoolean throws if ok is missing or not a boolean. A failed change keeps the
            // server's state, which may be null, and uses "unavailable" when no error is given.
            if (!response.getBoolean("ok")) {
                return new Reply(state, response.optString("error", "unavailable"), false);
            }
            if (state == null || state.optInt("controlVersion", 0) < 2) {
                throw new IOException("Missing camera state");
            }
            return new Reply(state, "", true);
        }
        // At version 0, "lens" is sent, no reply is read, and the old status comes back
        // unconfirmed. At version 1, "switchLens" is sent and its reply replaces the whole status.
        if ("cycle".equals(op)) {
            out.writeUTF(version == 0 ? "lens" : "switchLens");
            return version == 0 ? new Reply(status, "", false)
                    : new Reply(new JSONObject(in.readUTF()), "", true);
        }
        if (version == 0) return new Reply(status, "unsupported", false);
        if ("torch".equals(op)) {
            out.writeUTF("torch");
            out.writeBoolean(Boolean.TRUE.equals(value));
            String result = in.readUTF();
            // Any reply other than "on" or "off" is passed on as the error text.
            if (!"on".equals(result) && !"off".equals(result)) {
                return new Reply(status, result, false);
            }
            // The toString round trip copies status, so torchOn is set on the copy and the
            // caller's object is left unchanged.
            return new Reply(new JSONObject(status.toString())
                    .put("torchOn", "on".equals(result)), "", true);
        }
        if ("siren".equals(op)) {
            out.writeUTF("siren");
            String result = in.readUTF();
            return new Reply(status, "started".equals(result)
                    ? "" : result, "started".equals(result));
        }
        return new Reply(status, "unsupported", false);
    }

    /**
     * Holds the outcome of change: state, which may be null after a failed version 2 request;
     * error, which is empty on success; and confirmed, which is true only when the peer
     * acknowledged the change.
     */
    static final class Reply {
        final JSONObject state;
        final String error;
        final boolean confirmed;

        Reply(JSONObject state, String error, boolean confirmed) {
            this.state = state;
            this.error = error;
            this.confirmed = confirmed;
        }
    }
}
