/*
 * Runs one OAuth authorization-code sign-in in the system browser and catches the redirect on a
 * temporary HTTP listener bound to 127.0.0.1. run binds a free port, builds the authorize URL from
 * this instance's state, nonce and verifier, and posts to the UI thread to open it. It then
 * accepts connections while ViewerAiAccount.current(this) holds and five minutes have not passed.
 * callback and line parse each request strictly, and reply answers it with a small HTML page. The
 * first request whose state matches ends the loop, either by exchanging the code for tokens and
 * saving the account or by throwing; ViewerAiAccount.finish always receives the outcome.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One short-lived loopback listener for a single external OAuth handoff. */
final class ViewerAiBrowser implements Runnable {
    final Context context;
    final WeakReference<Main> activity;
    final String selection;
    final Runnable changed;
    /**
     * Drawn once per instance, so the authorize URL, the callback check, the token exchange and
     * the identity check all use the same values.
     */
    final String state = ViewerAiOAuth.random();
    final String nonce = ViewerAiOAuth.random();
    final String verifier = ViewerAiOAuth.random();
    /**
     * Volatile so that stop, called from another thread, sees the socket that run stored.
     */
    private volatile ServerSocket listener;

    /**
     * Keeps the application context for page texts, and holds the activity only weakly so that the
     * worker thread does not keep it alive.
     */
    ViewerAiBrowser(Main owner, String accountSelection, Runnable onChanged) {
        context = owner.getApplicationContext();
        activity = new WeakReference<>(owner);
        selection = accountSelection;
        changed = onChanged;
    }

    /**
     * Closing the listener makes a blocked accept throw, so run ends through its catch and
     * finally; before run has bound a socket, this does nothing.
     */
    void stop() {
        ServerSocket socket = listener;
        if (socket != null) try { socket.close(); } catch (IOException ignored) { }
    }

