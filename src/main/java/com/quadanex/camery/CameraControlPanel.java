/*
 * Builds an expandable block of rows in the host screen's body and keeps it in step with the
 * settings of a remote camera, both reading them and changing them. Each query or change runs on a
 * worker over a fresh link: a query passes a null action, while a change goes through change(),
 * which checks permissions and the expected lens against the last known state before calling
 * request(). Replies come back in a posted callback, where finish() drops any reply whose dial is
 * no longer the pending one. Accepted replies update state, stale, error and message, and render()
 * then rebuilds every view after the recorded boundary. At most one request is pending at a time,
 * and close() cancels running work and turns later callbacks into no-ops.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Live remote configuration for a paired camera. */
final class CameraControlPanel {
    /**
     * Supplies a preview frame for the zone editor; editZones passes the current rotation and the
     * time of the last lens or rotation change as afterMillis.
     */
    interface Preview {
        Bitmap imageAt(int rotation, long afterMillis);
    }

    private final Main main;
    private final JSONObject cam;
    private final BooleanSupplier active;
    private final Preview latestImage;
    private final NumberFormat number;
    private final String openKey;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel the re-query that is scheduled
     * while the torch is on.
     */
    private final Runnable torchTimeout = this::refreshIfOpen;
    private Button heading;
    /**
     * Last state object received from the camera; null until the first successful query.
     */
    private JSONObject state;
    /**
     * snapshot is the dial of a running zone snapshot fetch and pending is the dial of the running
     * query or change; null means none is running.
     */
    private Core.Dial snapshot, pending;
    private AlertDialog snapshotProgress;
    /**
     * stale starts true so change() refuses until a query has succeeded; advanced controls the
     * expandable section, and autoQuality asks for one automatic opening of the quality chooser.
     */
    private boolean open, stale = true, advanced, autoQuality, error, disconnected, closed;
    private String message = "", route = "", settingsGroup = "";
    /**
     * Child index in the body from which every view belongs to this panel; render() removes and
     * rebuilds everything from here on.
     */
    private int boundary;
    /**
     * Elapsed-realtime time of the last lens or rotation change seen in a reply, zero if none has
     * been seen.
     */
    private long opticsChangedAt;

    CameraControlPanel(Main main, JSONObject cam, BooleanSupplier active, Preview latestImage) {
        this.main = main;
        this.cam = cam;
        // Wrapping the supplier means close() makes every check false even when the caller's
        // supplier still returns true, so late callbacks stop.
        this.active = () -> !closed && active.getAsBoolean();
        this.latestImage = latestImage;
        // Formatter for zoom and exposure labels, limited to two fraction digits, so a zoom entry
        // of 133 shows as 1.33 with the locale's decimal separator.
        number = NumberFormat.getNumberInstance(Locale.forLanguageTag(main.t("es", "ca", "en")));
        number.setMaximumFractionDigits(2);
        // Per-camera preference key, so the expanded or collapsed state is remembered separately
        // for each camera id.
        openKey = "controlPanel." + this.cam.optString("id");
    }

    static boolean permits(JSONObject state, String action) {
        // A missing state, or an explicit owner of false, denies every action; an absent owner
        // flag counts as true.
        if (state == null || !state.optBoolean("owner", true)) return false;
        // The lens-cycling action is checked as the lens permission; an unknown action yields 0
        // and is denied.
        int permission = Access.controlPermission("cycle".equals(action) ? "lens" : action);
        if (permission == 0) return false;
        // This reads as (neither flag present) || flag. Without either flag every known action is
        // allowed. Permission CONFIGURE checks "configure"; any other nonzero permission checks
        // "basicControl".
        return !state.has("basicControl") && !state.has("configure") || state.optBoolean(
                permission == Access.CONFIGURE ? "configure" : "basicControl", false);
    }

    /**
     * True when the state allows at least one of the two control groups; request() uses it to turn
     * an otherwise good reply into a permission message.
     */
    private static boolean anyControl(JSONObject state) {
        return permits(state, "lens") || permits(state, "orientation");
    }

    static String routeLabel(Main main, String route) {
        return "internet".equals(route)
                ? main.t("Internet", "Internet", "Internet")
                : main.t("Red local", "Xarxa local", "Local network");
    }

    void mount() {
        heading = main.btn(main.t("Control de la cámara", "Control de la càmera",
                "Camera controls"), false, this::toggle);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        heading.setCompoundDrawablePadding(main.dp(12));
        // Records the body's child count at this point; render() never touches views before this
        // index.
        boundary = main.body.getChildCount();
        // Restores the expanded state that toggle() saved for this camera.
        open = main.p().getBoolean(openKey, false);
        render();
        refreshIfOpen();
    }

    /** Mounts the remote configuration of one settings group, already opened and expanded. */
    void mountSettings(String group) {
        // Unlike mount(), this creates no heading and does not save the open flag to preferences;
        // autoQuality makes the quality chooser open by itself once the quality group has
        // rendered.
        settingsGroup = group;
        autoQuality = "quality".equals(group);
        open = true;
        advanced = true;
        boundary = main.body.getChildCount();
        refreshIfOpen();
    }

