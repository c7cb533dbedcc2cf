/*
 * Builds the viewer-only AI settings page inside the activity's shared settings body: an account
 * panel, a motion-analysis switch guarded by a consent dialog, a general rule row and, under the
 * advanced section, per-camera exceptions and account actions. The instance tags itself onto the
 * body view so the static save, restore and resume hooks can find it again, and current() confirms
 * it still owns the visible page before any action or redraw runs. While the body is attached it
 * listens for account-revision preference changes and coalesces them into one redraw on the UI
 * handler, postponing redraws while the rule editor or consent dialog is open. Granting consent
 * can arm a pending-alerts flag that resume() later consumes to request alert delivery.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewerAiSettings {
    /**
     * Preference flag set when photo consent was granted or alert recovery started before alerts
     * were effectively on; resume() clears it once consent is off or notifications can be
     * delivered.
     */
    private static final String PENDING_ALERTS = "vision.enableViewerAlerts";

    private final Main main;
    private final LinearLayout body;
    /**
     * Only the account-revision key triggers a redraw, so this class's own writes to the
     * pending-alerts flag do not loop back into refreshes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener accountChange =
            (p, key) -> { if ("viewerAi.accountRevision".equals(key)) refreshSoon(); };
    /**
     * One shared Runnable instance, so removeCallbacks can cancel an already queued redraw before
     * a new one is posted.
     */
    private final Runnable redraw = this::refresh;
    /**
     * Last rule dialog opened; save() reads its draft and refresh() waits while it is showing.
     */
    private AiRuleDialog editor;
    private AlertDialog consentPrompt;
    /**
     * Mirrors whether the listener is registered so repeated attach or detach events do not
     * register or unregister twice.
     */
    private boolean observing;
    /**
     * Set when a redraw was skipped because a dialog was open; closed() replays it on dismissal.
     */
    private boolean deferredRefresh;
    /**
     * Snapshot taken in show() of whether alerts were effectively on when the page was drawn;
     * resume() compares it with the live state to decide whether the page is stale.
     */
    private boolean displayedAlerts;
    /**
     * Account id the consent prompt was opened for; used for authorizePhotos and saved so a
     * restored prompt reopens only for the same account.
     */
    private String consentAccountId = "";

    private ViewerAiSettings(Main activity) {
        main = activity;
        body = main.body;
    }

    static String title(Main main) {
        return main.t("Inteligencia artificial", "Intel·ligència artificial", "Artificial intelligence");
    }

    static void rows(Main main) {
        if (!"viewer".equals(main.p().getString("role", ""))) return;
        new ViewerAiSettings(main).show();
    }

    /**
     * Returns null when the body carries no instance of this class or the tagged instance no
     * longer owns the visible AI page.
     */
    private static ViewerAiSettings attached(Main main) {
        if (main.body == null || !(main.body.getTag() instanceof ViewerAiSettings)) return null;
        ViewerAiSettings settings = (ViewerAiSettings) main.body.getTag();
        return settings.current() ? settings : null;
    }

    /**
     * Both the editor draft and the consent account id may be stored if both dialogs are showing.
     */
    static void save(Main main, Bundle bundle) {
        ViewerAiSettings settings = attached(main);
        if (settings == null) return;
        if (settings.editor != null && settings.editor.isShowing()) {
            bundle.putBundle("aiRuleDraft", settings.editor.draft());
        }
        if (settings.consentPrompt != null && settings.consentPrompt.isShowing()) {
            bundle.putString("aiConsentPrompt", settings.consentAccountId);
        }
    }

    static void restore(Main main, Bundle bundle) {
        if (bundle == null || (!bundle.containsKey("aiRuleDraft")
                && !bundle.containsKey("aiConsentPrompt"))) {
            return;
        }
        // Posted so it runs after the page has been rebuilt and a fresh instance tagged. A draft
        // takes priority and returns early, so the consent prompt is not reopened alongside the
        // editor.
        main.ui.post(() -> {
            ViewerAiSettings settings = attached(main);
            if (settings == null) return;
            Bundle draft = bundle.getBundle("aiRuleDraft");
            if (draft != null) {
                String cameraId = draft.getString("camera");
                JSONObject camera = cameraId == null ? null : main.findCamera(cameraId);
                // A draft with no camera reopens the general rule under the "when to notify"
                // title; a draft for a camera that can no longer be found is dropped.
                if (cameraId == null || camera != null) {
                    settings.policy(cameraId, cameraId == null ? settings.when() : camera.optString("name"), draft);
                }
                return;
            }
            // The prompt reopens only if consent is still off and the saved id matches the current
            // account, so a prompt left open for another account is discarded.
            if (!MotionRules.consent(main) && bundle.getString("aiConsentPrompt", "")
                    .equals(ViewerAiAccount.status(main).accountId)) {
                settings.confirmConsent();
            }
        });
    }

    static void resume(Main main) {
        if (!"viewer".equals(main.p().getString("role", ""))) return;
        boolean consent = MotionRules.consent(main);
        boolean deliversAlerts = notificationsAllowed(main);
        // The flag is consumed when consent is off or notifications are deliverable; with consent
        // on but notifications blocked it stays set so a later resume retries.
        if (main.p().getBoolean(PENDING_ALERTS, false) && (!consent || deliversAlerts)) {
            main.p().edit().remove(PENDING_ALERTS).apply();
            // When consent is on but the alerts preference is still false, alerts are requested
            // and the redraw check is skipped.
            if (consent && !main.p().getBoolean("alerts", false)) {
                main.request("alerts");
                return;
            }
        }
        ViewerAiSettings settings = attached(main);
        // Redraws only when the effective alert state, notifications deliverable and the alerts
        // preference on, differs from what the page showed.
        if (settings != null && settings.displayedAlerts
                != (deliversAlerts && main.p().getBoolean("alerts", false))) {
            settings.refreshSoon();
        }
    }

    private static boolean notificationsAllowed(Main main) {
        // Before API 33 no runtime permission exists, so only the MotionNotice.allowed check
        // decides; from API 33 POST_NOTIFICATIONS must also be granted.
        return (Build.VERSION.SDK_INT < 33
                || main.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED)
                && MotionNotice.allowed(main);
    }

    private boolean current() {
        // Every click, redraw and dialog callback runs this first so callbacks from a page that
        // was replaced, left or finished do nothing.
        return !main.isFinishing() && !main.isDestroyed()
                && main.body == body
                && "settings".equals(main.page)
                && "ai".equals(main.settingsGroup)
                && "viewer".equals(main.p().getString("role", ""));
    }

    private void observe(boolean observe) {
        if (observing == observe) return;
        observing = observe;
        if (observe) main.p().registerOnSharedPreferenceChangeListener(accountChange);
        else {
            main.p().unregisterOnSharedPreferenceChangeListener(accountChange);
            // Dropping a queued redraw on detach keeps a page that is off screen from redrawing.
            main.ui.removeCallbacks(redraw);
        }
    }

    private void refreshSoon() {
        if (!current()) return;
        // Coalesce bursts of changes into one redraw.
        main.ui.removeCallbacks(redraw);
        main.ui.post(redraw);
    }

    private void refresh() {
        if (!current()) return;
        // While a dialog is open the redraw is postponed rather than dropped; closed() triggers it
        // once the dialog goes away.
        if ((editor != null && editor.isShowing()) || (consentPrompt != null && consentPrompt.isShowing())) {
            deferredRefresh = true;
            return;
        }
        deferredRefresh = false;
        // The redraw can replace the scroll view, so the offset is read first and reapplied after
        // layout to the view captured just after drawing, only if it is still the activity's
        // scroll view; an offset of 640 stays 640.
        int y = main.scroll.getScrollY();
        main.drawSettings();
        ScrollView current = main.scroll;
        current.post(() -> { if (current == main.scroll) current.scrollTo(0, y); });
    }

    private void show() {
        // Tagged before anything else so attached() can find the instance from the static hooks.
        body.setTag(this);
        // Taken before analysis() runs, since that method uses it to decide whether to show the
        // alert recovery row.
        displayedAlerts = notificationsAllowed(main) && main.p().getBoolean("alerts", false);
        body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { observe(true); }
            @Override public void onViewDetachedFromWindow(View view) { observe(false); }
        });
        // The attach listener fires only on later transitions, so the current attached state is
        // applied once here.
        observe(body.isAttachedToWindow());

        ViewerAiAccount.Status status = ViewerAiAccount.status(main);
        account(status);
        analysis(status);
        main.settingRow(when(), AiRuleDialog.summary(main, null), R.drawable.nav_alerts, false,
                () -> policy(null, when(), null));
        main.line(t(
                "Si la imagen genera dudas o no se puede analizar, recibirás el aviso de movimiento habitual.",
                "Si la imatge genera dubtes o no es pot analitzar, rebràs l’avís de moviment habitual.",
                "If the image is unclear or cannot be analyzed, you’ll get the usual motion alert."));
        // The advanced section reads the account status again when it is built instead of reusing
        // the snapshot above.
        main.advanced(() -> advanced(ViewerAiAccount.status(main)));
    }

    private String t(String es, String ca, String en) { return main.t(es, ca, en); }
    private String when() { return t("Cuándo avisar", "Quan cal avisar", "When to notify"); }

    private void account(ViewerAiAccount.Status status) {
        LinearLayout panel = main.panel();
        LinearLayout top = new LinearLayout(main);
        top.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(top, -1, -2);
        ImageView mark = new ImageView(main);
        mark.setImageDrawable(main.glyph(R.drawable.nav_access, main.accent, 22));
        mark.setScaleType(ImageView.ScaleType.CENTER);
        mark.setBackground(main.surface(main.soft, 0, 12));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(mark, main.dp(40), main.dp(40));
        LinearLayout titles = new LinearLayout(main);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(main.dp(12), 0, 0, 0);
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        titles.addView(main.text(t("Cuenta de ChatGPT", "Compte de ChatGPT", "ChatGPT account"), 17, true));
        // The account label wins when connected and non-empty; otherwise the row shows a generic
        // connected or not connected text.
        small(titles, status.connected && !status.accountLabel.isEmpty()
                ? status.accountLabel
                : status.connected
                    ? t("Cuenta conectada", "Compte connectat", "Account connected")
                    : t("Sin conectar", "Sense connectar", "Not connected"));

        // Exactly one branch runs: disconnecting shows text only, pending offers cancel, connected
        // with plan authorized shows a confirmation, and otherwise a connect or authorize button
        // appears depending on connection.
        if (status.disconnecting) {
            small(panel, t("Terminando la desconexión…", "S’està completant la desconnexió…",
                    "Finishing disconnection…"));
        } else if (status.pending) {
            small(panel, t("Esperando autorización en el navegador…",
                    "S’està esperant l’autorització al navegador…",
                    "Waiting for authorization in your browser…"));
            accountButton(panel, t("Cancelar conexión", "Cancel·la la connexió", "Cancel connection"),
                    false, () -> { ViewerAiAccount.cancel(main); refreshSoon(); });
        } else if (status.connected && status.planEnabled) {
            small(panel, t("Uso del plan autorizado", "Ús del pla autoritzat", "Plan usage authorized"));
        } else {
            if (!status.connected) {
                small(panel, t("Puedes usar la cuenta con la que tienes ChatGPT Plus.",
                        "Pots fer servir el compte amb què tens ChatGPT Plus.",
                        "You can use the account you use for ChatGPT Plus."));
            } else small(panel, t("Falta autorizar el uso de tu plan.",
                    "Falta autoritzar l’ús del teu pla.", "Your plan needs authorization."));
            accountButton(panel, status.connected
                            ? t("Autorizar el uso de mi plan", "Autoritza l’ús del meu pla", "Authorize use of my plan")
                            : t("Conectar con ChatGPT", "Connecta amb ChatGPT", "Connect to ChatGPT"),
                    true, () -> { ViewerAiAccount.connect(main, this::refreshSoon); refreshSoon(); });
        }
        // Issues are hidden while a connection or disconnection is in progress, and a warning
        // appears only when the issue maps to a non-empty message; the live region makes screen
        // readers announce it.
        if (!status.pending && !status.disconnecting && !status.issue.isEmpty()) {
            String detail = ViewerAiAccount.message(main, status.issue);
            if (!detail.isEmpty()) {
                TextView warning = small(panel, detail);
                warning.setTextColor(main.warning);
                warning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            }
        }
    }

    /**
     * Returns the view so callers can restyle it, as the issue warning does.
     */
    private TextView small(LinearLayout parent, String text) {
        TextView view = main.text(text, 14, false);
        view.setTextColor(main.sub);
        view.setPadding(0, main.dp(5), 0, 0);
        view.setLineSpacing(main.dp(1), 1);
        parent.addView(view, -1, -2);
        return view;
    }

    private void accountButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(main);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(primary ? main.onAccent : main.fg);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(main.dp(48));
        button.setPadding(main.dp(14), main.dp(9), main.dp(14), main.dp(9));
        button.setStateListAnimator(null);
        button.setBackground(main.pressable(primary ? main.accent : main.card, primary ? 0 : main.edge, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = main.dp(12);
        parent.addView(button, params);
        // Clicks on a button from a stale page are ignored.
        button.setOnClickListener(view -> { if (current()) action.run(); });
    }

    private void analysis(ViewerAiAccount.Status status) {
        boolean consent = MotionRules.consent(main);
        // Ready means connected with plan authorized and nothing pending or disconnecting.
        boolean ready = status.connected && status.planEnabled && !status.pending
                && !status.disconnecting;
        LinearLayout panel = main.panel();
        panel.setPadding(main.dp(16), main.dp(4), main.dp(16), main.dp(14));
        Switch enabled = new Switch(main);
        enabled.setText(t("Analizar el movimiento", "Analitza el moviment", "Analyze motion"));
        enabled.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        enabled.setTextSize(16);
        enabled.setTextColor(main.fg);
        enabled.setSwitchPadding(main.dp(12));
        enabled.setMinHeight(main.dp(48));
        // Checked follows stored consent; enabled when consent is on, so it can be turned off, or
        // when ready, so it can be turned on. Consent on while not ready shows the waiting text;
        // consent off while not ready leaves the switch disabled.
        boolean blockedOff = consent && !ready;
        enabled.setEnabled(consent || ready);
        enabled.setChecked(consent);
        panel.addView(enabled, -1, -2);
        small(panel, blockedOff
                ? t("En espera de autorización de tu plan de ChatGPT.",
                "En espera de l’autorització del teu pla de ChatGPT.",
                "Waiting for your ChatGPT plan authorization.")
                : t("Envía una foto de cada movimiento a OpenAI. Este visor aplica tus reglas de aviso.",
                "Envia una foto de cada moviment a OpenAI. Aquest visor aplica les teves regles d’avís.",
                "Sends OpenAI one photo per motion event. Your viewer applies the alert rules."));
        enabled.setOnClickListener(view -> {
            // The switch toggles itself on click, so it is reset to stored consent; its visible
            // state changes only through the later redraw after consent is actually saved.
            enabled.setChecked(MotionRules.consent(main));
            if (MotionRules.consent(main)) applyConsent(false);
            else if (current()) confirmConsent();
        });
        // Shown only while consent is on and alerts were not effectively on when the page was
        // drawn; the title depends on whether Android notifications are allowed.
        if (consent && !displayedAlerts) {
            String title = !notificationsAllowed(main)
                    ? t("Permitir avisos en Android", "Permet els avisos a Android", "Allow Android notifications")
                    : t("Activar los avisos del visor", "Activa els avisos del visor", "Enable viewer alerts");
            main.settingRow(title,
                    t("Los avisos de movimiento están desactivados", "Els avisos de moviment estan desactivats",
                            "Motion alerts are off"), R.drawable.nav_alerts, false, this::recoverAlerts);
        }
    }

    private void confirmConsent() {
        if (!current()) return;
        ViewerAiAccount.Status connected = ViewerAiAccount.status(main);
        // The account is checked again before prompting; if it is not ready, the page is redrawn
        // instead of asking.
        if (!connected.connected || !connected.planEnabled || connected.pending
                || connected.disconnecting || connected.accountId.isEmpty()) {
            refreshSoon();
            return;
        }
        consentAccountId = connected.accountId;
        String title = t("¿Enviar fotos de movimiento a OpenAI?",
                "Vols enviar fotos de moviment a OpenAI?", "Send motion photos to OpenAI?");
        consentPrompt = main.dialog()
                .setTitle(title)
                .setMessage(t("Este visor activará los avisos y enviará a OpenAI una foto de cada movimiento "
                                + "con tu cuenta de ChatGPT. Puedes desactivar el análisis aquí en cualquier momento.",
                        "Aquest visor activarà els avisos i enviarà a OpenAI una foto de cada moviment amb "
                                + "el teu compte de ChatGPT. Pots desactivar l’anàlisi aquí en qualsevol moment.",
                        "This viewer will enable alerts and send OpenAI one photo per motion event using your "
                                + "ChatGPT account. You can turn off analysis here at any time."))
                .setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(t("Autorizar y activar", "Autoritza i activa", "Allow and enable"), (dialog, which) -> {
                    ViewerAiAccount.Status status = ViewerAiAccount.status(main);
                    // Status is read again on confirmation and must still belong to the account
                    // the prompt was opened for, so switching accounts while the dialog is open
                    // grants nothing.
                    if (current() && status.connected && status.planEnabled && !status.pending
                            && !status.disconnecting && connected.accountId.equals(status.accountId)) {
                        applyConsent(true);
                    } else refreshSoon();
                })
                .create();
        // Dismissal by either button or cancel replays any redraw postponed while the prompt was
        // open.
        consentPrompt.setOnDismissListener(dialog -> closed());
        consentPrompt.show();
    }

    private void applyConsent(boolean grant) {
        if (!current()) return;
        // Granting authorizes photos for the prompted account; revoking only clears consent.
        // Either returns false when the change could not be stored, which shows a toast and
        // redraws.
        boolean saved = grant ? ViewerAiAccount.authorizePhotos(main, consentAccountId)
                : MotionRules.setConsent(main, false);
        if (!saved) { saveFailed(); return; }
        // When consent is granted while alerts were not on, the pending flag is armed before
        // requesting alerts so resume() can finish the job; in every other case the flag is
        // cleared.
        if (grant && !displayedAlerts) {
            main.p().edit().putBoolean(PENDING_ALERTS, true).apply();
            main.request("alerts");
        } else {
            main.p().edit().remove(PENDING_ALERTS).apply();
        }
        Alerts.settingsChanged(main);
        refreshSoon();
    }

    private void recoverAlerts() {
        if (!current() || !MotionRules.consent(main)) return;
        // Set first so that, after returning from Android settings, resume() can request alerts if
        // notifications became deliverable.
        main.p().edit().putBoolean(PENDING_ALERTS, true).apply();
        // True only on API 33 or later when the permission is missing and Android reports that a
        // rationale should be shown.
        boolean canAsk = Build.VERSION.SDK_INT >= 33
                && main.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
                && main.shouldShowRequestPermissionRationale(
                android.Manifest.permission.POST_NOTIFICATIONS);
        // When notifications are blocked and cannot be asked for here, it falls back from the
        // app's notification settings to its details screen and finally to a toast, returning
        // without requesting alerts.
        if (!notificationsAllowed(main) && !canAsk) {
            try {
                main.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, main.getPackageName()));
            } catch (ActivityNotFoundException ignored) {
                try {
                    main.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", main.getPackageName(), null)));
                } catch (ActivityNotFoundException ignoredAgain) {
                    main.toast(t("Abre los ajustes de notificaciones de Camery en Android.",
                            "Obre els ajustos de notificacions de Camery a Android.",
                            "Open Camery’s notification settings in Android."));
                }
            }
            return;
        }
        main.request("alerts");
        refreshSoon();
    }

    private void policy(String id, String label, Bundle draft) {
        // A null id edits the general rule. The reference is kept for save() and refresh(); saving
        // notifies alerts and redraws, closing replays any postponed redraw.
        editor = AiRuleDialog.show(main, id, label, draft,
                () -> { Alerts.settingsChanged(main); refreshSoon(); }, this::closed);
    }

    private void closed() {
        if (deferredRefresh) refreshSoon();
    }

    private void advanced(ViewerAiAccount.Status status) {
        main.section(t("Excepciones por cámara", "Excepcions per càmera", "Per-camera exceptions"));
        JSONArray cameras = Core.cams(main);
        int overridable = 0;
        // Skips entries without an id or without viewer access to events, and counts only the
        // cameras listed so an empty list shows the pairing hint.
        for (int index = 0; index < cameras.length(); index++) {
            JSONObject camera = cameras.optJSONObject(index);
            if (camera == null || camera.optString("id").isEmpty()
                    || !Access.allowViewer(main, camera, "events")) continue;
            overridable++;
            String id = camera.optString("id");
            String name = camera.optString("name", t("Cámara", "Càmera", "Camera"));
            // Cameras without an override show that they follow the general rule instead of a rule
            // summary.
            String detail = MotionRules.hasOverride(main, id) ? AiRuleDialog.summary(main, id)
                    : t("Usa la regla general", "Fa servir la regla general", "Uses the general rule");
            main.settingRow(name, detail, R.drawable.camera, false, () -> policy(id, name, null));
        }
        if (overridable == 0) {
            main.line(t("Vincula una cámara con acceso a las grabaciones para personalizar sus avisos.",
                    "Vincula una càmera amb accés a les gravacions per personalitzar-ne els avisos.",
                    "Pair a camera with recording access to customize its alerts."));
        }
        // Account actions appear only while connected and not already disconnecting.
        if (status.connected && !status.disconnecting) {
            main.section(t("Cuenta de ChatGPT", "Compte de ChatGPT", "ChatGPT account"));
            main.setting(t("Gestionar uso en ChatGPT", "Gestiona l’ús a ChatGPT", "Manage usage in ChatGPT"), "",
                    () -> ViewerAiAccount.manageUsage(main));
            String disconnect = t("Desconectar cuenta", "Desconnecta el compte", "Disconnect account");
            main.settingRow(disconnect, status.accountLabel, 0, true, () -> main.dialog()
                    .setTitle(disconnect)
                    .setMessage(t("Este visor dejará de enviar fotografías de movimiento a OpenAI.",
                            "Aquest visor deixarà d’enviar fotografies de moviment a OpenAI.",
                            "This viewer will stop sending motion photos to OpenAI."))
                    .setNegativeButton(main.cancelLabel(), null)
                    .setPositiveButton(disconnect, (dialog, which) -> {
                        // The confirmation dialog can outlive the page, so the action is dropped
                        // when the page is no longer current.
                        if (!current()) return;
                        ViewerAiAccount.disconnect(main, this::refreshSoon);
                        Alerts.settingsChanged(main);
                        refreshSoon();
                    })
                    .show());
        }
    }

    /**
     * Redraws after the toast so the controls show the stored state again.
     */
    private void saveFailed() {
        main.toast(t("No se pudo guardar el cambio. Inténtalo otra vez.",
                "No s’ha pogut desar el canvi. Torna-ho a provar.",
                "Couldn’t save the change. Try again."));
        refreshSoon();
    }
}