    @Override public void run() {
        String outcome = "";
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // listener off other network interfaces.
        try (ServerSocket server = new ServerSocket(0, 8,
                InetAddress.getByName("127.0.0.1"))) {
            listener = server;
            // The 750 ms accept timeout lets the loop recheck the flow and the deadline even when
            // no request arrives.
            server.setSoTimeout(750);
            // The redirect carries the chosen port, which callback later requires in the Host
            // header.
            String redirect = "http://127.0.0.1:" + server.getLocalPort()
                    + "/auth/callback";
            JSONObject choice = ViewerAiAccount.selected(this);
            String url = ViewerAiOAuth.authorize(choice, ViewerAiAccount.host(this),
                    redirect, state, nonce, verifier);
            // The browser is opened on the UI thread while this thread keeps listening; a gone
            // activity ends the flow as "cancelled", and a failed startActivity ends it as
            // "browser".
            ViewerAiAccount.UI.post(() -> {
                if (!ViewerAiAccount.current(this)) return;
                Main owner = activity.get();
                if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
                    ViewerAiAccount.finish(this, "cancelled");
                } else try {
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (RuntimeException ex) {
                    ViewerAiAccount.finish(this, "browser");
                }
            });
            // The deadline uses elapsedRealtime, so changing the wall clock cannot shorten or
            // stretch the five minutes.
            long expires = SystemClock.elapsedRealtime() + 5 * 60_000L;
            // Only the first loopback request with a complete pending callback can finish this flow.
            while (ViewerAiAccount.current(this)
                    && SystemClock.elapsedRealtime() < expires) {
                Socket client;
                try { client = server.accept(); }
                catch (SocketTimeoutException waiting) { continue; }
                try (Socket socket = client) {
                    // A client that stalls for 2 s throws inside callback, is treated as
                    // unmatched, and cannot hold up the loop.
                    socket.setSoTimeout(2000);
                    Uri callback = null;
                    try { callback = callback(socket.getInputStream(),
                            server.getLocalPort()); }
                    catch (IOException | RuntimeException ignored) { }
                    // A request that fails to parse, or has a missing, repeated or different
                    // state, gets a 400 page and the loop keeps waiting, so stray requests cannot
                    // end the flow.
                    if (callback == null || callback.getQueryParameters("state").size() != 1
                            || !ViewerAiOAuth.equal(state, callback.getQueryParameter("state")))
                        reply(socket, false, false);
                    else if (callback.getQueryParameter("error") != null) {
                        // A provider error ends the flow: "access_denied" maps to "cancelled" and
                        // any other error to "provider", and the outer catch turns the Problem
                        // into the outcome.
                        reply(socket, false, true);
                        throw new ViewerAiOAuth.Problem(
                                "access_denied".equals(callback.getQueryParameter("error"))
                                        ? "cancelled" : "provider");
                    } else {
                        String code = callback.getQueryParameter("code");
                        String clientId = "";
                        JSONObject tokens = null;
                        try {
                            // The code must appear exactly once and hold 1 to 8192 characters, and
                            // client_id may appear at most once.
                            if (callback.getQueryParameters("code").size() != 1
                                    || code == null || code.isEmpty() || code.length() > 8_192
                                    || callback.getQueryParameters("client_id").size() > 1)
                                throw new ViewerAiOAuth.Problem("identity");
                            clientId = ViewerAiOAuth.string(choice, "client_id");
                            String returned = callback.getQueryParameter("client_id");
                            // A configured client_id wins, and a returned one must equal it; only
                            // when none is configured is the returned value used.
                            if (clientId.isEmpty()) clientId = returned; else if (returned != null
                                    && !clientId.equals(returned))
                                throw new ViewerAiOAuth.Problem("identity");
                            // The value must be 1 to 200 letters, digits, '_' or '-', and must not
                            // equal ViewerAiOAuth.DYNAMIC.
                            if (clientId == null || !clientId.matches("[A-Za-z0-9_-]{1,200}")
                                    || ViewerAiOAuth.DYNAMIC.equals(clientId))
                                throw new ViewerAiOAuth.Problem("identity");
                            JSONObject registration = ViewerAiAccount.registered(this, clientId);
                            // The exchange sends the verifier and the exact redirect string used
                            // in the authorize request.
                            JSONObject response = ViewerAiOAuth.json(
                                    ViewerAiOAuth.TOKEN,
                                    null, ViewerAiOAuth.fields("grant_type",
                                    "authorization_code", "client_id", clientId,
                                    "code", code, "code_verifier", verifier,
                                    "redirect_uri", redirect,
                                    "resource", ViewerAiOAuth.RESOURCE));
                            // Set as soon as tokens arrive, so that any later failure lets finally
                            // pass the refresh token to abandon.
                            tokens = response;
                            // If the flow was stopped during the exchange, the tokens are
                            // abandoned instead of saved.
                            if (!ViewerAiAccount.current(this))
                                throw new ViewerAiOAuth.Problem("cancelled");
                            JSONObject identity = ViewerAiAccount.identity(response,
                                    clientId, nonce);
                            // When the registration already has a subject, the new identity must
                            // carry the same sub, so a reconnect cannot switch accounts.
                            if (!ViewerAiOAuth.string(registration, "subject").isEmpty()
                                    && !registration.getString("subject")
                                    .equals(identity.opt("sub")))
                                throw new ViewerAiOAuth.Problem("identity");
                            JSONObject account = ViewerAiOAuth.token(registration,
                                    response, true);
                            String email = ViewerAiOAuth.string(identity, "email");
                            String name = ViewerAiOAuth.string(identity, "name");
                            // exp is in seconds and is stored in milliseconds; for example, 2000
                            // becomes 2000000.
                            account.put("issuer", identity.getString("iss"))
                                    .put("subject", identity.getString("sub"))
                                    .put("identity_exp",
                                            identity.getLong("exp") * 1_000L);
                            account.put("email", safeLabel(email)).put("name", safeLabel(name));
                            // When the granted scope does not allow sharing, askPlan is set and
                            // the outcome becomes "plan"; otherwise it is empty.
                            boolean image = ViewerAiOAuth.sharing(
                                    ViewerAiOAuth.string(account, "scope"));
                            account.put("askPlan", !image);
                            ViewerAiAccount.connected(this, account);
                            // Cleared only after connected has stored the account, so finally does
                            // not abandon saved tokens.
                            tokens = null;
                            reply(socket, true, true);
                            outcome = image ? "" : "plan";
                            // Skips the "timeout" assignment; finally still runs stop and finish
                            // with this outcome.
                            return;
                        } catch (Exception failure) {
                            // The browser gets the finished page before the failure propagates to
                            // the outer catch.
                            reply(socket, false, true);
                            throw failure;
                        } finally {
                            if (tokens != null) ViewerAiAccount.abandon(clientId,
                                    ViewerAiOAuth.string(tokens, "refresh_token"));
                        }
                    }
                }
            }
            // Reached when the flow stops being current or the deadline passes, and both cases
            // report "timeout".
            outcome = "timeout";
        } catch (Exception ex) {
            outcome = ViewerAiAccount.issue(ex);
        } finally {
            // The listener is already closed by try-with-resources, and closing it again has no
            // effect.
            stop();
            ViewerAiAccount.finish(this, outcome);
        }
    }

    private static String safeLabel(String value) {
        // Returns an empty label for more than 254 characters or for any control or format
        // character; (?s) lets the pattern see past line breaks.
        return value.length() > 254 || value.matches("(?s).*[\\p{Cntrl}\\p{Cf}].*")
                ? "" : value;
    }