    private void toggle() {
        open = !open;
        // Saved at once so that mount() restores it next time.
        main.p().edit().putBoolean(openKey, open).apply();
        render();
        // Collapsing cancels only the torch re-query; a pending request still finishes and updates
        // state without showing any rows.
        if (open) refreshIfOpen();
        else main.ui.removeCallbacks(torchTimeout);
    }

    /**
     * Only marks the stream as lost; the next streamReady() uses the flag to re-query.
     */
    void streamLost() { disconnected = true; }

    void streamReady() {
        // Re-queries after a loss, or when no state has ever arrived; the flag is cleared
        // afterwards whether or not a query started.
        if (disconnected || state == null) refreshIfOpen();
        disconnected = false;
    }

    void close() {
        // Setting closed first makes the wrapped active check false, so any reply already posted
        // is dropped by finish() and by the snapshot callback.
        closed = true;
        if (snapshot != null) snapshot.cancel();
        snapshot = null;
        if (snapshotProgress != null) snapshotProgress.dismiss();
        snapshotProgress = null;
        main.ui.removeCallbacks(torchTimeout);
        if (pending != null) pending.cancel();
        pending = null;
    }

    private void refreshIfOpen() {
        // A refresh is a request with no action; it is skipped while any request is pending, which
        // keeps one request in flight.
        if (open && pending == null && active.getAsBoolean()) request(null, null, -1, "");
    }

    private void change(String action, Object value, int expectedLens, String label) {
        // Changes are refused while a request is pending, while the panel is inactive, or while
        // the last known state is stale or absent; the user has to check status first.
        if (pending != null || !active.getAsBoolean() || stale || state == null) return;
        if (!Access.allowViewer(main, cam, "cameraControl") || !permits(state, action)) return;
        // When a setting belongs to a specific lens and the last known lens differs, nothing is
        // sent and a stale-lens message appears instead, for example a focus mode picked for lens
        // 0 after a reply reported lens 1.
        if (expectedLens >= 0 && state.optInt("lens", -1) != expectedLens) {
            message = problem("stale");
            error = true;
            render();
            return;
        }
        request(action, value, expectedLens, label);
    }

    private void request(String action, Object value, int expectedLens, String label) {
        // The new dial becomes the pending marker; finish() later accepts only a reply that
        // carries this same dial.
        Core.Dial dial = pending = new Core.Dial();
        // The worker gets the state as it was when the request was made, so replies that arrive
        // later cannot alter what the change is based on.
        JSONObject base = state;
        error = false;
        message = action == null
                ? main.t("Consultando la cámara…", "Consultant la càmera…", "Checking camera…")
                : main.t("Aplicando en la cámara…", "Aplicant a la càmera…", "Applying on camera…");
        reflect();
        main.pool.execute(() -> {
            try (Core.Link link = new Core.Link(cam, false, dial)) {
                // Reads on this link time out after 20 seconds; a timeout lands in the catch
                // below.
                link.socket.setSoTimeout(20000);
                // A query wraps the state it read in a reply with an empty error and confirmed set
                // to true.
                CameraControlWire.Reply reply = action == null
                        ? new CameraControlWire.Reply(CameraControlWire.read(link.in, link.out), "", true)
                        : CameraControlWire.change(link.in, link.out, base, action, value, expectedLens);
                String responseRoute = link.route;
                CameraControlWire.Reply finalReply = reply;
                main.ui.post(() -> {
                    if (!finish(dial)) return;
                    route = responseRoute;
                    if (finalReply.state != null) {
                        // A lens or rotation change, compared against the previous state, stamps
                        // opticsChangedAt; the first state after null does not.
                        if (state != null && (state.optInt("lens", -1) != finalReply.state.optInt("lens", -1)
                                || state.optInt("rotation") != finalReply.state.optInt("rotation")))
                            opticsChangedAt = SystemClock.elapsedRealtime();
                        state = finalReply.state;
                        CameryFix.learn(main, cam, state);
                    }
                    // The panel is stale when no state is known, or when the reply reported an
                    // error without a state; an error such as busy that still carries a state
                    // keeps the panel usable.
                    stale = state == null || (!finalReply.error.isEmpty() && finalReply.state == null);
                    error = !finalReply.error.isEmpty();
                    if (error) message = problem(finalReply.error);
                    else if (action == null) message = main.t("Conexión confirmada", "Connexió confirmada", "Connection confirmed");
                    else if (finalReply.confirmed) message = "siren".equals(action)
                            ? main.t("Sirena activada durante 3 segundos", "Sirena activada durant 3 segons", "Siren on for 3 seconds")
                            : "refocus".equals(action)
                            ? main.t("Enfoque solicitado a la cámara", "Enfocament sol·licitat a la càmera", "Focus requested on camera")
                            : label + " · " + main.t("Cambio confirmado", "Canvi confirmat", "Change confirmed");
                    else message = main.t("Orden enviada. Comprueba el directo.",
                            "Ordre enviada. Comprova el directe.", "Command sent. Check the live image.");
                    // A reply that grants neither lens nor orientation control replaces any
                    // message with the permission error.
                    if (state != null && !anyControl(state)) {
                        message = problem("denied");
                        error = true;
                    }
                    reflect();
                    // Any earlier torch re-query is dropped first, so at most one is ever
                    // scheduled.
                    main.ui.removeCallbacks(torchTimeout);
                    // While the torch is on, a re-query is scheduled for when it should be off:
                    // torchRemainingMs is clamped to 1 to 60 seconds and 250 ms is added, so 500
                    // gives 1250 ms and a missing value gives 60250 ms.
                    if (open && permits(state, "torch") && state.optBoolean("torchOn"))
                        main.ui.postDelayed(torchTimeout, Math.max(1_000,
                                Math.min(60_000, state.optLong("torchRemainingMs", 60_000))) + 250L);
                });
            } catch (Exception error) {
                main.ui.post(() -> {
                    if (!finish(dial)) return;
                    // Any failure marks the state stale, so change() refuses until a query
                    // succeeds.
                    stale = true;
                    this.error = true;
                    // An exception message of exactly Access maps to the permission text; for a
                    // failed change, the text warns that the change may or may not have been
                    // applied.
                    message = "Access".equals(error.getMessage()) ? problem("denied") : action == null
                            ? main.t("La cámara no responde.", "La càmera no respon.", "Camera is not responding.")
                            : main.t("No se recibió la confirmación. Consulta el estado antes de repetir.",
                            "No s’ha rebut la confirmació. Consulta l’estat abans de repetir.",
                            "No confirmation received. Check the current state before retrying.");
                    reflect();
                });
            }
        });
    }

