/*
 * Runs the premium checkout and licence-status exchanges for devices in the viewer role. begin and
 * check hand openCheckout or reconcile to one shared background thread. Each outcome is posted
 * back to the main looper as a Done callback carrying a URL (empty for status checks) and a short
 * error code. The starting and checking flags, guarded by the class lock, allow only one start in
 * flight and merge concurrent checks into a single request whose callbacks all get the same error.
 * Both flows go through request, which posts JSON with a bearer token and maps failures to error
 * codes.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PremiumClient {
    /**
     * Posts a payload to an endpoint path and returns the parsed reply; begin and check pass
     * request as the implementation.
     */
    interface Service {
        JSONObject post(Context context, String path, JSONObject payload, boolean refreshToken) throws Exception;
    }
    /**
     * An empty error means success.
     */
    interface Done { void result(String url, String error); }

    private static final String API = "https://checkout.example/api/camery/live/";
    /**
     * How long after checkout opens the status checks keep their short interval.
     */
    static final long RETURN_WINDOW_MS = 15 * 60_000L;
    private static final long CHECK_INTERVAL_MS = 60 * 60_000L;
    private static final int LICENSE_FORMAT = 3;
    /**
     * One daemon worker runs every network call in turn and does not keep the process alive.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "camery-paypal");
        t.setDaemon(true);
        return t;
    });
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Done callbacks for the status check in flight, guarded by the class lock.
     */
    private static final ArrayList<Done> waiting = new ArrayList<>();
    private static boolean starting;
    private static boolean checking;

    /**
     * Carries the error code reported to Done; issue reports any other exception as network.
     */
    private static final class Problem extends IOException {
        final String code;
        Problem(String code) { super(code); this.code = code; }
    }

    private static boolean viewer(Context c) {
        return "viewer".equals(Core.prefs(c).getString("role", ""));
    }

    static String checkoutUrl(String value, String lang) throws IOException {
        try {
            URI u = new URI(value);
            // Accepts only an https URL on the expected host with the default port and no user
            // info. The path must match exactly, the query must be just lang=<lang>, and the
            // fragment must be 43 URL-safe characters. Any parse or check failure, including
            // URISyntaxException, becomes unavailable.
            if (value.length() > 512 || !"https".equals(u.getScheme()) || !"checkout.example".equals(u.getHost())
                    || u.getUserInfo() != null || u.getPort() != -1 || !"/camery/premium-real/".equals(u.getRawPath())
                    || !("lang=" + lang).equals(u.getRawQuery()) || u.getRawFragment() == null
                    || !u.getRawFragment().matches("[A-Za-z0-9_-]{43}")) throw new IOException();
            return u.toASCIIString();
        } catch (Exception e) { throw new Problem("unavailable"); }
    }

    private static JSONObject request(Context c, String endpoint, JSONObject payload,
            boolean refreshAuthentication) throws Exception {
        if (!viewer(c)) throw new Problem("viewer");
        String token;
        // Token storage failures are reported as storage; the caller decides whether the token is
        // refreshed.
        try { token = CameryPremium.installed(c).token(refreshAuthentication); }
        catch (IOException storage) { throw new Problem("storage"); }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + endpoint).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(14000);
            // Redirects are not followed, so any 3xx reply ends as a service error below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setDoOutput(true);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the body unbuffered and sets Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            // 426 asks for an app update and 429 for backing off; other 4xx and 5xx replies mean
            // the service is unavailable, and any other status is a service error.
            if (code != 200) {
                if (code == 426) throw new Problem("update");
                if (code == 429) throw new Problem("rate");
                throw code >= 400 && code < 600 ? new Problem("unavailable") : new Problem("service");
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Bodies over 32 KiB are rejected as soon as a read would pass the limit.
                    if (out.size() + n > 32768) throw new Problem("service");
                    out.write(buffer, 0, n);
                }
                try {
                    return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) { throw new Problem("service"); }
            }
        } finally { connection.disconnect(); }
    }

    private static String issue(Exception e) {
        return e instanceof Problem ? ((Problem) e).code : "network";
    }

    static String openCheckout(Context c, boolean restore, Service service) throws Exception {
        // Role is checked before the call and again after it, since it can change while the
        // request is out.
        if (!viewer(c)) throw new Problem("viewer");
        String lang = Core.tr(c, "es", "ca", "en");
        JSONObject start = service.post(c, "device/start",
                new JSONObject().put("licenseFormat", LICENSE_FORMAT)
                        .put("mode", restore ? "restore" : "subscribe").put("lang", lang), true);
        // A missing url field throws JSONException, which issue reports as network; a malformed
        // URL is reported as unavailable.
        String checkout = checkoutUrl(start.getString("url"), lang);
        if (!viewer(c)) throw new Problem("viewer");
        // commit writes synchronously, so a failed write can be reported as storage; engaged and
        // waitingUntil drive the polling in check.
        if (!CameryPremium.prefs(c).edit().putBoolean("engaged", true)
                .putString("lastMode", restore ? "restore" : "subscribe")
                .putLong("waitingUntil", System.currentTimeMillis() + RETURN_WINDOW_MS).commit())
            throw new Problem("storage");
        return checkout;
    }

    static void reconcile(Context c, Service service) throws Exception {
        if (!viewer(c)) throw new Problem("viewer");
        // Unlike checkout start, status checks do not ask for a token refresh.
        JSONObject status = service.post(c, "device/status",
                new JSONObject().put("licenseFormat", LICENSE_FORMAT), false);
        if (!viewer(c)) throw new Problem("viewer");
        // applyStatus runs only if the role still holds after the request.
        CameryPremium.installed(c).applyStatus(status);
    }

    static synchronized boolean starting() { return starting; }
    static synchronized boolean checking() { return checking; }

    static synchronized void begin(Context context, boolean restore, Done done) {
        Context app = context.getApplicationContext();
        // Posts busy instead of calling done inline, so done always runs later on the main thread.
        if (starting || !viewer(app)) { ui.post(() -> done.result("", "busy")); return; }
        starting = true;
        work.execute(() -> {
            String result = "", error = "";
            try { result = openCheckout(app, restore, PremiumClient::request); } catch (Exception e) { error = issue(e); }
            String finalResult = result, finalError = error;
            ui.post(() -> {
                // starting is cleared on the main thread just before done runs, so done can start
                // a new checkout.
                synchronized (PremiumClient.class) { starting = false; }
                done.result(finalResult, finalError);
            });
        });
    }

    static synchronized void check(Context context, boolean forced, Done done) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = CameryPremium.prefs(app);
        // Returns without ever calling done when the device is not a viewer or engaged is unset.
        if (!viewer(app) || !prefs.getBoolean("engaged", false)) return;
        // A check already running takes the callback, which then gets that check's result.
        if (checking) { if (done != null) waiting.add(done); return; }
        long now = System.currentTimeMillis(), last = prefs.getLong("lastAttempt", 0);
        // Poll more often while a checkout may still be completing.
        boolean shortWindow = prefs.getLong("waitingUntil", 0) > now
                || "pending_payment".equals(prefs.getString("state", ""));
        long interval = shortWindow ? 10_000L : CHECK_INTERVAL_MS;
        // Skips unless forced, on the first attempt, or when the clock went backwards; with
        // pending_payment, an attempt 5 s after the last is skipped and one 10 s after runs.
        if (!forced && last > 0 && now >= last && now - last < interval) return;
        checking = true;
        if (done != null) waiting.add(done);
        // Recorded before the request, so throttling counts attempts rather than successes.
        prefs.edit().putLong("lastAttempt", now).apply();
        work.execute(() -> {
            String error = "";
            try { reconcile(app, PremiumClient::request); } catch (Exception e) { error = issue(e); }
            final String finalError = error;
            ui.post(() -> {
                ArrayList<Done> callbacks;
                // Callbacks are copied and cleared under the lock, then run outside it, each with
                // an empty URL.
                synchronized (PremiumClient.class) {
                    checking = false;
                    callbacks = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Done callback : callbacks) callback.result("", finalError);
            });
        });
    }
}
