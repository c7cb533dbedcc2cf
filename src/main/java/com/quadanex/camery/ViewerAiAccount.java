/*
 * Keeps the ChatGPT sign-in state of a device whose role preference is "viewer". Profiles, the
 * active profile id and a draft id live in one JSON root that is loaded from and saved to
 * ViewerAiVault. Sign-in runs as a ViewerAiBrowser on a background pool, which calls back into
 * host, selected, registered, identity, connected and finish; all but identity and finish reject
 * an attempt that is no longer the pending one. access renews tokens, visionModel and
 * openResponses use it for API calls, and unauthorized forces a renewal after a rejected request.
 * The class monitor guards the shared statics, epoch lets work begun before a credential change
 * detect that change, and notifyChange bumps a preference counter and posts a UI callback.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class ViewerAiAccount {
    /**
     * Preference key holding a counter that notifyChange increments on each visible state change,
     * so anything watching that key sees every change.
     */
    static final String REVISION = "viewerAi.accountRevision";

    /**
     * Immutable snapshot that status() builds for the UI; accountId is a digest rather than the
     * raw client id, and issue is one of the issue codes that message() turns into text.
     */
    static final class Status {
        final String accountLabel;
        final String accountId;
        final boolean connected;
        final boolean planEnabled;
        final boolean pending;
        final String issue;
        final boolean disconnecting;

        Status(String label, String id, boolean connected, boolean plan,
               boolean pending, String issue) {
            this.accountLabel = label;
            this.accountId = id;
            this.connected = connected;
            this.planEnabled = plan;
            this.pending = pending;
            this.issue = issue;
            // Taken from the outer signingOut field, not from a parameter, so each snapshot shows
            // whether a revocation was running when it was built; status() builds it under the
            // class monitor.
            this.disconnecting = signingOut;
        }
    }

    /**
     * Main-thread handler that notifyChange uses to deliver update callbacks.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Runs browser sign-in attempts and background token revocations.
     */
    private static final ExecutorService WORK = Executors.newCachedThreadPool();
    /**
     * Serialises token renewal and model lookup; access and visionModel take it before the class
     * monitor, so taking it while already holding the class monitor would reverse that lock order.
     */
    private static final Object RENEWAL = new Object();
    // Bumped whenever the active credentials are replaced or dropped.
    private static long epoch;
    /**
     * Cached vault and the no-backup directory it was built for; vault() rebuilds the vault when
     * the directory differs.
     */
    private static File storeDir;
    private static ViewerAiVault store;
    /**
     * Cached vision model name, the client id it was fetched for and its elapsedRealtime stamp; an
     * empty model means no cache.
     */
    private static String model = "", modelClient = "";
    private static long modelTime;
    /**
     * Issue code that status() reports; begin and disconnect reset it to empty.
     */
    private static String lastIssue = "";
    /**
     * True while a background revocation started by disconnect is running; begin refuses to start
     * a sign-in during that time.
     */
    private static boolean signingOut;
    /**
     * The one sign-in attempt in progress, or null; callbacks compare against it by identity.
     */
    private static ViewerAiBrowser pending;
    /**
     * Maps each open responses connection to the credential version it was sent with, for
     * unauthorized(); weak keys let connections that are never reported drop out, and every
     * credential change clears the map.
     */
    private static final WeakHashMap<HttpURLConnection, String> requests =
            new WeakHashMap<>();

    private ViewerAiAccount() {}

    /**
     * The role is read from Core.prefs on every call, so a role change takes effect at once for
     * every check below.
     */
    private static boolean viewer(Context c) {
        return "viewer".equals(Core.prefs(c).getString("role", ""));
    }

    /**
     * Used on paths that throw IOException, so a non-viewer caller gets the same "reconnect" issue
     * as an expired session.
     */
    private static void requireViewer(Context c) throws IOException {
        if (!viewer(c)) throw new ViewerAiOAuth.Problem("reconnect");
    }

    /**
     * Returns the cached vault unless no vault exists yet or getNoBackupFilesDir now returns a
     * different directory.
     */
    private static ViewerAiVault vault(Context c) {
        File dir = c.getNoBackupFilesDir();
        if (store == null || !dir.equals(storeDir)) {
            store = new ViewerAiVault(c);
            storeDir = dir;
        }
        return store;
    }

    /**
     * Looks up profiles[active] and returns null when either the profiles object or that entry is
     * absent.
     */
    private static JSONObject active(JSONObject root) {
        JSONObject profiles = root.optJSONObject("profiles");
        return profiles == null ? null : profiles.optJSONObject(root.optString("active"));
    }

    /**
     * Prefers email, then name, then the fixed "ChatGPT" when both are empty.
     */
    private static String label(JSONObject profile) {
        String v = ViewerAiOAuth.string(profile, "email");
        String name = ViewerAiOAuth.string(profile, "name");
        return !v.isEmpty() ? v : !name.isEmpty()
                ? name : "ChatGPT";
    }

    /**
     * Valid means an access token exists and either it has not expired or a refresh token exists
     * whose own expiry is in the future. Example: expires_at in the past, refresh token present,
     * refresh_expires_at one day ahead gives true, because the token can still be renewed; a
     * missing refresh_expires_at counts as 0 and so as expired.
     */
    private static boolean credentialValid(JSONObject p) {
        return !ViewerAiOAuth.string(p, "access_token").isEmpty() && (p.optLong("expires_at", 0) > System.currentTimeMillis() ||
                !ViewerAiOAuth.string(p, "refresh_token").isEmpty()
                        && p.optLong("refresh_expires_at", 0) > System.currentTimeMillis());
    }

    /**
     * For a non-viewer it reports nothing connected and no pending attempt, although disconnecting
     * still reflects signingOut.
     */
    static synchronized Status status(Context c) {
        if (!viewer(c))
            return new Status("", "", false, false, false, "");
        try {
            JSONObject p = active(vault(c).load());
            // An identity needs both the subject and the id_token; clear() removes id_token, so a
            // cleared profile has no identity here.
            boolean identity = !ViewerAiOAuth.string(p, "subject").isEmpty() &&
                    !ViewerAiOAuth.string(p, "id_token").isEmpty();
            // A profile counts as connected while its tokens are usable, or while the verified
            // id_token has not expired even if the tokens are no longer usable.
            boolean connected = identity && (credentialValid(p) ||
                    p.optLong("identity_exp", 0) > System.currentTimeMillis());
            boolean plan = connected && credentialValid(p) &&
                    ViewerAiOAuth.sharing(ViewerAiOAuth.string(p, "scope"));
            // A stored identity that is no longer connected is reported as "reconnect" unless
            // another issue is already recorded.
            String issue = lastIssue.isEmpty() && identity && !connected
                    ? "reconnect" : lastIssue;
            // The id is a digest of a fixed label, the client id and the subject, so it changes
            // whenever the account or its registration changes.
            String accountId = connected ? Access.digest(
                    "viewer-ai-registration",
                    ViewerAiOAuth.string(p, "client_id"),
                    ViewerAiOAuth.string(p, "subject")) : "";
            return new Status(connected ? label(p) : "", accountId, connected,
                    plan, pending != null, issue);
        } catch (IOException ignored) {
            // A vault that cannot be loaded is reported as "storage", still showing whether an
            // attempt is pending.
            return new Status("", "", false, false, pending != null, "storage");
        }
    }

    /**
     * Grants photo consent only when the caller passes the accountId of the account that is
     * connected now, with plan usage on and no sign-in or sign-out running; a stale id shown for
     * another account yields false. The result is that of MotionRules.setConsent.
     */
    static synchronized boolean authorizePhotos(Context c, String accountId) {
        Status s = status(c);
        return s.connected && s.planEnabled && !s.pending && !s.disconnecting &&
                !s.accountId.isEmpty() && s.accountId.equals(accountId) &&
                MotionRules.setConsent(c, true);
    }

    /**
     * Does nothing while an attempt is pending or a revocation is running. A connected account
     * renews through begin with a null selection, which reuses the active profile; otherwise the
     * user picks from the stored profiles.
     */
    static void connect(Main a, Runnable done) {
        Status s = status(a);
        if (s.pending || s.disconnecting) return;
        if (s.connected) begin(a, null, done);
        else chooseRegistration(a, done, true);
    }

    /**
     * Same chooser, but the active profile is left out of the list.
     */
    static void connectDifferent(Main a, Runnable done) {
        chooseRegistration(a, done, false);
    }

    /**
     * Builds the chooser under the class monitor but shows the dialog outside it; begin takes the
     * monitor again on its own.
     */
    private static void chooseRegistration(Main a, Runnable done,
                                           boolean mayUseCurrent) {
        if (!viewer(a)) return;
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        synchronized (ViewerAiAccount.class) {
            try {
                JSONObject root = vault(a).load();
                JSONObject profiles = root.getJSONObject("profiles");
                java.util.Iterator<String> it = profiles.keys();
                while (it.hasNext()) {
                    String id = it.next(), active = root.optString("active");
                    JSONObject p = profiles.getJSONObject(id);
                    // Skips profiles without a subject, and the active one when mayUseCurrent is
                    // false; cleared profiles keep their subject and so stay listed.
                    if (!mayUseCurrent && id.equals(active) ||
                            ViewerAiOAuth.string(p, "subject").isEmpty()) continue;
                    ids.add(id);
                    labels.add(label(p) + " · " + id.substring(Math.max(0, id.length() - 4)));
                }
            } catch (Exception ignored) {
                lastIssue = "storage";
                notifyChange(a, done);
                return;
            }
        }
        // With nothing to choose, a null selection means reuse the active or draft profile, and ""
        // names no stored profile, so a new registration follows.
        if (ids.isEmpty()) {
            begin(a, mayUseCurrent ? null : "", done);
            return;
        }
        // The extra last item sits at index ids.size(), which the click handler maps to "" for a
        // new registration.
        labels.add(a.t("Conectar otra cuenta", "Connecta un altre compte",
                "Connect a different account"));
        a.dialog().setTitle(a.t("Cuenta de ChatGPT", "Compte de ChatGPT",
                        "ChatGPT account"))
                .setItems(labels.toArray(new String[0]), (d, i) -> begin(a,
                        i == ids.size() ? "" : ids.get(i), done))
                .setNegativeButton(a.cancelLabel(), null).show();
    }

    /**
     * Only one attempt may exist at a time, and none may start during a revocation. The attempt
     * runs on WORK, and listeners are told straight away so the UI can show it as pending.
     */
    private static synchronized void begin(Main a, String selected, Runnable done) {
        if (!viewer(a) || pending != null || signingOut) return;
        lastIssue = "";
        pending = new ViewerAiBrowser(a, selected, done);
        WORK.execute(pending);
        notifyChange(a, done);
    }

    /**
     * Ends the pending attempt with the "cancelled" issue; without a pending attempt it does
     * nothing.
     */
    static synchronized void cancel(Context c) {
        if (pending != null) finish(pending, "cancelled");
    }

    /**
     * An attempt stays current only while it is the pending one and the role is still viewer.
     */
    static synchronized boolean current(ViewerAiBrowser a) {
        return a == pending && viewer(a.context);
    }

    /**
     * Each browser callback that touches the vault calls this first, so an attempt that was
     * cancelled or replaced cannot write credentials.
     */
    private static void requireAttempt(ViewerAiBrowser a) throws IOException {
        if (!current(a))
            throw new ViewerAiOAuth.Problem("cancelled");
    }

    /**
     * A stale attempt is ignored, so it cannot overwrite the issue of a newer one; the attempt's
     * own context and callback are used for the notification.
     */
    static synchronized void finish(ViewerAiBrowser a, String issue) {
        if (pending != a) return;
        pending = null;
        a.stop();
        lastIssue = issue;
        notifyChange(a.context, a.changed);
    }

    /**
     * The profile the attempt should use, or null when the chosen id has no entry.
     */
    static synchronized JSONObject selected(ViewerAiBrowser a) throws IOException {
        requireAttempt(a);
        JSONObject root = vault(a.context).load();
        // With no explicit selection, the value of "active" is used; "draft" is used only when the
        // root has no "active" key at all.
        String id = a.selection == null
                ? root.optString("active", root.optString("draft", "")) : a.selection;
        return root.optJSONObject("profiles").optJSONObject(id);
    }

    /**
     * Creates a random urn:uuid value the first time and stores it, so every later attempt gets
     * the same value.
     */
    static synchronized String host(ViewerAiBrowser a) throws IOException, JSONException {
        requireAttempt(a);
        JSONObject root = vault(a.context).load();
        String host = root.optString("host");
        if (host.isEmpty()) {
            host = "urn:uuid:" + java.util.UUID.randomUUID();
            root.put("host", host);
            vault(a.context).save(root);
        }
        return host;
    }

    /**
     * Creates a profile keyed by the client id if needed, reusing an existing one otherwise, and
     * records it as the draft so that selected() can find it when no active profile exists.
     */
    static synchronized JSONObject registered(ViewerAiBrowser a, String client)
            throws IOException, JSONException {
        requireAttempt(a);
        JSONObject root = vault(a.context).load();
        JSONObject profiles = root.getJSONObject("profiles");
        JSONObject p = profiles.optJSONObject(client);
        if (p == null) {
            p = new JSONObject().put("client_id", client);
            profiles.put(client, p);
        }
        root.put("draft", client);
        vault(a.context).save(root);
        return p;
    }

    /**
     * Verifies the token response's id_token against the key set from the jwks_uri endpoint, the
     * client id, the nonce and the current time in seconds; an empty id_token fails as "identity".
     */
    static JSONObject identity(JSONObject token, String client, String nonce)
            throws IOException {
        String id = ViewerAiOAuth.string(token, "id_token");
        if (id.isEmpty()) throw new ViewerAiOAuth.Problem("identity");
        return ViewerAiOAuth.verify(id, ViewerAiOAuth.json(ViewerAiOAuth.endpoint(
                "jwks_uri"), null, null), client, nonce, System.currentTimeMillis() / 1000);
    }

    /**
     * Makes the account the active profile. When the previous active profile has another client
     * id, its secrets are cleared and its refresh token is revoked only after the new state has
     * been saved.
     */
    static synchronized void connected(ViewerAiBrowser a, JSONObject account)
            throws JSONException, IOException {
        requireAttempt(a);
        JSONObject root = vault(a.context).load(),
                old = active(root);
        String id = account.getString("client_id");
        boolean differentAccount = old != null && !id.equals(old.opt("client_id"));
        String oldRefresh = differentAccount
                ? ViewerAiOAuth.string(old, "refresh_token") : "";
        String oldClient = ViewerAiOAuth.string(old, "client_id");
        // Consent is withdrawn when the account changes or the new scope does not allow plan
        // sharing, and is left alone otherwise.
        if (differentAccount ||
                !ViewerAiOAuth.sharing(ViewerAiOAuth.string(account, "scope")))
            MotionRules.setConsent(a.context, false);
        if (differentAccount) clear(old);
        // A new random version lets openResponses and unauthorized tell these tokens apart from
        // any earlier ones.
        account.put("version", ViewerAiOAuth.random());
        root.getJSONObject("profiles").put(id, account);
        root.put("active", id);
        root.remove("draft");
        vault(a.context).save(root);
        // Bumping epoch makes renewals and model lookups already in flight discard their results;
        // the cached model and the tracked connections belong to the old credentials.
        epoch++;
        model = "";
        requests.clear();
        if (!oldRefresh.isEmpty()) WORK.execute(() -> revoke(oldClient, oldRefresh));
    }

    /**
     * Removes only the token, session and plan fields; client_id, subject, email and name stay, so
     * the profile can still be listed and chosen later.
     */
    private static void clear(JSONObject p) {
        for (String k : new String[]{"access_token", "refresh_token", "id_token",
                "scope", "expires_at", "refresh_expires_at", "identity_exp", "version", "askPlan"})
            p.remove(k);
    }

    static void disconnect(Context c) {
        disconnect(c, null);
    }

    /**
     * Local state is dropped at once, and the refresh token is revoked remotely in the background.
     */
    static synchronized void disconnect(Context c, Runnable update) {
        Context app = c.getApplicationContext();
        // Any sign-in in progress ends with no issue, even when a revocation is already running
        // and the call returns early.
        if (pending != null) finish(pending, "");
        if (signingOut) return;
        MotionRules.setConsent(app, false);
        epoch++;
        model = "";
        requests.clear();
        lastIssue = "";
        String token = "", client = "";
        try {
            JSONObject root = vault(app).load();
            JSONObject p = active(root);
            if (p != null) {
                token = ViewerAiOAuth.string(p, "refresh_token");
                client = ViewerAiOAuth.string(p, "client_id");
                clear(p);
            }
            root.remove("draft");
            // The write is skipped only when there was no active profile and at most one key
            // remains after removing the draft.
            if (p != null || root.length() > 1)
                vault(app).save(root);
        } catch (Exception ignored) {
            vault(app).erase();
            lastIssue = "remote_revocation";
        }
        // A revocation runs only when a refresh token was found; until it ends, status shows
        // disconnecting and begin refuses to start.
        signingOut = !token.isEmpty();
        notifyChange(app, update);
        if (!signingOut) return;
        String id = client, refresh = token;
        // The result is applied under the class monitor so that signingOut and lastIssue change
        // together with the notification.
        WORK.execute(() -> {
            boolean revoked = revoke(id, refresh);
            synchronized (ViewerAiAccount.class) {
                signingOut = false;
                if (!revoked) lastIssue = "remote_revocation";
                notifyChange(app, update);
            }
        });
    }

    /**
     * Revokes in the background and ignores the result; nothing happens when either value is
     * empty.
     */
    static void abandon(String client, String refresh) {
        if (!client.isEmpty() && !refresh.isEmpty())
            WORK.execute(() -> revoke(client, refresh));
    }

    /**
     * Makes at most two attempts and returns true as soon as the revocation endpoint answers
     * without an exception.
     */
    private static boolean revoke(String client, String refresh) {
        for (int attempt = 0; attempt < 2; attempt++) try {
            ViewerAiOAuth.json(ViewerAiOAuth.endpoint("revocation_endpoint"), null,
                    ViewerAiOAuth.fields("token", refresh, "token_type_hint",
                            "refresh_token", "client_id", client));
            return true;
        } catch (IOException failure) {
            // A Problem with a status from 1 to 499 is treated as final and not retried; a 0
            // status, a 5xx status or a plain IOException is retried. Example: a 503 and then
            // success returns true after about 400 ms, while a 400 returns false at once.
            if (failure instanceof ViewerAiOAuth.Problem &&
                    ((ViewerAiOAuth.Problem) failure).status > 0 &&
                    ((ViewerAiOAuth.Problem) failure).status < 500) return false;
            if (attempt == 0) try {
                Thread.sleep(400);
            } catch (InterruptedException stopped) {
                // Restores the interrupt flag and gives up instead of retrying.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Example: a stored counter of 5 becomes 6; apply() writes it asynchronously, and the callback
     * runs later on the main thread.
     */
    private static synchronized void notifyChange(Context c, Runnable update) {
        SharedPreferences p = Core.prefs(c);
        p.edit().putLong(REVISION, p.getLong(REVISION, 0) + 1).apply();
        if (update != null) UI.post(update);
    }

    /**
     * Returns the active profile with usable tokens, renewing them when needed. Passing the
     * version that a server just rejected forces a renewal even if the token looks fresh.
     */
    private static JSONObject access(Context c, String avoidVersion)
            throws IOException {
        synchronized (RENEWAL) {
            JSONObject p;
            long stamp;
            // The vault is read and epoch is sampled under the class monitor, but the network
            // renewal below runs outside it, so status and other readers are not blocked.
            synchronized (ViewerAiAccount.class) {
                requireViewer(c);
                p = active(vault(c).load());
                stamp = epoch;
                if (p == null || !credentialValid(p))
                    throw new ViewerAiOAuth.Problem("reconnect");
                if (!ViewerAiOAuth.sharing(ViewerAiOAuth.string(p, "scope")))
                    throw new ViewerAiOAuth.Problem("plan");
                // Refresh when this version was rejected or the token is close to expiry.
                boolean forcedVersion = avoidVersion != null &&
                        avoidVersion.equals(p.optString("version"));
                // The current token is kept when it has more than 90 s left, or when it has any
                // time left but there is no refresh token. Example: 60 s left with a refresh token
                // renews; 60 s left without one returns the current profile.
                long margin = p.optLong("expires_at", 0) - System.currentTimeMillis();
                if (!forcedVersion && (margin > 90_000 || margin > 0 &&
                        ViewerAiOAuth.string(p, "refresh_token").isEmpty())) return p;
            }

            try {
                String refresh = ViewerAiOAuth.string(p, "refresh_token");
                if (refresh.isEmpty())
                    throw new ViewerAiOAuth.Problem("reconnect", "invalid_refresh_token", 401);
                JSONObject tokens = ViewerAiOAuth.json(ViewerAiOAuth.TOKEN, null,
                        ViewerAiOAuth.fields("grant_type", "refresh_token", "client_id",
                                p.getString("client_id"), "refresh_token", refresh,
                                "resource", ViewerAiOAuth.RESOURCE));
                JSONObject renewed = ViewerAiOAuth.token(p, tokens, false);
                if (tokens.has("id_token")) {
                    JSONObject claims = identity(tokens,
                            p.getString("client_id"), null);
                    if (!p.getString("subject").equals(claims.opt("sub")))
                        throw new ViewerAiOAuth.Problem("identity");
                    renewed.put("identity_exp", claims.getLong("exp") * 1000);
                }
                // epoch changed while the request was running (disconnect, account switch or
                // cleared session), so the new refresh token is revoked instead of stored.
                synchronized (ViewerAiAccount.class) {
                    if (stamp != epoch || !viewer(c)) {
                        abandon(p.getString("client_id"),
                                ViewerAiOAuth.string(tokens, "refresh_token"));
                        throw new ViewerAiOAuth.Problem("reconnect");
                    }
                    JSONObject root = vault(c).load();
                    // Each renewal gets a new version, so connections opened with the previous
                    // tokens can be recognised in unauthorized().
                    renewed.put("version", ViewerAiOAuth.random());
                    boolean sharing = ViewerAiOAuth.sharing(ViewerAiOAuth.string(renewed, "scope"));
                    renewed.put("askPlan", sharing ? false : true);
                    if (!sharing) MotionRules.setConsent(c, false);
                    root.getJSONObject("profiles").put(renewed.getString("client_id"), renewed);
                    vault(c).save(root);
                    // Renewed tokens without plan sharing are still saved, with askPlan set, but
                    // the caller gets "plan" and the UI is told.
                    if (!sharing) {
                        lastIssue = "plan";
                        notifyChange(c, null);
                        throw new ViewerAiOAuth.Problem("plan");
                    }
                }
                return renewed;
            } catch (ViewerAiOAuth.Problem failure) {
                // Only failures that ViewerAiOAuth.terminalRefresh treats as final clear the
                // session; any other Problem, including the "plan" thrown above, is rethrown
                // unchanged.
                if (!ViewerAiOAuth.terminalRefresh(failure.oauth)) throw failure;
                synchronized (ViewerAiAccount.class) {
                    // Clears the session only if no other change happened since the tokens were
                    // read, so a profile connected in the meantime is kept.
                    if (stamp == epoch) {
                        JSONObject root = vault(c).load();
                        JSONObject currentProfile = active(root);
                        if (currentProfile != null) clear(currentProfile);
                        MotionRules.setConsent(c, false);
                        vault(c).save(root);
                        epoch++;
                        model = "";
                        requests.clear();
                        lastIssue = "reconnect";
                        notifyChange(c, null);
                    }
                }
                throw new ViewerAiOAuth.Problem("reconnect");
            } catch (JSONException malformed) {
                throw new ViewerAiOAuth.Problem("identity");
            }
        }
    }

    /**
     * Returns the model name cached for this client if it is under 30 minutes old; a negative age
     * counts as stale. Otherwise it fetches the model list once and, after a 401, renews the token
     * and fetches once more.
     */
    static String visionModel(Context c) throws IOException {
        synchronized (RENEWAL) {
            JSONObject initial = access(c, null);
            String client = ViewerAiOAuth.string(initial, "client_id");
            long stamp;
            synchronized (ViewerAiAccount.class) {
                stamp = epoch;
                long age = SystemClock.elapsedRealtime() - modelTime;
                if (!model.isEmpty() && client.equals(modelClient) &&
                        age >= 0 && age < 30 * 60_000) return model;
            }
            JSONObject data;
            try {
                data = ViewerAiOAuth.json("https://api.openai.com/v1/models",
                        ViewerAiOAuth.string(initial, "access_token"), null);
            } catch (ViewerAiOAuth.Problem unauthorized) {
                if (unauthorized.status != 401) throw unauthorized;
                // Passing the rejected version forces a renewal, unless another thread has already
                // replaced it.
                JSONObject fresh = access(c, ViewerAiOAuth.string(initial, "version"));
                data = ViewerAiOAuth.json("https://api.openai.com/v1/models",
                        ViewerAiOAuth.string(fresh, "access_token"), null);
            }
            String found = ViewerAiOAuth.vision(data);
            // epoch was sampled after access, so a credential change during the fetch discards the
            // result and reports "reconnect".
            synchronized (ViewerAiAccount.class) {
                requireViewer(c);
                if (stamp != epoch)
                    throw new ViewerAiOAuth.Problem("reconnect");
                model = found;
                modelClient = client;
                modelTime = SystemClock.elapsedRealtime();
                return model;
            }
        }
    }

    /**
     * Opens a POST to the responses endpoint with the current access token and records the
     * credential version it used.
     */
    static HttpURLConnection openResponses(Context c) throws IOException {
        JSONObject p = access(c, null);
        synchronized (ViewerAiAccount.class) {
            requireViewer(c);
            // The request must use the same version that access returned; if the profile was
            // replaced, renewed or cleared in between, the call fails as "reconnect".
            JSONObject current = active(vault(c).load());
            if (!ViewerAiOAuth.equal(ViewerAiOAuth.string(current, "version"),
                    ViewerAiOAuth.string(p, "version")) || !credentialValid(current))
                throw new ViewerAiOAuth.Problem("reconnect");
            HttpURLConnection http = ViewerAiOAuth.open("https://api.openai.com/v1/responses",
                    "POST", ViewerAiOAuth.string(p, "access_token"));
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            requests.put(http, ViewerAiOAuth.string(p, "version"));
            return http;
        }
    }

    /**
     * Forces a renewal away from the version this connection used. A connection already reported,
     * or opened before the last credential change, has no entry and causes no renewal.
     */
    static void unauthorized(Context c, HttpURLConnection http)
            throws IOException {
        String version;
        synchronized (ViewerAiAccount.class) {
            version = requests.remove(http);
        }
        if (version != null) access(c, version);
    }

    /**
     * Groups issue codes into the broad reasons rateLimit, quota, provider, unsupported,
     * authorization and network; unknown codes count as network.
     */
    static String failureReason(IOException failure) {
        String k = issue(failure);
        switch (k) {
            case "rateLimit":
            case "quota":
            case "provider":
                return k;
            case "models":
                return "unsupported";
            case "reconnect":
            case "identity":
            case "plan":
            case "ineligible":
            case "storage":
                return "authorization";
            default:
                return "network";
        }
    }

    /**
     * A Problem carries its own code, a JSONException means "identity", and every other exception
     * means "network".
     */
    static String issue(Exception failure) {
        return failure instanceof ViewerAiOAuth.Problem
                ? ((ViewerAiOAuth.Problem) failure).issue
                : failure instanceof JSONException ? "identity" : "network";
    }

    /**
     * The usage page opens in a browser activity; if starting it throws a RuntimeException, the
     * browser message is shown instead.
     */
    static void manageUsage(Main a) {
        if (!viewer(a)) return;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse(ViewerAiOAuth.USAGE))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException ignored) {
            a.toast(message(a, "browser"));
        }
    }

    /**
     * Maps an issue code to Spanish, Catalan and English text through Core.tr; null and "" give
     * "", rateLimit and quota share one text, and unknown codes get the connection message.
     */
    static String message(Context c, String k) {
        switch (k == null ? "" : k) {
            case "":
                return "";
            case "plan":
                return Core.tr(c, "Activa el uso de tu plan en ChatGPT para analizar imágenes.",
                        "Activa l’ús del teu pla a ChatGPT per analitzar imatges.",
                        "Allow ChatGPT plan usage to analyze images.");
            case "reconnect":
                return Core.tr(c, "La sesión ha caducado. Vuelve a conectar tu cuenta.",
                        "La sessió ha caducat. Torna a connectar el compte.",
                        "Your session has expired. Connect your account again.");
            case "browser":
                return Core.tr(c, "Se necesita un navegador para abrir ChatGPT.",
                        "Cal un navegador per obrir ChatGPT.",
                        "A browser is needed to open ChatGPT.");
            case "timeout":
                return Core.tr(c, "Ha caducado el enlace. Vuelve a conectar tu cuenta.",
                        "L’enllaç ha caducat. Torna a connectar el compte.",
                        "The link expired. Connect your account again.");
            case "cancelled":
                return Core.tr(c, "Se ha cancelado la conexión con ChatGPT.",
                        "S’ha cancel·lat la connexió amb ChatGPT.",
                        "ChatGPT sign-in was cancelled.");
            case "identity":
                return Core.tr(c, "No se ha podido verificar la identidad de la cuenta.",
                        "No s’ha pogut verificar la identitat del compte.",
                        "The account identity could not be verified.");
            case "models":
                return Core.tr(c, "Tu plan no ofrece un modelo de imagen compatible.",
                        "El teu pla no ofereix un model d’imatge compatible.",
                        "Your plan has no compatible image model.");
            case "rateLimit":
            case "quota":
                return Core.tr(c, "Se ha alcanzado un límite. Puedes revisar el uso en ChatGPT.",
                        "S’ha arribat a un límit. Pots revisar l’ús a ChatGPT.",
                        "A limit was reached. Review your usage in ChatGPT.");
            case "ineligible":
                return Core.tr(c, "La cuenta o su espacio de trabajo no permite usar el plan aquí.",
                        "El compte o el seu espai de treball no permet fer servir el pla aquí.",
                        "This account or workspace does not allow plan usage here.");
            case "provider":
                return Core.tr(c, "ChatGPT no ha podido completar la solicitud.",
                        "ChatGPT no ha pogut completar la sol·licitud.",
                        "ChatGPT could not complete the request.");
            case "remote_revocation":
                return Core.tr(c, "Cuenta desconectada del visor. Para confirmar la revocación, revisa las conexiones en los ajustes de ChatGPT.",
                        "Compte desconnectat del visor. Per confirmar la revocació, revisa les connexions als ajustos de ChatGPT.",
                        "Account disconnected from this viewer. Check connections in ChatGPT settings to confirm revocation.");
            case "storage":
                return Core.tr(c, "No se ha podido abrir el almacén seguro del visor.",
                        "No s’ha pogut obrir el magatzem segur del visor.",
                        "The viewer’s secure storage is unavailable.");
            default:
                return Core.tr(c, "No se ha podido conectar con OpenAI. Comprueba tu conexión.",
                        "No s’ha pogut connectar amb OpenAI. Comprova la connexió.",
                        "OpenAI could not be reached. Check your connection.");
        }
    }
}