    private boolean finish(Core.Dial dial) {
        // Rejects replies after close, while inactive, or when a newer request has replaced the
        // pending dial; only an accepted reply clears pending.
        if (!active.getAsBoolean() || pending != dial) return false;
        pending = null;
        return true;
    }

    /**
     * Maps a reply error code to a localized text; unknown codes get the generic unavailable text.
     */
    private String problem(String code) {
        return switch (code) {
            case "denied" -> main.t("Este visor no tiene permiso para controlar la cámara.",
                    "Aquest visor no té permís per controlar la càmera.", "This viewer does not have permission to control the camera.");
            case "unsupported" -> main.t("Este objetivo no admite el ajuste.",
                    "Aquest objectiu no admet l’ajust.", "This lens does not support the setting.");
            case "busy" -> main.t("La cámara está ocupada. Inténtalo en unos segundos.",
                    "La càmera està ocupada. Torna-ho a provar d’aquí a uns segons.", "The camera is busy. Try again in a few seconds.");
            case "stale" -> main.t("El objetivo cambió. Revisa el ajuste con la imagen actual.",
                    "L’objectiu ha canviat. Revisa l’ajust amb la imatge actual.", "The lens changed. Review the setting against the current image.");
            case "invalid" -> main.t("La cámara ha rechazado el valor.",
                    "La càmera ha rebutjat el valor.", "The camera rejected this value.");
            default -> main.t("El control no está disponible en este momento.",
                    "El control no està disponible en aquest moment.", "This control is currently unavailable.");
        };
    }

    private void reflect() {
        // The scroll position and the tag of the focused view are captured before render()
        // replaces the views.
        int scroll = main.scroll.getScrollY();
        View focused = main.body.findFocus();
        Object focusedTag = focused == null ? null : focused.getTag();
        render();
        // Restoring is posted so it runs after the rebuilt rows are laid out, and it is skipped
        // when the panel is at the top or closed. Views are found again by tag, which row() sets
        // to the row title, and only an enabled view is focused again, so a row disabled by a
        // pending request is not refocused.
        if (open && scroll > 0) main.scroll.post(() -> {
            if (!open || !active.getAsBoolean()) return;
            if (focusedTag != null) {
                View focus = main.body.findViewWithTag(focusedTag);
                if (focus != null && focus.isEnabled()) focus.requestFocus();
            }
            main.scroll.scrollTo(0, scroll);
        });
    }

