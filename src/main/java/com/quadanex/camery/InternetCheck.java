/*
 * Shows a dialog that tests whether a paired camera answers over the internet, then reports one of
 * six outcomes with localized advice. show() opens it and start() resets the view, arms a
 * 35-second timeout and calls run, which does the blocking check on main.pool and posts the
 * outcome back to main.ui. When no relay is known for the camera, check first reads the camera's
 * status through an ordinary Core.Link, and only then opens a remote-only link that must report
 * the "internet" route. The generation counter and the current Dial are shared with the pool task:
 * cancel increments the counter and cancels the dial, so a result from an older attempt is dropped
 * when it arrives.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

/** Diálogo que comprueba si la cámara responde por Internet. */
final class InternetCheck {
    /**
     * Outcome of one check; finish turns each value into a message, and only VERIFIED hides the
     * retry button.
     */
    private enum Result {VERIFIED, DISABLED, LEGACY, DISCOVER, PREPARING, UNAVAILABLE}

    private final Main main;
    private final JSONObject camera;
    private final AlertDialog dialog;
    private final ProgressBar progress;
    private final TextView message;
    /**
     * Both runnables are fields so that removeCallbacks in cancel receives the same instances that
     * were posted; a new lambda would not match them.
     */
    private final Runnable timeout = this::timedOut;
    private final Runnable retry = () -> run(false);
    /**
     * Cancellation handle of the attempt in flight, or null when there is none; run also compares
     * it to reject results from an attempt that has been replaced.
     */
    private Core.Dial dial;
    /**
     * Incremented by cancel; each run captures it, and a posted result is ignored if the value has
     * changed since.
     */
    private int generation;

    InternetCheck(Main main, JSONObject camera) {
        this.main = main;
        this.camera = camera;
        AlertDialog.Builder builder = main.dialog();
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setPadding(main.dp(24), main.dp(14), main.dp(24), main.dp(8));
        layout.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(builder.getContext());
        layout.addView(progress, main.dp(24), main.dp(24));
        message = main.text("", 16, false);
        message.setPadding(main.dp(12), 0, 0, 0);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The positive button gets a null listener here and its real listener in show, so a click
        // does not dismiss the dialog.
        dialog = builder
                .setTitle(title(main))
                .setView(layout)
                .setNegativeButton(main.t("Cerrar", "Tanca", "Close"), null)
                .setPositiveButton(main.t("Reintentar", "Torna-ho a provar", "Try again"), null)
                .create();
        // Stops pending work and clears main.internetCheck only if it still points to this dialog,
        // so a newer dialog stored there stays registered.
        dialog.setOnDismissListener(d -> {
            cancel();
            if (main.internetCheck == this) main.internetCheck = null;
        });
    }

    static String title(Main main) {
        return main.t("Probar acceso por Internet",
                "Prova l’accés per Internet",
                "Test internet access");
    }

    void show() {
        dialog.show();
        // getButton returns the button only after dialog.show(), so the click listener is
        // installed here rather than in the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> start());
        start();
    }

