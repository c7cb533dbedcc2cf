/*
 * Runs the camera phone's side of Google Drive backup consent and builds the Drive rows of the
 * cloud settings page. A viewer's request kept under drive.pendingRequest shows up as a banner, a
 * notification and a review dialog. Accepting it opens the Android account chooser under a request
 * code from DeviceDriveSettings.beginLocal. activityResult maps that code back to a flow, asks
 * AccountManager for a Drive token and passes the outcome to finish, which records it, refreshes
 * the notification and may start Drive.sync. rows draws the page from a DeviceDriveSettings
 * snapshot and polls it every five seconds, while lastNotice is static state guarded by the
 * synchronized restoreNotice.
 */
package com.quadanex.camery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static helpers, and the private constructor keeps it from being instantiated.
 */
final class DriveSettings
{
    private DriveSettings()
    {
    }

    /**
     * Adds a button that is shown only while drive.pendingRequest is non-empty and opens review
     * for the stored request.
     */
    static void pendingBanner(Main m)
    {
        Button b = m.btn(m.t("Revisar solicitud de Google Drive", "Revisa la sol·licitud de Google Drive", "Review Google Drive request"), false, () -> review(m, m.p().getString("drive.pendingRequest", "")));
        b.setCompoundDrawables(m.glyph(R.drawable.nav_cloud, m.accent, 21), null, null, null);
        Runnable visible = () -> b.setVisibility(m.p().getString("drive.pendingRequest", "").isEmpty() ? View.GONE : View.VISIBLE);
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) ->
        {
            // A null key, which newer Android versions send after the preferences are cleared,
            // also triggers a visibility check.
            if (key == null || "drive.pendingRequest".equals(key))
                visible.run();
        };
        // The preference listener is registered only while the button is attached, so a detached
        // button stops receiving preference updates.
        b.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View view)
            {
                m.p().registerOnSharedPreferenceChangeListener(listener);
                visible.run();
            }

            @Override
            public void onViewDetachedFromWindow(View view)
            {
                m.p().unregisterOnSharedPreferenceChangeListener(listener);
            }
        });
        // The attach callback does not fire for an attach that has already happened, so an
        // attached button registers here.
        if (b.isAttachedToWindow()) m.p().registerOnSharedPreferenceChangeListener(listener);
        // Sets the initial visibility even if the button is not attached yet.
        visible.run();
    }

    /**
     * Returns true only when the intent carries the REVIEW action and a request that still matches
     * the pending one on a camera phone, after opening the cloud settings page.
     */
    static boolean consumeNotification(Main m, Intent intent)
    {
        if (intent == null || !REVIEW.equals(intent.getAction())) return false;
        String request = intent.getStringExtra("request");
        // Clears the action and extra first, so calling this again with the same Intent object
        // returns false at the first check.
        intent.setAction(null);
        intent.removeExtra("request");
        // A notification whose request was replaced or cleared in the meantime opens nothing.
        if (!"camera".equals(m.p().getString("role", "")) || request == null || request.isEmpty() || !request.equals(m.p().getString("drive.pendingRequest", "")))
            return false;
        m.settingsGroup = "cloud";
        m.settingsOrigin = "camera";
        m.drawSettings();
        // The dialog is deferred to a later UI-thread turn, so the activity state and the pending
        // request are checked again before it appears.
        m.ui.post(() ->
        {
            if (m.isDestroyed() || m.isFinishing() || !request.equals(m.p().getString("drive.pendingRequest", "")))
                return;
            review(m, request);
        });
        return true;
    }

    /**
     * Each dialog button checks the pending request again, because it can change while the dialog
     * is open. "Later" leaves the request pending.
     */
    private static void review(Main m, String request)
    {
        if (request == null || request.isEmpty() || !request.equals(m.p().getString("drive.pendingRequest", ""))) return;
        m.dialog().setTitle(m.t("Autorizar una cuenta de Drive", "Autoritza un compte de Drive", "Authorize a Drive account"))
                .setMessage(m.t("Un visor solicita guardar grabaciones en Google Drive. Elige la cuenta en este móvil y revisa el permiso de Google.", "Un visor demana desar gravacions a Google Drive. Tria el compte en aquest mòbil i revisa el permís de Google.", "A viewer wants to back up recordings to Google Drive. Choose the account on this phone and review Google's permission."))
                .setPositiveButton(m.t("Elegir cuenta", "Tria el compte", "Choose account"), (dialog, which) ->
                {
                    if (request.equals(m.p().getString("drive.pendingRequest", ""))) chooseLocal(m, request);
                })
                .setNegativeButton(m.t("Rechazar", "Rebutja", "Decline"), (dialog, which) ->
                {
                    if (request.equals(m.p().getString("drive.pendingRequest", "")))
                        DeviceDriveSettings.decline(m, request);
                })
                .setNeutralButton(m.t("Más tarde", "Més tard", "Later"), null)
                .show();
    }

    /**
     * Starts account choice with no viewer request attached.
     */
    static void drive(Main m)
    {
        chooseLocal(m, null);
    }

    /**
     * beginLocal returns the int that serves as the request code, and activityResult turns it back
     * into a flow string via DeviceDriveSettings.flow.
     */
    private static void chooseLocal(Main m, String request)
    {
        if (!"camera".equals(m.p().getString("role", ""))) return;
        int flow;
        try { flow = DeviceDriveSettings.beginLocal(m, request); }
        catch (CameraControl.Problem e)
        {
            m.error(e);
            return;
        }
        try
        {
            // The chooser lists only accounts of type com.google.
            m.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), flow);
        }
        catch (RuntimeException e)
        {
            // If the chooser cannot be started, the flow just opened is closed as failed.
            finish(m, DeviceDriveSettings.flow(m, flow), null, "failed");
            m.toast(m.t("El selector de cuentas de Google no está disponible en este móvil.", "El selector de comptes de Google no està disponible en aquest mòbil.", "Google account selection is unavailable on this phone."));
        }
    }

    /**
     * Returns false only for request codes that DeviceDriveSettings does not claim, so other
     * results can be handled elsewhere. Every claimed code is consumed.
     */
    static boolean activityResult(Main m, int request, int result, Intent data)
    {
        if (!DeviceDriveSettings.ourResult(request)) return false;
        String flow = DeviceDriveSettings.flow(m, request);
        // No flow is known for this code, so the result is consumed and nothing else is done.
        if (flow.isEmpty()) return true;
        // A cancelled chooser, missing data or a role no longer set to camera all count as
        // declined.
        if (!"camera".equals(m.p().getString("role", "")) || result != Activity.RESULT_OK || data == null)
        {
            finish(m, flow, null, "declined");
            return true;
        }
        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // A blank account name or a non-Google account type counts as failed.
        if (email == null || email.trim().isEmpty() || !"com.google".equals(data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)))
        {
            finish(m, flow, null, "failed");
            return true;
        }
        try
        {
            Account account = new Account(email, "com.google");
            // Passing the activity lets AccountManager show Google's consent screen, and the
            // callback runs on the m.ui handler.
            AccountManager.get(m).getAuthToken(account, Drive.SCOPE, null, m, future ->
            {
                try
                {
                    Bundle bundle = future.getResult();
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    String returnedEmail = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                    // Approval needs a non-empty token, matching name and type when the bundle
                    // includes them, and the camera role. For example, token "t" with a null name
                    // and type gives ok.
                    boolean ok = token != null && !token.isEmpty() && (returnedEmail == null || email.equals(returnedEmail)) && (type == null || "com.google".equals(type)) && "camera".equals(m.p().getString("role", ""));
                    finish(m, flow, ok ? email : null, ok ? "approved" : "failed");
                }
                catch (OperationCanceledException e) { finish(m, flow, null, "declined"); }
                catch (Exception e) { finish(m, flow, null, "failed"); }
            }, m.ui);
        }
        catch (RuntimeException e) { finish(m, flow, null, "failed"); }
        return true;
    }

    /**
     * completeLocal stores the outcome and its boolean gates both the sync and the toast. The
     * notification is refreshed even if the activity is finishing.
     */
    private static void finish(Main m, String flow, String email, String outcome)
    {
        try
        {
            boolean approved = DeviceDriveSettings.completeLocal(m, flow, email, outcome);
            restoreNotice(m);
            // Drive.sync starts only when completeLocal returns true and the outcome is approved.
            if (approved && "approved".equals(outcome)) Drive.sync(m);
            if (m.isDestroyed() || m.isFinishing()) return;
            // The toast appears when completeLocal returns true for a failed outcome.
            if (approved && "failed".equals(outcome))
                m.toast(m.t("Google no confirmó el permiso de copia.", "Google no ha confirmat el permís de còpia.", "Google did not confirm backup permission."));
            // Redraws only if the user is still looking at the cloud settings group.
            if ("settings".equals(m.page) && "cloud".equals(m.settingsGroup)) m.drawSettings();
        }
        catch (CameraControl.Problem e)
        {
            if (!m.isDestroyed()) m.error(e);
        }
    }

    static void rows(Main m)
    {
        CloudDrive.local(m);
        // Drive rows are added only when CloudDrive.enabled is false.
        if (CloudDrive.enabled(m)) return;
        JSONObject state;
        // If the snapshot fails, the error is shown and no Drive rows are added.
        try { state = DeviceDriveSettings.snapshot(m, false, false); }
        catch (Exception e) { m.error(e); return; }
        pendingBanner(m);
        boolean connected = state.optBoolean("configured");
        JSONArray accounts = state.optJSONArray("accounts");
        String account = accountLabel(state);
        String accountLabel = account.isEmpty() ? m.t("Conectar", "Connecta", "Connect") : account;
        // The label reads "Review authorization" when configured with no matching account label,
        // "Connect" when no label exists, and otherwise the account label. Tapping opens choose,
        // which maps a pick to drive.select and a new authorization to drive.
        m.setting("Google Drive", connected && account.isEmpty() ? m.t("Revisar autorización", "Revisa l’autorització", "Review authorization") : accountLabel, () -> choose(m, state, selected -> change(m, "drive.select", selected), () -> drive(m)));
        // The explanatory line appears only when not configured and no accounts are listed.
        if (!connected && (accounts == null || accounts.length() == 0))
            m.line(m.t("Guarda una copia de las grabaciones en tu cuenta.", "Desa una còpia de les gravacions al teu compte.", "Keep a copy of recordings in your account."));

        TextView status = m.text("", 15, false);
        status.setTextColor(m.sub);
        status.setPadding(m.dp(12), m.dp(8), m.dp(12), m.dp(8));
        showStatus(m, status, state);
        m.body.addView(status);

        if (connected)
        {
            if (!account.isEmpty())
                m.setting(m.t("Copia de grabaciones", "Còpia de gravacions", "Recording backup"), pauseLabel(m, state.optBoolean("paused")), () -> change(m, "drive.pause", !state.optBoolean("paused")));
            m.folderButton(state.optString("folder"));
            // Flips m.expanded and redraws the whole page to show or hide the extra rows.
            m.disclosure(m.expanded, () -> { m.expanded ^= true; m.drawSettings(); });
            if (m.expanded)
            {
                // Sync now is offered only when an account is selected and backup is not paused.
                if (!state.optString("selected").isEmpty() && !state.optBoolean("paused"))
                    m.setting(retryLabel(m), "", () -> change(m, "drive.retry", JSONObject.NULL));
                m.settingRow(disconnectLabel(m), "", 0, true, () -> confirmDisconnect(m, () -> change(m, "drive.disconnect", JSONObject.NULL)));
            }
        }
        // Refresh the status line while the page stays visible; redraw when the layout-relevant state changes.
        String structure = structure(state);
        int generation = m.gen;
        status.post(new Runnable()
        {
            @Override public void run()
            {
                // Polling stops once the page is hidden, m.gen differs from the captured value or
                // the status view is detached.
                if (!m.visible || m.gen != generation || !status.isAttachedToWindow()) return;
                // Snapshots are read on m.pool and then applied back on the UI thread.
                m.pool.execute(() ->
                {
                    try
                    {
                        JSONObject latest = DeviceDriveSettings.snapshot(m, false);
                        m.ui.post(() ->
                        {
                            if (!m.visible || m.gen != generation || !status.isAttachedToWindow()) return;
                            // A change in any structure field redraws the page and ends this loop
                            // instead of rescheduling it.
                            if (!structure.equals(structure(latest)))
                            {
                                m.drawSettings();
                                return;
                            }
                            showStatus(m, status, latest);
                            // Inside the lambda, this is the anonymous Runnable, so the whole poll
                            // repeats five seconds later.
                            status.postDelayed(this, 5000L);
                        });
                    }
                    catch (JSONException ignored) { }
                });
            }
        });
    }

    /**
     * The line is visible when configured, when a request is pending or when a request outcome is
     * recorded.
     */
    private static void showStatus(Main m, TextView status, JSONObject state)
    {
        boolean visible = state.optBoolean("configured") || state.optBoolean("pendingRequest") || !state.optString("requestOutcome").isEmpty();
        status.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) status.setText(details(m, state));
    }

    /**
     * Concatenates the fields that change the layout. For example, selected "a", accounts "[]",
     * configured true, paused false and folder "F" give "a[]truefalseF". Status text and pending
     * counts are left out, so they update in place.
     */
    private static String structure(JSONObject state)
    {
        return state.optString("selected") + state.optString("accounts") + state.optBoolean("configured")
                + state.optBoolean("paused") + state.optString("folder");
    }

    /**
     * Any Problem shows the account-unavailable toast, and the page is redrawn either way.
     */
    private static void change(Main m, String key, Object value)
    {
        try { DeviceDriveSettings.change(m, key, value); m.drawSettings(); }
        catch (CameraControl.Problem e)
        {
            m.toast(m.t("La cuenta ya no está disponible. Revisa su autorización en este móvil.", "El compte ja no està disponible. Revisa’n l’autorització en aquest mòbil.", "The account is no longer available. Review its authorization on this phone."));
            m.drawSettings();
        }
    }

    static String pauseLabel(Main m, boolean paused)
    {
        return paused ? m.t("En pausa", "En pausa", "Paused") : m.t("Activada", "Activada", "On");
    }

    static String retryLabel(Main m)
    {
        return m.t("Sincronizar ahora", "Sincronitza ara", "Sync now");
    }

    static String disconnectLabel(Main m)
    {
        return m.t("Desconectar la cuenta", "Desconnecta el compte", "Disconnect account");
    }

    /**
     * disconnect runs only from the positive button, and cancel does nothing.
     */
    static void confirmDisconnect(Main m, Runnable disconnect)
    {
        m.dialog().setTitle(m.t("¿Desconectar Google Drive?", "Vols desconnectar Google Drive?", "Disconnect Google Drive?"))
                .setMessage(m.t("Las grabaciones guardadas seguirán en Drive. Para volver a usar esta cuenta hay que autorizarla en el móvil cámara.", "Les gravacions desades continuaran a Drive. Per tornar a fer servir aquest compte cal autoritzar-lo al mòbil càmera.", "Existing recordings stay in Drive. To use this account again, approve it on the camera phone."))
                .setNegativeButton(m.cancelLabel(), null)
                .setPositiveButton(disconnectLabel(m), (dialog, which) -> disconnect.run())
                .show();
    }

    /**
     * Entries without an id are skipped, so ids and labels stay index-aligned.
     */
    static void choose(Main m, JSONObject state, Consumer<String> select, Runnable authorize)
    {
        JSONArray accounts = state.optJSONArray("accounts");
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (accounts != null) for (int i = 0; i < accounts.length(); i++)
        {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null || account.optString("id").isEmpty()) continue;
            ids.add(account.optString("id"));
            labels.add(account.optString("label"));
        }
        // With no usable account, authorize runs directly, or nothing happens if authorize is
        // null.
        if (ids.isEmpty()) { if (authorize != null) authorize.run(); return; }
        // The extra row sits after every account, so its index equals ids.size(). With ids [a, b],
        // index 2 runs authorize.
        if (authorize != null) labels.add(m.t("Autorizar otra cuenta", "Autoritza un altre compte", "Authorize another account"));
        String title = m.t("Cuenta de Google Drive", "Compte de Google Drive", "Google Drive account");
        m.dialog().setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(state.optString("selected")), (dialog, index) ->
                {
                    dialog.dismiss();
                    if (index == ids.size()) authorize.run();
                    else select.accept(ids.get(index));
                }).setNegativeButton(m.cancelLabel(), null).show();
    }

    /**
     * Returns the label of the entry whose id equals selected, or "" when no entry matches or
     * state is null.
     */
    static String accountLabel(JSONObject state)
    {
        if (state == null) return "";
        JSONArray accounts = state.optJSONArray("accounts");
        if (accounts != null) for (int i = 0; i < accounts.length(); i++)
        {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && account.optString("id").equals(state.optString("selected")))
                return account.optString("label");
        }
        return "";
    }

    /**
     * A missing or unknown status falls to the no-account text, and "error" takes its text from
     * the issue field.
     */
    static String summary(Main m, JSONObject state)
    {
        if (state == null) return "";
        switch (state.optString("status"))
        {
            case "awaiting": return m.t("Pendiente de autorización en la cámara", "Pendent d’autorització a la càmera", "Awaiting approval on camera");
            case "authorization": return m.t("Hace falta autorizar la cuenta en la cámara", "Cal autoritzar el compte a la càmera", "Account approval needed on camera");
            case "paused": return m.t("Copia en pausa", "Còpia en pausa", "Backup paused");
            case "syncing": return m.t("Sincronizando", "Sincronitzant", "Syncing");
            case "ready": return m.t("Carpeta conectada", "Carpeta connectada", "Folder connected");
            case "pending": return m.t("Esperando confirmación de Google", "Esperant la confirmació de Google", "Awaiting confirmation from Google");
            case "error": return readableError(m, state.optString("issue"));
            default: return m.t("Sin cuenta conectada", "Cap compte connectat", "No account connected");
        }
    }

    static String details(Main m, JSONObject state)
    {
        String text = summary(m, state);
        // The pending-request note is skipped when the status already says awaiting. Because of
        // the else-if chain, at most one of the three notes is added.
        if (state.optBoolean("pendingRequest") && !"awaiting".equals(state.optString("status")))
            text += "\n" + m.t("Hay una solicitud de autorización en la cámara.", "Hi ha una sol·licitud d’autorització a la càmera.", "An approval request is waiting on the camera.");
        else if ("declined".equals(state.optString("requestOutcome")))
            text += "\n" + m.t("La solicitud se rechazó en la cámara.", "La sol·licitud s’ha rebutjat a la càmera.", "The request was declined on the camera.");
        else if ("failed".equals(state.optString("requestOutcome")))
            text += "\n" + m.t("Google no confirmó la nueva cuenta.", "Google no ha confirmat el compte nou.", "Google did not confirm the new account.");
        // The default of -1 marks a missing count. For example, configured with pending 3 appends
        // "Recordings pending · 3".
        if (state.optBoolean("configured") && state.optInt("pending", -1) >= 0)
            text += "\n" + m.t("Grabaciones pendientes", "Gravacions pendents", "Recordings pending") + " · " + state.optInt("pending");
        return text;
    }

    static String readableError(Context context, String raw)
    {
        // accountService is checked before Drive.issue classifies the raw value, and unrecognised
        // issues get the generic retry text.
        if ("accountService".equals(raw))
            return Core.tr(context, "No se pudo consultar el servicio de cuentas en la cámara.", "No s’ha pogut consultar el servei de comptes a la càmera.", "The camera’s accounts service could not be reached.");
        switch (Drive.issue(raw))
        {
            case "authorization": return Core.tr(context, "Revisa la autorización de Google en la cámara.", "Revisa l’autorització de Google a la càmera.", "Review Google authorization on the camera.");
            case "quota": return Core.tr(context, "La cuenta de Drive no tiene espacio disponible.", "El compte de Drive no té espai disponible.", "The Drive account is out of space.");
            case "busy": return Core.tr(context, "Drive está ocupado. Camery volverá a intentarlo.", "Drive està ocupat. Camery ho tornarà a provar.", "Drive is busy. Camery will retry.");
            case "permission": return Core.tr(context, "Google ha denegado la operación en Drive.", "Google ha denegat l’operació a Drive.", "Google denied this Drive operation.");
            default: return Core.tr(context, "Copia pendiente. Comprueba la conexión o vuelve a conectar la cuenta.", "Còpia pendent. Comprova la connexió o torna a connectar el compte.", "Backup pending. Check the connection or reconnect the account.");
        }
    }

    /**
     * Notification id shared by notify and cancel, so each new request replaces the previous
     * notice.
     */
    private static final int NOTICE = 3107;
    /**
     * Action that links the notification intent to consumeNotification.
     */
    private static final String REVIEW = "com.quadanex.camery.REVIEW_DRIVE";
    /**
     * Request last posted, or "" after a cancel. It starts null, so the first call always
     * proceeds.
     */
    private static String lastNotice;

    /**
     * Synchronized on the class because lastNotice is shared by every caller.
     */
    static synchronized void restoreNotice(Context context)
    {
        Context app = context.getApplicationContext();
        String request = Core.prefs(app).getString("drive.pendingRequest", "");
        // Does nothing when the notice already matches the stored request.
        if (request.equals(lastNotice)) return;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (request.isEmpty())
        {
            manager.cancel(NOTICE);
            lastNotice = "";
            return;
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing Main forward instead of stacking a new one.
        Intent intent = new Intent(app, Main.class).setAction(REVIEW)
                .setPackage(app.getPackageName())
                .putExtra("request", request)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String text = Core.tr(app, "Un visor solicita conectar Google Drive. Toca para revisar.",
                "Un visor demana connectar Google Drive. Toca per revisar-ho.",
                "A viewer wants to connect Google Drive. Tap to review.");
        try
        {
            // Android 13 and later need the POST_NOTIFICATIONS runtime permission. Returning early
            // leaves lastNotice unchanged, so a later call tries again.
            if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;
            manager.notify(NOTICE, Core.note(app, "drive-consent", text, false, intent));
            // Recorded only after notify succeeds, and a swallowed RuntimeException likewise
            // leaves the next call free to retry.
            lastNotice = request;
        }
        catch (RuntimeException ignored) { }
    }
}