    private void render() {
        if (heading != null) {
            main.disclosureState(heading, open);
            // Reuses the third relative compound drawable, the end slot, while the start slot is
            // replaced with the camera icon.
            Drawable chevron = heading.getCompoundDrawablesRelative()[2];
            heading.setCompoundDrawablesRelative(main.glyph(R.drawable.nav_camera_controls, main.accent, 22), null,
                    chevron, null);
        }
        // Removes every view this panel added on the previous render and leaves the views before
        // boundary intact.
        int extra = main.body.getChildCount() - boundary;
        if (extra > 0) main.body.removeViews(boundary, extra);
        // Cleared so that row() cannot pick a row from a card built on an earlier render.
        main.settingsCard = null;
        if (!open) return;
        if (!message.isEmpty()) {
            // The route is appended only to a settled message without an error, for example
            // "Connection confirmed · Local network".
            String status = error || pending != null || route.isEmpty()
                    ? message
                    : message + " · " + routeLabel(main, route);
            TextView text = main.text(status, 14, false);
            text.setTextColor(error ? main.danger : main.sub);
            text.setPadding(main.dp(5), main.dp(10), main.dp(5), main.dp(4));
            // A polite live region lets screen readers announce each new status.
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            main.body.addView(text, -1, -2);
        }
        boolean lens = permits(state, "lens");
        boolean orientation = permits(state, "orientation");
        // An absent monitoring flag counts as running.
        boolean paused = state != null && !state.optBoolean("monitoring", true);
        if (paused) main.line(main.t("Vigilancia en pausa. Los ajustes de captura se usarán al reanudarla.",
                "Vigilància en pausa. Els ajustos de captura s’utilitzaran en reprendre-la.",
                "Monitoring is paused. Capture settings will apply when it resumes."));
        // Fallback view for no usable state, no control permission, or a camera that is not ready
        // while monitoring runs; a paused camera is let through even when it is not ready.
        if (stale || state == null || (!lens && !orientation)
                || !paused && !state.optBoolean("ready", true)) {
            // When a fresh state says the camera is not ready but control is allowed, the lens and
            // quality rows stay available so that another lens or quality can be chosen.
            if (!stale && state != null && !state.optBoolean("ready", true) && (lens || orientation)) {
                main.line(main.t("La cámara no ha podido abrir el objetivo.",
                        "La càmera no ha pogut obrir l’objectiu.", "The camera could not open its lens."));
                if (lens) lenses();
                if (orientation) quality();
            }
            // The check-status button is hidden while a request is pending, since refreshIfOpen()
            // would ignore it anyway.
            if (pending == null) main.btn(main.t("Consultar estado", "Consulta l’estat", "Check status"), false, this::refreshIfOpen);
            return;
        }
        // A missing controlVersion counts as 1, the basic level; version 2 and above enable the
        // orientation, image and monitoring rows.
        int version = state.optInt("controlVersion", 1);
        // Settings groups render only their own rows and return early; quality needs orientation
        // permission and a quality value.
        if ("quality".equals(settingsGroup)) {
            if (orientation && state.has("quality")) quality();
            else main.line(problem("unsupported"));
            return;
        }
        if ("detection".equals(settingsGroup) || "recording".equals(settingsGroup)) {
            if (version >= 2 && orientation) monitoring();
            else main.line(problem("unsupported"));
            return;
        }
        if (version < 2) {
            main.line(main.t("Esta cámara ofrece controles básicos. Actualiza Camery en el móvil cámara para ver todos los ajustes.",
                    "Aquesta càmera ofereix controls bàsics. Actualitza Camery al mòbil càmera per veure tots els ajustos.",
                    "This camera offers basic controls. Update Camery on the camera phone for all settings."));
            // Older cameras get a single cycle row when the version is 0 or when more than one
            // lens is reported; value 0 with lens -1 means the change is not tied to any lens.
            if (lens && (version == 0 || state.optInt("lenses", 0) > 1)) {
                String label = main.t("Cambiar objetivo", "Canvia l’objectiu", "Switch lens");
                row(label, "", () -> change("cycle", 0, -1, label));
            }
        } else if (lens) {
            lenses();
        }
        if (version >= 2 && orientation) {
            String[] orientations = {"auto", "portrait", "landscape", "reversePortrait", "reverseLandscape"};
            options("orientation", main.t("Orientación", "Orientació", "Orientation"), orientations,
                    new String[]{main.t("Automática", "Automàtica", "Automatic"), main.t("Vertical", "Vertical", "Portrait"),
                            main.t("Horizontal", "Horitzontal", "Landscape"), main.t("Vertical invertida", "Vertical invertida", "Reverse portrait"),
                            main.t("Horizontal invertida", "Horitzontal invertida", "Reverse landscape")}, false);
        }
        if (lens && state.optBoolean("torch")) {
            String label = main.t("Linterna", "Llanterna", "Torch");
            boolean on = state.optBoolean("torchOn");
            // The lens at render time is captured, so a torch toggle is refused if the lens
            // changed in the meantime.
            int id = state.optInt("lens", -1);
            row(label, on ? main.t("Encendida · hasta 1 min", "Encesa · fins a 1 min", "On · up to 1 min")
                    : main.t("Apagada", "Apagada", "Off"), () -> change("torch", !on, id, label));
        }
        // The image group ends after the image options, without the advanced disclosure and the
        // pairing rows.
        if ("image".equals(settingsGroup)) {
            if (version >= 2 && orientation) imageOptions();
            return;
        }
        // Everything below is shown only while the advanced disclosure is expanded; toggling it
        // just re-renders.
        main.disclosure(advanced, () -> { advanced = !advanced; render(); });
        if (!advanced) return;
        if (version >= 2 && orientation) {
            imageOptions();
            monitoring();
        }
        if (lens && state.optBoolean("siren")) {
            main.section(main.t("Sonido de la cámara", "So de la càmera", "Camera sound"));
            String label = main.t("Activar sirena", "Activa la sirena", "Sound siren");
            // The siren asks for confirmation in a dialog before the change is sent.
            row(label, main.t("3 segundos", "3 segons", "3 seconds"), () -> main.dialog()
                    .setTitle(main.t("¿Activar la sirena?", "Vols activar la sirena?", "Sound the siren?"))
                    .setMessage(main.t("La cámara emitirá un aviso sonoro durante 3 segundos.",
                            "La càmera emetrà un avís sonor durant 3 segons.", "The camera will sound an alert for 3 seconds."))
                    .setNegativeButton(main.cancelLabel(), null)
                    .setPositiveButton(main.t("Activar", "Activa", "Activate"), (d, w) -> change("siren", true, -1, label))
                    .show());
        }
        main.section(main.t("Vínculo", "Vincle", "Pairing"));
        row(main.t("Ajustes de este vínculo", "Ajustos d’aquest vincle", "Pairing settings"), cam.optString("name"), () -> main.manage(cam));
        row(main.t("Consultar estado", "Consulta l’estat", "Check status"), "", this::refreshIfOpen);
    }