    private void start() {
        // Invalidates any earlier attempt and its timers before a new one starts.
        cancel();
        progress.setVisibility(View.VISIBLE);
        message.setPadding(main.dp(12), 0, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        message.setText(InternetRelay.available(camera)
                ? main.t("Conectando con la cámara por Internet…",
                "Connectant amb la càmera per Internet…",
                "Contacting the camera over the internet…")
                : main.t("Buscando el enlace en la cámara vinculada…",
                "Cercant l’enllaç a la càmera vinculada…",
                "Looking for the link on the paired camera…"));
        // This single deadline covers the first attempt and its retry; when it fires, timedOut
        // reports the same fallback outcome that a thrown exception would give.
        main.ui.postDelayed(timeout, 35_000);
        run(true);
    }

    private void run(boolean first) {
        // The generation and dial are captured on the UI thread so that the posted result can be
        // compared with the fields when it comes back.
        int generation = this.generation;
        Core.Dial dial = this.dial = new Core.Dial();
        main.pool.execute(() -> {
            Result result;
            try {
                result = check(dial);
            } catch (Exception e) {
                // Any failure, including a cancelled dial or an unexpected route, becomes
                // UNAVAILABLE when a relay is known and DISCOVER otherwise.
                result = InternetRelay.available(camera)
                        ? Result.UNAVAILABLE : Result.DISCOVER;
            }
            Result outcome = result;
            main.ui.post(() -> {
                if (this.generation != generation || !dialog.isShowing() || this.dial != dial) {
                    return;
                }
                // Cleared so that a later cancel does not cancel a dial that has already finished.
                this.dial = null;
                // Only the first attempt gets a second chance, and only for UNAVAILABLE or
                // PREPARING. For example, if the first run returns PREPARING, the message changes
                // and run(false) follows 2300 ms later; if that second run returns PREPARING
                // again, finish shows it.
                if (!first || outcome != Result.UNAVAILABLE
                        && outcome != Result.PREPARING) {
                    finish(outcome);
                    return;
                }
                message.setText(main.t("Esperando que la cámara acepte la conexión…",
                        "Esperant que la càmera accepti la connexió…",
                        "Waiting for the camera to accept the connection…"));
                main.ui.postDelayed(retry, 2300);
            });
        });
    }

    /**
     * Runs on the pool thread. Without a known relay it asks the camera for its status: a missing
     * internetEnabled key gives LEGACY, false gives DISABLED, and a relay still unavailable after
     * Remote.learn gives PREPARING. Otherwise it falls through to the remote attempt.
     */
    private Result check(Core.Dial dial) throws Exception {
        if (!InternetRelay.available(camera)) {
            try (Core.Link link = new Core.Link(camera, false, dial)) {
                JSONObject status = requestStatus(link);
                dial.check();
                Remote.learn(main, camera, status);
                if (!status.has("internetEnabled")) return Result.LEGACY;
                if (!status.getBoolean("internetEnabled")) return Result.DISABLED;
                if (!InternetRelay.available(camera)) return Result.PREPARING;
            }
        }
        dial.check();
        try (Core.Link link = Core.Link.remoteOnly(camera, dial)) {
            // Only a link whose route is exactly "internet" may count as VERIFIED. Any other route
            // throws, and run maps the exception to a failure outcome.
            if (!"internet".equals(link.route)) {
                throw new IOException("Unexpected route");
            }
            JSONObject status = requestStatus(link);
            dial.check();
            Remote.learn(main, camera, status);
            return Result.VERIFIED;
        }
    }

    /**
     * Sends the "status" command and parses a single UTF reply as JSON. Reading battery and charge
     * acts as validation: JSONObject throws if either is missing or of the wrong type, so a
     * malformed reply fails the check.
     */
    static JSONObject requestStatus(Core.Link link) throws Exception {
        link.out.writeUTF("status");
        link.out.flush();
        JSONObject status = new JSONObject(link.in.readUTF());
        status.getInt("battery");
        status.getBoolean("charge");
        return status;
    }

    /**
     * Runs on main.ui after 35 s. finish calls cancel, which moves the generation on, so a pool
     * result that arrives later is discarded.
     */
    private void timedOut() {
        finish(InternetRelay.available(camera)
                ? Result.UNAVAILABLE : Result.DISCOVER);
    }

    private void finish(Result result) {
        // Removes the timeout and retry callbacks and cancels any dial still in flight, so no
        // further update can overwrite this result.
        cancel();
        progress.setVisibility(View.GONE);
        // The spinner is hidden, so the left padding that separated the text from it is removed.
        message.setPadding(0, 0, 0, 0);
        String text;
        switch (result) {
            case VERIFIED:
                text = main.t("La cámara respondió por Internet mediante una "
                                + "conexión cifrada.",
                        "La càmera ha respost per Internet mitjançant una "
                                + "connexió xifrada.",
                        "The camera responded over the internet through an "
                                + "encrypted connection.");
                break;
            case DISABLED:
                text = main.t("En el móvil que hace de cámara, activa Acceso "
                                + "por Internet y vuelve a probar.",
                        "Al mòbil que fa de càmera, activa Accés per Internet "
                                + "i torna-ho a provar.",
                        "On the camera phone, turn on Internet access, then "
                                + "try again.");
                break;
            case LEGACY:
                text = main.t("Actualiza Camery en la cámara. Con ambos móviles "
                                + "en la misma wifi, abre la cámara en este "
                                + "visor una vez.",
                        "Actualitza Camery a la càmera. Amb els dos mòbils a "
                                + "la mateixa wifi, obre la càmera en aquest "
                                + "visor una vegada.",
                        "Update Camery on the camera. Open the camera once on "
                                + "this viewer with both phones on the same "
                                + "Wi-Fi.");
                break;
            case DISCOVER:
                text = main.t("Este visor necesita recibir el enlace. Con "
                                + "ambos móviles en la misma wifi, inicia la "
                                + "vigilancia, activa Acceso por Internet en la "
                                + "cámara y pulsa Reintentar.",
                        "Aquest visor ha de rebre l’enllaç. Amb els dos mòbils "
                                + "a la mateixa wifi, inicia la vigilància, "
                                + "activa Accés per Internet a la càmera i "
                                + "torna-ho a provar.",
                        "This viewer needs the camera’s link. With both phones "
                                + "on the same Wi-Fi, start monitoring, turn on "
                                + "Internet access on the camera, then try "
                                + "again.");
                break;
            case PREPARING:
                text = main.t("La cámara aún está preparando el enlace. "
                                + "Comprueba su conexión a Internet y vuelve a "
                                + "probar.",
                        "La càmera encara està preparant l’enllaç. Comprova’n "
                                + "la connexió a Internet i torna-ho a provar.",
                        "The camera is still preparing its link. Check its "
                                + "internet connection, then try again.");
                break;
            // Reached only by UNAVAILABLE.
            default:
                text = main.t("La cámara no ha respondido por Internet. En "
                                + "la cámara, comprueba la conexión, inicia la "
                                + "vigilancia y activa Acceso por Internet.",
                        "La càmera no ha respost per Internet. A la càmera, "
                                + "comprova la connexió, inicia la vigilància i "
                                + "activa Accés per Internet.",
                        "The camera did not respond over the internet. On the "
                                + "camera, check the connection, start "
                                + "monitoring and turn on Internet access.");
                break;
        }
        message.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setVisibility(result == Result.VERIFIED ? View.GONE : View.VISIBLE);
    }

    /** Invalida la comprobación en curso y sus temporizadores. */
    private void cancel() {
        // Any result already queued by a pool task now fails the generation test in run.
        generation++;
        main.ui.removeCallbacks(timeout);
        main.ui.removeCallbacks(retry);
        if (dial != null) {
            dial.cancel();
            dial = null;
        }
    }

    /**
     * Calling cancel again from the dismiss listener only increments the generation once more,
     * which has no further effect.
     */
    void close() {
        cancel();
        dialog.dismiss();
    }
}