    private static Uri callback(InputStream input, int port) throws IOException {
        // The request line must be exactly three tokens, for example "GET
        // /auth/callback?state=a&code=b HTTP/1.1"; split with -1 keeps empty tokens, so a double
        // space yields more than three parts and is rejected.
        String first = line(input, 24_576);
        if (first == null) return null;
        String[] parts = first.split(" ", -1);
        if (parts.length != 3 || !parts[0].equals("GET")
                || !parts[1].startsWith("/auth/callback?")
                || !parts[2].matches("HTTP/1\\.[01]")) return null;
        Uri uri = Uri.parse(parts[1]);
        // The encoded path must be exactly /auth/callback, with no fragment and no scheme.
        if (!"/auth/callback".equals(uri.getEncodedPath()) || uri.getFragment() != null
                || uri.isAbsolute()) return null;
        String host = null;
        int total = 0;
        while (true) {
            // Each header may hold up to 8192 bytes and all headers together up to 24576, counting
            // 2 bytes per CRLF; an empty line ends them, and end of stream before that rejects the
            // request.
            String header = line(input, 8_192);
            if (header == null) return null;
            if (header.isEmpty()) break;
            total += header.length() + 2;
            if (total > 24_576) return null;
            int colon = header.indexOf(':');
            // A header with no colon, or with a colon first, is rejected.
            if (colon <= 0) return null;
            String name = header.substring(0, colon);
            if (name.equalsIgnoreCase("Host")) {
                // A second Host header is rejected.
                if (host != null) return null;
                host = header.substring(colon + 1).trim();
            }
        }
        return ("127.0.0.1:" + port).equals(host) ? uri : null;
    }

    /**
     * Reads one byte at a time, so nothing past the line is consumed. A line ends at LF, with one
     * trailing CR dropped, and end of stream returns null even after partial input.
     */
    private static String line(InputStream input, int max) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int one = input.read();
            if (one == -1) return null;
            if (one == '\n') {
                String value = bytes.toString("US-ASCII");
                return value.endsWith("\r")
                        ? value.substring(0, value.length() - 1) : value;
            }
            // Only printable ASCII, tab and CR are allowed, and at most max bytes; any other byte,
            // or one more byte, throws.
            if (bytes.size() >= max || one < 0x20 && one != '\r' && one != '\t'
                    || one > 0x7e) throw new IOException();
            bytes.write(one);
        }
    }

    private void reply(Socket socket, boolean success, boolean finished) {
        // Success shows "connected", finished without success shows "ended", and an unfinished
        // reply shows the mismatch text with status 400.
        String heading = success
                ? Core.tr(context, "Cuenta conectada. Ya puedes volver al visor.",
                "Compte connectat. Ja pots tornar al visor.",
                "Account connected. You can return to the viewer.")
                : finished ? Core.tr(context,
                "La conexión ha terminado. Vuelve a Camery para ver el estado.",
                "La connexió ha finalitzat. Torna a Camery per veure’n l’estat.",
                "Sign-in has ended. Return to Camery to see the status.")
                : Core.tr(context,
                "Este enlace no corresponde al inicio de sesión pendiente.",
                "Aquest enlla\u00e7 no correspon a l’inici de sessió pendent.", "This link does not match the pending sign-in.");
        String exit = finished ? "<p><a href='camery://account/return'>" + Core.tr(context,
                "Volver a Camery", "Torna a Camery", "Return to Camery") + "</a></p>" : "";
        // Content-Length counts the UTF-8 bytes, which exceed the character count when the text is
        // accented.
        byte[] body = ("<!doctype html><html lang='" + Core.tr(context, "es", "ca", "en")
                + "'><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'><title>Camery</title>"
                + "<style>:root{color-scheme:light dark}body{font:1.07rem/1.5 system-ui;max-width:28rem;margin:14vh auto;padding:1.4rem}a{color:inherit;text-underline-offset:.2em}</style>"
                + "<h1>Camery</h1><p>" + heading + "</p>" + exit + "</html>")
                .getBytes(StandardCharsets.UTF_8);
        // Write errors are ignored, so a reply never changes the flow's outcome.
        try {
            OutputStream output = socket.getOutputStream();
            String status = (finished ? "HTTP/1.1 200 OK" : "HTTP/1.1 400 Bad Request")
                    + "\r\nContent-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\n"
                    + "Referrer-Policy: no-referrer\r\n"
                    + "Content-Security-Policy: default-src 'none'; "
                    + "style-src 'unsafe-inline'; frame-ancestors 'none'\r\n"
                    + "X-Content-Type-Options: nosniff\r\n"
                    + "Connection: close\r\nContent-Length: " + body.length + "\r\n\r\n";
            output.write(status.getBytes(StandardCharsets.US_ASCII));
            output.write(body);
            output.flush();
        } catch (IOException ignored) { }
    }
}