    /**
     * Wraps main.setting so that every row's action is ignored while a request is pending or the
     * panel is inactive.
     */
    private void row(String title, String value, Runnable action) {
        main.setting(title, value, () -> {
            if (pending != null || !active.getAsBoolean()) return;
            action.run();
        });
        if (main.settingsCard == null) return;
        // The last child of the settings card is taken as the row just added; it is tagged with
        // its title so that reflect() and quality() can find it again, and it is dimmed and
        // disabled while a request is pending.
        View row = main.settingsCard.getChildAt(main.settingsCard.getChildCount() - 1);
        row.setTag(title);
        if (pending != null) { row.setEnabled(false); row.setAlpha(.65f); }
    }

    /**
     * Builds the lens chooser from lensOptions; entries without an id get no choice.
     */
    private void lenses() {
        JSONArray list = state.optJSONArray("lensOptions");
        if (list == null || list.length() == 0) return;
        String title = main.t("Objetivo", "Objectiu", "Lens");
        ArrayList<Object> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || !item.has("id")) continue;
            String facing = item.optString("facing");
            String name = "back".equals(facing) ? main.t("Cámara trasera", "Càmera posterior", "Rear camera")
                    : "front".equals(facing) ? main.t("Cámara frontal", "Càmera frontal", "Front camera")
                    : main.t("Cámara externa", "Càmera externa", "External camera");
            // Numbers lenses that share a facing by their position in the list: for back id 0,
            // front id 1 and back id 2 the labels are Rear camera 1, Front camera and Rear camera
            // 2. Entries without an id still count here, because this loop does not check for an
            // id.
            int total = 0, ordinal = 0;
            for (int j = 0; j < list.length(); j++) {
                JSONObject other = list.optJSONObject(j);
                if (other != null && facing.equals(other.optString("facing"))) {
                    total++;
                    if (j <= i) ordinal++;
                }
            }
            values.add(item.optInt("id"));
            labels.add(total > 1 ? name + " " + ordinal : name);
        }
        // Lens -1 ties the switch to no lens, so it is never refused as stale.
        if (!values.isEmpty()) choices("lens", title, values.toArray(),
                labels.toArray(new String[0]), -1, "");
    }

    private void imageOptions() {
        main.section(main.t("Imagen y vídeo", "Imatge i vídeo", "Image and video"));
        JSONArray ratios = state.optJSONArray("zoomRatios");
        int lens = state.optInt("lens", -1);
        // The zoom slider moves along the indices of zoomRatios, which holds ratios in hundredths:
        // an entry of 250 shows as 2.5×, and a missing entry defaults to 100, shown as 1×. The
        // index itself is sent as the value.
        if (ratios != null && ratios.length() > 1) slider("zoom", main.t("Zoom de la cámara", "Zoom de la càmera", "Camera zoom"),
                state.optInt("zoom"), 0, ratios.length() - 1, lens,
                i -> number.format(ratios.optInt(i, 100) / 100.0) + "×");
        // The exposure slider appears only for a non-empty range and a positive step; the shown
        // value is the index times the step, so with a step of 0.5 an index of 3 shows +1.5 EV and
        // -2 shows -1 EV.
        int min = state.optInt("exposureMin"), max = state.optInt("exposureMax");
        double step = state.optDouble("exposureStep", 0);
        if (max > min && step > 0) slider("exposure", main.t("Exposición", "Exposició", "Exposure"),
                state.optInt("exposure"), min, max, lens,
                i -> (i > 0 ? "+" : "") + number.format(i * step) + " EV");
        JSONArray modes = state.optJSONArray("focusModes");
        if (modes != null && modes.length() > 0) {
            String[] values = new String[modes.length()], labels = new String[modes.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = modes.optString(i);
                labels[i] = focusName(values[i]);
            }
            // Focus is tied to the current lens, unlike orientation.
            options("focus", main.t("Enfoque", "Enfocament", "Focus"), values, labels, true);
        }
        if (state.optBoolean("canRefocus")) {
            String label = main.t("Enfocar ahora", "Enfoca ara", "Focus now");
            // Refocus sends true, tied to the lens seen at render time.
            row(label, "", () -> change("refocus", true, lens, label));
        }
        quality();
    }

    private void quality() {
        if (!state.has("quality")) return;
        String title = main.t("Calidad de vídeo", "Qualitat de vídeo", "Video quality");
        int w = state.optInt("width"), h = state.optInt("height");
        // Appends the camera's reported size, for example " · 1280 × 720", only when both
        // dimensions are positive.
        String detail = w > 0 && h > 0 ? " · " + w + " × " + h : "";
        // The current quality is matched as a string against 320, 640 and 1280; any other value
        // shows as its raw number followed by the size.
        choices("quality", title, new Integer[]{320, 640, 1280},
                new String[]{main.t("Ahorro de batería", "Estalvi de bateria", "Battery saver"),
                        main.t("Equilibrada", "Equilibrada", "Balanced"),
                        main.t("Alta", "Alta", "High")}, -1, detail);
        // The automatic opening runs only once and never while a request is pending, because row()
        // would ignore the click then; it is posted so the row, found by its title tag, is
        // attached first.
        if (autoQuality && pending == null) {
            autoQuality = false;
            View target = main.body.findViewWithTag(title);
            if (target != null) target.post(() -> {
                if (!closed && active.getAsBoolean() && target.isAttachedToWindow()) target.performClick();
            });
        }
    }

    /**
     * Unknown mode names are shown exactly as the camera sent them.
     */
    private String focusName(String value) {
        return switch (value) {
            case "auto" -> main.t("Automático", "Automàtic", "Auto");
            case "continuous-video" -> main.t("Continuo para vídeo", "Continu per a vídeo", "Continuous video");
            case "continuous-picture" -> main.t("Continuo para fotos", "Continu per a fotos", "Continuous picture");
            case "fixed" -> main.t("Fijo", "Fix", "Fixed");
            case "macro" -> main.t("Macro", "Macro", "Macro");
            case "infinity" -> main.t("Infinito", "Infinit", "Infinity");
            case "edof" -> main.t("Profundidad de campo ampliada", "Profunditat de camp ampliada", "Extended depth of field");
            default -> value;
        };
    }

    private void monitoring() {
        // The recording group hides the detection rows; sensitivity, zones and schedule are shown
        // only while detection is not off.
        if (!"recording".equals(settingsGroup) && state.has("detection")) {
            main.section(main.t("Detección", "Detecció", "Detection"));
            options("detection", main.t("Detectar", "Detecta", "Detect"),
                    new String[]{"motion", "person", "off"},
                    new String[]{main.t("Movimiento", "Moviment", "Motion"),
                            main.t("Personas", "Persones", "People"), main.t("Desactivado", "Desactivat", "Off")}, false);
            if (!"off".equals(state.optString("detection"))) {
                // Stored values map as 75 to Low, 35 to Medium and 15 to High; any other stored
                // value is shown raw.
                choices("sensitivity", main.t("Sensibilidad al movimiento", "Sensibilitat al moviment", "Motion sensitivity"),
                        new Integer[]{75, 35, 15}, new String[]{main.t("Baja", "Baixa", "Low"),
                                main.t("Media", "Mitjana", "Medium"), main.t("Alta", "Alta", "High")}, -1, "");
                if (state.has("zones")) {
                    int zones = state.optInt("zones"), rotation = state.optInt("rotation");
                    int lens = state.optInt("lens", -1);
                    String title = main.t("Zonas de detección", "Zones de detecció", "Detection zones");
                    // zones is a 16-bit mask: 0xffff shows Full frame, and otherwise the count of
                    // set bits is shown, so 0x00ff shows 8 / 16.
                    row(title, zones == 0xffff ? main.t("Toda la imagen", "Tota la imatge", "Full frame")
                            : Integer.bitCount(zones) + " / 16", () -> editZones(title, zones, rotation, lens));
                }
                schedule();
            }
        }
        // The recording section appears when either key exists; each choices row still returns
        // when its own key is missing.
        if (!"detection".equals(settingsGroup) && (state.has("recording") || state.has("storageMiB"))) {
            main.section(main.t("Grabación", "Gravació", "Recording"));
            options("recording", main.t("Modo de grabación", "Mode de gravació", "Recording mode"),
                    new String[]{"events", "continuous"}, new String[]{main.t("Solo eventos", "Només esdeveniments", "Events only"),
                            main.t("Continua", "Contínua", "Continuous")}, false);
            // Values are in MiB; lowering the limit asks for confirmation in choices().
            choices("storageMiB", main.t("Espacio para grabaciones", "Espai per a gravacions", "Recording storage"),
                    new Integer[]{128, 512, 1024, 4096}, new String[]{"128 MiB", "512 MiB", "1 GiB", "4 GiB"}, -1, "");
        }
    }

    private void editZones(String title, int zones, int rotation, int lens) {
        // Saving the edited mask is a change tied to the lens the row was rendered for.
        IntConsumer save = value -> change("zones", value, lens, title);
        // In the main panel, or while monitoring is paused, the editor opens at once and takes its
        // background from latestImage; otherwise a fresh snapshot is fetched from the camera
        // first.
        if (settingsGroup.isEmpty() || !state.optBoolean("monitoring", true)) {
            CaptureSettings.remoteZones(main, title, zones, rotation,
                    () -> latestImage.imageAt(rotation, opticsChangedAt), save);
            return;
        }
        // Only one snapshot fetch runs at a time; a second tap is ignored until the first finishes
        // or is dismissed.
        if (snapshot != null) return;
        Core.Dial dial = new Core.Dial();
        snapshot = dial;
        AlertDialog dialog = main.dialog().setTitle(title)
                .setMessage(main.t("Cargando una imagen de la cámara…",
                        "Carregant una imatge de la càmera…", "Loading a camera image…"))
                .setNegativeButton(main.cancelLabel(), null).create();
        snapshotProgress = dialog;
        // Dismissing the progress dialog while this fetch is still current cancels its dial, so
        // the worker's result is dropped; the dismiss() in the result callback runs after snapshot
        // was cleared, so it cancels nothing.
        dialog.setOnDismissListener(closed -> {
            if (snapshot == dial) {
                snapshot = null;
                dial.cancel();
            }
            if (snapshotProgress == dialog) snapshotProgress = null;
        });
        dialog.show();
        main.pool.execute(() -> {
            byte[] encoded = null;
            int orientation = rotation, frameLens = -1;
            Core.Link link = null;
            try {
                link = new Core.Link(cam, false, dial);
                // The snapshot reply is read as an orientation int, a byte length int, the encoded
                // frame and then an optional lens id.
                link.out.writeUTF("snapshot");
                orientation = link.in.readInt();
                int length = link.in.readInt();
                // A length of zero, a negative length or one above 2,500,000 bytes leaves no
                // image, but the editor still opens later.
                if (length > 0 && length <= 2_500_000) {
                    encoded = new byte[length];
                    link.in.readFully(encoded);
                    // A frame without a trailing lens id stays usable; the lens is then asked for separately.
                    try {
                        // The optional lens id gets only 1.8 seconds; a timeout or the end of the
                        // stream leaves it unknown.
                        link.socket.setSoTimeout(1_800);
                        frameLens = link.in.readInt();
                    } catch (Exception lensMissing) {
                        frameLens = -1;
                    }
                }
            } catch (Exception noImage) {
                // Any failure drops the frame; errors while closing are ignored.
                encoded = null;
                frameLens = -1;
            } finally {
                if (link != null) {
                    try {
                        link.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // When the frame carries no lens id but the row has a lens, a separate state query
            // supplies one. The frame is also dropped if zone permission was lost, if monitoring
            // was paused in between, or if that query fails.
            if (encoded != null && frameLens < 0 && lens >= 0) {
                try (Core.Link current = new Core.Link(cam, false, dial)) {
                    JSONObject afterImage = CameraControlWire.read(current.in, current.out);
                    frameLens = afterImage.optInt("lens", -1);
                    if (!permits(afterImage, "zones") || !afterImage.optBoolean("monitoring", true)) encoded = null;
                } catch (Exception lensUnknown) {
                    encoded = null;
                }
            }
            // A frame is used only when its lens is known and equals the row's lens, or when the
            // row has no lens; for a row lens of 1 and a frame lens of 0, lensChanged is true.
            boolean lensChanged = lens >= 0 && frameLens >= 0 && frameLens != lens;
            Bitmap image = encoded == null || lensChanged || lens >= 0 && frameLens < 0
                    ? null : LiveView.decodeFrame(encoded, orientation);
            Bitmap okImage = image;
            boolean changedImage = lensChanged;
            // The editor uses the snapshot's orientation only when it has an image; otherwise it
            // uses the rotation from the row.
            int editorOrientation = image == null ? rotation : orientation;
            main.ui.post(() -> {
                // A result from a superseded fetch, a closed panel or an inactive panel is
                // discarded, and its bitmap is recycled.
                if (snapshot != dial || closed || !active.getAsBoolean()) {
                    if (okImage != null) okImage.recycle();
                    return;
                }
                snapshot = null;
                dialog.dismiss();
                // If the lens changed, whether shown by the frame or by a newer state, the editor
                // is not opened; the panel goes stale and asks for a status check.
                if (changedImage || state == null || state.optInt("lens", -1) != lens) {
                    if (okImage != null) okImage.recycle();
                    stale = true;
                    error = true;
                    message = problem("stale");
                    reflect();
                    return;
                }
                // Without an image the editor still opens, on the plain grid.
                if (okImage == null) main.toast(main.t("Imagen no disponible. Puedes editar la cuadrícula.",
                        "Imatge no disponible. Pots editar la quadrícula.",
                        "Image unavailable. You can edit the grid."));
                CaptureSettings.remoteZones(main, title, zones, editorOrientation, () -> okImage, save);
            });
        });
    }

    private void schedule() {
        JSONObject data = state.optJSONObject("schedule");
        if (data == null) return;
        String title = main.t("Horario de detección", "Horari de detecció", "Detection schedule");
        boolean enabled = data.optBoolean("enabled");
        // days defaults to 127, all seven low bits set, and is shown as the count of set bits, so
        // 31 gives 5/7; equal start and end means all day.
        int days = data.optInt("days", 127), start = data.optInt("start"), end = data.optInt("end");
        String value = main.t("Siempre", "Sempre", "Always");
        if (enabled) value = Integer.bitCount(days) + "/7 · "
                + (start == end ? main.t("Todo el día", "Tot el dia", "All day")
                : CaptureSettings.clock(main, start) + "–" + CaptureSettings.clock(main, end));
        row(title, value, () -> CaptureSettings.schedule(main, title, enabled, days, start, end, (e, d, s, f) -> {
            // The change carries a new schedule object with lens -1; a JSONException is passed to
            // main.error and nothing is sent.
            try { change("schedule", new JSONObject().put("enabled", e).put("days", d)
                    .put("start", s).put("end", f), -1, title); }
            catch (JSONException error) { main.error(error); }
        }));
    }

    private void options(String key, String title, String[] values, String[] labels, boolean currentLens) {
        // currentLens ties the change to the lens seen at render time, and -1 otherwise.
        choices(key, title, values, labels, currentLens ? state.optInt("lens", -1) : -1, "");
    }

    private void choices(String key, String title, Object[] values, String[] labels, int lens, String detail) {
        // A key the camera does not report, or an empty value list, adds no row.
        if (!state.has(key) || values.length == 0) return;
        String current = state.optString(key);
        int match = -1;
        // Values and the current value are compared as strings, so Integer 640 matches "640"; if
        // several match, the last one wins.
        for (int i = 0; i < values.length; i++) if (String.valueOf(values[i]).equals(current)) match = i;
        String label = match >= 0 ? labels[match] : current;
        final int selected = match;
        row(title, label + detail, () -> main.dialog().setTitle(title)
                .setNegativeButton(main.cancelLabel(), null).setSingleChoiceItems(labels,
                        selected, (dialog, which) -> {
                            dialog.dismiss();
                            // Choosing the item that is already selected sends nothing.
                            if (which == selected) return;
                            Object value = values[which];
                            // Lowering storage, for example from 1024 to 512, needs a second
                            // confirmation; the cast holds because the storage values are
                            // Integers.
                            if ("storageMiB".equals(key) && (int) value < state.optInt(key)) {
                                main.dialog().setTitle(title)
                                        .setMessage(main.t("Al reducir el límite, la cámara puede borrar las grabaciones locales más antiguas.",
                                                "Si redueixes el límit, la càmera pot esborrar les gravacions locals més antigues.",
                                                "Reducing this limit may remove the oldest recordings on the camera."))
                                        .setNegativeButton(main.cancelLabel(), null)
                                        .setPositiveButton(main.t("Aplicar", "Aplica", "Apply"),
                                                (confirm, approved) -> change(key, value, lens, title))
                                        .show();
                            } else change(key, value, lens, title);
                        }).show());
    }

    private void slider(String key, String title, int saved, int min, int max, int lens, IntFunction<String> text) {
        // No row is added when the range is empty, spans more than 10,000 steps, or does not
        // contain the saved value; the long cast keeps max minus min from overflowing.
        if (max <= min || (long) max - min > 10_000 || saved < min || saved > max) return;
        row(title, text.apply(saved), () -> {
            AlertDialog.Builder builder = main.dialog();
            LinearLayout body = new LinearLayout(builder.getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(main.dp(24), main.dp(12), main.dp(24), 0);
            TextView value = main.text(text.apply(saved), 22, true);
            value.setGravity(Gravity.CENTER);
            body.addView(value, -1, -2);
            SeekBar bar = new SeekBar(builder.getContext());
            // SeekBar progress starts at 0, so values are offset by min: with min -12, max 12 and
            // saved 3, the bar max is 24 and the progress is 15.
            bar.setMax(max - min);
            bar.setProgress(saved - min);
            bar.setContentDescription(title + " · " + text.apply(saved));
            body.addView(bar, -1, main.dp(52));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                    String display = text.apply(min + progress);
                    value.setText(display);
                    // The content description follows the displayed value so accessibility
                    // services read the current setting.
                    bar.setContentDescription(title + " · " + display);
                }
                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            builder.setTitle(title).setView(body).setNegativeButton(main.cancelLabel(), null)
                    .setPositiveButton(main.t("Aplicar", "Aplica", "Apply"), (d, w) -> {
                        // Only a moved slider sends a change; Cancel or an unchanged value sends
                        // nothing.
                        int chosen = min + bar.getProgress();
                        if (chosen != saved) change(key, chosen, lens, title);
                    }).show();
        });
    }
}
