/*
 * Builds the premium subscription section of settings for the viewer role: an offer or the active
 * plan's details, a status line, and buttons to subscribe, restore, check or manage. rows makes a
 * screen, stores it as the tag of main.body and ties a preference listener to the body's attach
 * state. attached() finds that screen again only while the activity is alive on the premium
 * settings group, and every asynchronous callback looks it up afresh before touching views. Redraw
 * requests are merged through updated(), and draw keeps a single tick scheduled that rechecks the
 * subscription while a wait runs or before the proof expires.
 */
package com.quadanex.camery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class PremiumScreen {
    /**
     * Last status text chosen by finished; empty means none, and it is cleared when a checkout or
     * manual check starts.
     */
    private String message = "";
    /**
     * Whether the observer is registered, so observe only acts on a real change.
     */
    private boolean observing;

    private final Main main;
    private final LinearLayout body;
    private final SharedPreferences prefs;

    private PremiumScreen(Main main) {
        this.main = main;
        body = main.body;
        prefs = CameryPremium.prefs(main);
    }

    /**
     * Kept as single instances because removeCallbacks must be handed the same Runnable object
     * that was posted.
     */
    private final Runnable redraw = this::draw;
    private final Runnable tick = this::onTick;
    /**
     * Only a change to licenseRevision triggers a redraw; other preference writes are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener observer = (source, key) -> {
        if ("licenseRevision".equals(key)) updated();
    };

    static String title(Main main) {
        return "Camery Premium";
    }

    /**
     * Roles other than viewer get no premium content added.
     */
    static void rows(Main main) {
        if (!"viewer".equals(main.p().getString("role", ""))) return;
        PremiumScreen screen = new PremiumScreen(main);
        // The tag is how attached() and later callbacks find this screen again.
        screen.body.setTag(screen);
        screen.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { screen.observe(true); }
            public void onViewDetachedFromWindow(View view) { screen.observe(false); }
        });
        // The attach listener reports only later transitions, so the current state is applied
        // here.
        screen.observe(screen.body.isAttachedToWindow());
        screen.draw();
    }

    static void resume(Main main) {
        if (!"viewer".equals(main.p().getString("role", ""))) return;
        PremiumScreen attached = attached(main);
        if (attached != null) attached.updated();
        SharedPreferences checkouts = CameryPremium.prefs(main);
        // browser() sets this flag before opening checkout; it is read and removed here so only
        // the first resume afterwards counts as a return from the browser.
        boolean returning = checkouts.getBoolean("browserOutstanding", false);
        if (returning) checkouts.edit().remove("browserOutstanding").apply();
        // The screen found now may be gone when the check answers, so the callback looks it up
        // again.
        PremiumClient.check(main, returning, (changed, reason) -> {
            PremiumScreen current = attached(main);
            if (current != null) current.finished(reason);
        });
    }

    /**
     * Returns null once the activity is finishing or destroyed, the body is missing, the page is
     * not the premium settings group or the role is no longer viewer.
     */
    private static PremiumScreen attached(Main main) {
        return !main.isFinishing() && !main.isDestroyed() && main.body != null &&
                main.body.getTag() instanceof PremiumScreen && "settings".equals(main.page) &&
                "premium".equals(main.settingsGroup) && "viewer".equals(main.p().getString("role", ""))
                ? (PremiumScreen) main.body.getTag() : null;
    }

    private void observe(boolean attached) {
        if (observing == attached) return;
        observing = attached;
        if (attached) prefs.registerOnSharedPreferenceChangeListener(observer);
        else {
            prefs.unregisterOnSharedPreferenceChangeListener(observer);
            // On detach, pending redraws and ticks are dropped so nothing runs against a view that
            // is off screen.
            main.ui.removeCallbacks(redraw);
            main.ui.removeCallbacks(tick);
        }
    }

    /**
     * Hands the Spanish, Catalan and English texts to main, which returns one of them.
     */
    private String t(String es, String ca, String en) { return main.t(es, ca, en); }

    /**
     * Removing before posting merges several updates into one draw, and nothing is posted unless
     * this is still the attached screen.
     */
    private void updated() {
        main.ui.removeCallbacks(redraw);
        if (attached(main) == this) main.ui.post(redraw);
    }

    private void onTick() {
        // Returning here skips updated(), so no new tick is scheduled until some other redraw
        // happens.
        if (attached(main) != this || !main.visible) return;
        PremiumClient.check(main, false, (changed, reason) -> {
            if (attached(main) == this) finished(reason);
        });
        // The redraw this posts also schedules the next tick.
        updated();
    }

    private void draw() {
        if (attached(main) != this) return;
        // Keeps the body's first child and removes everything the previous draw added after it.
        if (body.getChildCount() > 1) body.removeViews(1, body.getChildCount() - 1);
        main.settingsCard = null;
        // Dropped here and possibly posted again at the end, so at most one tick is pending.
        main.ui.removeCallbacks(tick);
        PremiumProof proof = CameryPremium.installed(main).verified();
        // A stored receipt without a proof that verifies means the subscription still has to be
        // confirmed online; this hides the subscribe button and shows the connect message.
        boolean checking = proof == null && prefs.contains("receipt");
        LinearLayout card = main.panel();
        LinearLayout header = new LinearLayout(main);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, -1, -2);
        ImageView badge = new ImageView(main);
        badge.setScaleType(ImageView.ScaleType.CENTER);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setBackground(main.surface(main.soft, 0, 12));
        badge.setImageDrawable(main.glyph(R.drawable.nav_premium, main.accent, 24));
        header.addView(badge, main.dp(40), main.dp(40));
        TextView title = main.text(proof == null ? t("Cámaras sin marca de agua", "Càmeres sense marca d’aigua",
                "Cameras without a watermark") : t("Premium activo", "Premium actiu", "Premium active"), 18, true);
        title.setPadding(main.dp(12), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (proof == null) {
            TextView price = main.text(t("0,50 € al mes", "0,50 € al mes", "€0.50 per month"), 28, true);
            price.setPadding(0, main.dp(17), 0, 0);
            card.addView(price, -1, -2);
            copy(card, t("Un único cobro de 6 € al año por PayPal. Renovación anual automática.",
                    "Un únic cobrament de 6 € l’any per PayPal. Renovació anual automàtica.",
                    "One €6 payment per year through PayPal. Renews automatically each year."));
            copy(card, t("Puedes vincular todas tus cámaras. Las dos primeras se ven sin marca. Premium quita la marca QuadaNex de la tercera y las siguientes.",
                    "Pots vincular totes les càmeres. Les dues primeres es veuen sense marca. Premium treu la marca QuadaNex de la tercera i les següents.",
                    "Link as many cameras as you like. Your first two are watermark-free. Premium removes the QuadaNex watermark from your third camera onwards."));
        } else {
            copy(card, t("Todas tus cámaras se ven sin la marca de agua QuadaNex.",
                    "Totes les càmeres es veuen sense la marca d’aigua QuadaNex.",
                    "All your cameras are free of the QuadaNex watermark."));
            // paidThrough is in seconds and Date takes milliseconds; PremiumProof's bound on claim
            // values keeps this product from overflowing.
            String date = DateFormat.getDateInstance(DateFormat.LONG,
                    Locale.forLanguageTag(t("es", "ca", "en"))).format(new Date(proof.paidThrough * 1000L));
            copy(card, t("Periodo pagado hasta el ", "Període pagat fins al ", "Paid through ") + date + ".");
            copy(card, prefs.getBoolean("renewing", false) ?
                    t("Renovación anual de 6 € en PayPal.", "Renovació anual de 6 € a PayPal.", "Annual €6 renewal through PayPal.") :
                    t("La renovación automática está desactivada.", "La renovació automàtica està desactivada.", "Automatic renewal is off."));
        }
        // waitingUntil is epoch milliseconds, and a wait only counts while it lies in the future.
        long waitingUntil = prefs.getLong("waitingUntil", 0L);
        boolean waiting = waitingUntil > System.currentTimeMillis();
        String state = prefs.getString("state", "");
        long waitDelay = waiting ? waitingUntil - System.currentTimeMillis() : 0L;
        // An error from finished wins; otherwise the first condition below that matches supplies
        // the text, since each one runs only while the status is still empty.
        String status = message;
        if (status.isEmpty() && checking) status = t("Conéctate para verificar la vigencia de tu suscripción.",
                "Connecta’t per verificar la vigència de la subscripció.", "Connect to verify your subscription.");
        if (status.isEmpty() && proof == null && "pending_payment".equals(state))
            status = t("PayPal aún está confirmando el pago.", "PayPal encara està confirmant el pagament.",
                    "PayPal is confirming your payment.");
        // A restore attempt still in its wait that left the state free means the chosen account
        // had no active subscription.
        if (status.isEmpty() && waiting && proof == null && "free".equals(state) &&
                "restore".equals(prefs.getString("lastMode", "")))
            status = t("No se ha encontrado una suscripción activa con la cuenta elegida.",
                    "No s’ha trobat cap subscripció activa amb el compte triat.",
                    "No active subscription was found for the selected account.");
        if (status.isEmpty() && waiting && "awaiting_google".equals(state))
            status = t("Completa la identificación en el navegador para vincular tu compra al visor.",
                    "Completa la identificació al navegador per vincular la compra al visor.",
                    "Finish signing in in your browser to link your purchase to this viewer.");
        if (!status.isEmpty()) {
            TextView warning = main.text(status, 15, false);
            warning.setTextColor(main.sub);
            warning.setPadding(main.dp(2), main.dp(10), main.dp(2), 0);
            // A polite live region lets screen readers announce the status when it changes.
            warning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            body.addView(warning, -1, -2);
        }
        // While a checkout is being started the subscribe, check and restore buttons stay
        // disabled.
        boolean busy = PremiumClient.starting();
        // With a proof only the manage button appears, with no proof and no pending check the
        // subscribe button, and while checking neither.
        if (proof != null) main.btn(t("Gestionar en PayPal", "Gestiona-ho a PayPal", "Manage in PayPal"), true,
                () -> browser("https://www.paypal.com/myaccount/autopay/"));
        else if (!checking) main.btn(busy ? opening() : t("Suscribirme con PayPal", "Subscriu-m’hi amb PayPal",
                "Subscribe with PayPal"), true, () -> begin(false))
                .setEnabled(!busy);
        // The check button is offered only once the engaged flag has been stored.
        if (prefs.getBoolean("engaged", false))
            main.btn(PremiumClient.checking() ? t("Comprobando…", "S’està comprovant…", "Checking…") :
                    t("Comprobar mi suscripción", "Comprova la meva subscripció", "Check my subscription"),
                    checking, this::check).setEnabled(!PremiumClient.checking() && !busy);
        if (proof == null) {
            main.btn(t("Restaurar una compra", "Restaura una compra", "Restore a purchase"), false, () -> begin(true))
                    .setEnabled(!busy);
            main.line(t("Tu cuenta de Google permite recuperar la compra si cambias de visor.",
                    "El compte de Google et permet recuperar la compra si canvies de visor.",
                    "Your Google account lets you restore the purchase on another viewer."));
        }
        // Ticks are clamped to 1–15 s during a wait, so 40,000 ms left gives 15,000 and 300 gives
        // 1,000; with a proof the delay follows the remaining time within 1 s to 1 h, so ten
        // minutes left gives 600,000.
        if (waitDelay > 0) main.ui.postDelayed(tick, Math.min(15000L, Math.max(1000L, waitDelay)));
        else if (proof != null) main.ui.postDelayed(tick, Math.min(3_600_000L,
                Math.max(1_000L, CameryPremium.remainingMillis(main))));
    }

    private void copy(LinearLayout card, String value) {
        TextView text = main.text(value, 15, false);
        text.setTextColor(main.sub);
        text.setLineSpacing(main.dp(2), 1f);
        text.setPadding(0, main.dp(10), 0, 0);
        card.addView(text, -1, -2);
    }

    private String opening() { return t("Abriendo…", "S’està obrint…", "Opening…"); }

    /**
     * The result is ignored once the screen is gone or the activity is hidden; an empty reason
     * means success, so the URL opens, and the immediate updated() shows the busy state.
     */
    private void begin(boolean restore) {
        message = "";
        PremiumClient.begin(main, restore, (url, reason) -> {
            PremiumScreen current = attached(main);
            if (current == null || !main.visible) return;
            current.finished(reason);
            if (reason.isEmpty()) current.browser(url);
        });
        updated();
    }

    /**
     * The flag is set before launching so the next resume knows the user went to checkout; it is
     * removed again if no activity can open the link or the launch is refused.
     */
    private void browser(String url) {
        try {
            prefs.edit().putBoolean("browserOutstanding", true).apply();
            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        }
        catch (ActivityNotFoundException | SecurityException ignored) {
            prefs.edit().remove("browserOutstanding").apply();
            finished("browser");
        }
    }

    /**
     * Passes true as the second argument of check, the same value resume passes after a return
     * from the browser.
     */
    private void check() {
        message = "";
        PremiumClient.check(main, true, (changed, reason) -> {
            PremiumScreen current = attached(main);
            if (current != null) current.finished(reason);
        });
        updated();
    }

    /**
     * Maps a result code to a status message and redraws; an empty code clears it, unknown codes
     * give the service-unavailable text, and viewer or busy leave the message unchanged and skip
     * the redraw.
     */
    private void finished(String code) {
        switch (code) {
            case "": message = ""; break;
            case "browser": message = t("No se ha podido abrir el navegador.", "No s’ha pogut obrir el navegador.",
                    "Your browser could not be opened."); break;
            case "rate": message = t("Espera un minuto y vuelve a comprobarlo.", "Espera un minut i torna-ho a comprovar.",
                    "Wait a minute and check again."); break;
            case "network": message = t("No se ha podido conectar. Comprueba Internet e inténtalo de nuevo.",
                    "No s’ha pogut connectar. Comprova Internet i torna-ho a provar.",
                    "Could not connect. Check your internet connection and try again."); break;
            case "update": message = t("Actualiza Camery para acceder al pago.", "Actualitza Camery per accedir al pagament.",
                    "Update Camery to access checkout."); break;
            case "storage": message = t("No se pudo guardar la suscripción en este visor.",
                    "No s’ha pogut desar la subscripció al visor.",
                    "This viewer could not save the subscription."); break;
            case "viewer": return;
            case "busy": return;
            default: message = t("El servicio de suscripciones de QuadaNex no está disponible. Inténtalo más tarde.",
                    "El servei de subscripcions d’QuadaNex no està disponible. Torna-ho a provar més tard.",
                    "QuadaNex subscriptions are unavailable. Try again later.");
        }
        updated();
    }
}
