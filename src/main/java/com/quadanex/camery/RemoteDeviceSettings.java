/*
 * Drives the settings page for one remote camera, drawn into the shared body layout below the
 * card's initial rows. Each read or command becomes a request that runs on the background pool.
 * Its reply is applied on the UI thread only while the page is still active and the same dial is
 * still pending. Applying a reply updates the confirmed state, the status message and the error
 * code, then redraws and may queue a delayed re-read. Only one request can be in flight, tracked
 * by pending. The object must be built after the card's initial rows exist; restore may set the
 * page before show starts it, and close stops it.
 */
package com.quadanex.camery;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Remote settings for one camera.
 *
 * <p>Every change is sent to the camera and rendered only after the camera confirms
 * the result. Local page navigation appends and removes rows below the card's
 * initial rows instead of replacing the card.
 */
final class RemoteDeviceSettings {
    final Main main;
    final JSONObject cam;
    /**
     * Value of main.gen when this page was built; active and draw compare against it, so a page
     * rebuilt for a newer generation makes this instance ignore replies and stop drawing.
     */
    private final int generation;
    /** Number of body rows present before this page added its own. */
    private final int firstRow;
    /**
     * One shared Runnable, so removeCallbacks(poll) cancels whichever delayed re-read was queued
     * earlier.
     */
    private final Runnable poll = this::refresh;

    /** group is "" for the home page. */
    private String group = "";
    /**
     * expanded shows the advanced home sections; fresh means confirmed holds a state accepted from
     * the camera; reading means the pending request is a read; running is set by show and cleared
     * by close.
     */
    private boolean expanded, fresh, reading, running;
    /**
     * Dial of the request in flight. While it is non-null, request refuses to start another, and
     * the reply handler compares it with its own dial to spot cancelled or replaced requests.
     */
    private Core.Dial pending;
    /**
     * Control panel mounted for the capture groups; it is closed and dropped on every redraw,
     * navigation and close.
     */
    private CameraControlPanel capture;
    /** Status line, last route used and last error code. */
    private String message = "", route = "", issue = "";
    /**
     * Last state accepted from the camera; an empty object until the first accepted reply and
     * again after access is lost.
     */
    private JSONObject confirmed = new JSONObject();

    RemoteDeviceSettings(Main main, JSONObject cam) {
        this.main = main;
        this.cam = cam;
        generation = main.gen;
        // Rows already in the body now belong to the card and are never removed by draw.
        firstRow = main.body.getChildCount();
    }

    String section() {
        return group;
    }

    boolean advanced() {
        return expanded;
    }

    JSONObject state() {
        return confirmed;
    }

    /**
     * All four conditions must hold. For example, once main.gen moves on or main.page changes,
     * pending replies are dropped and no new request starts.
     */
    boolean active() {
        return running && main.visible && generation == main.gen && "deviceSettings".equals(main.page);
    }

    /**
     * A background read over a state that is already fresh does not count as busy, so polling
     * never dims the rows. Pending read with fresh true: !reading is false and !fresh is false, so
     * busy is false. A pending command sets reading false, so busy is true. The first read, with
     * fresh false, is also busy.
     */
    boolean busy() {
        return pending != null && (!reading || !fresh);
    }

    /**
     * Unknown or null group names fall back to the home page. Nothing is redrawn here, so the
     * values take effect on the next draw.
     */
    void restore(String restoredGroup, boolean restoredAdvanced) {
        List<String> valid = Arrays.asList("image", "quality", "detection", "recording", "appearance", "connection",
                "trial", "viewers", "drive", "permissions");
        group = valid.contains(restoredGroup) ? restoredGroup : "";
        expanded = restoredAdvanced;
    }

    /**
     * A second show while already running and active does nothing, so no duplicate read starts.
     * Clearing fresh forces a new read. When the app is not visible, active is false and the page
     * is only drawn from what is cached.
     */
    void show() {
        if (running && active()) return;
        running = main.visible;
        fresh = false;
        if (active()) refresh();
        else draw();
    }

    /**
     * Clearing pending after cancelling means a reply that still arrives fails the pending != dial
     * check and is ignored.
     */
    void close() {
        running = false;
        fresh = false;
        main.ui.removeCallbacks(poll);
        if (pending != null) pending.cancel();
        pending = null;
        closeCapture();
    }

    private void closeCapture() {
        if (capture != null) capture.close();
        capture = null;
    }

    /** True when a local page can move one level back without leaving Settings. */
    boolean back() {
        if (!group.isEmpty()) {
            enter("");
            return true;
        }
        return false;
    }

    /**
     * A request sent from the page being left is cancelled. If that request was a command, its
     * outcome was never confirmed, so fresh is cleared and the new page reads again instead of
     * trusting the old state.
     */
    private void enter(String next) {
        if (pending != null) {
            pending.cancel();
            pending = null;
            if (!reading) fresh = false;
        }
        main.ui.removeCallbacks(poll);
        closeCapture();
        group = next;
        // Keep the Settings title in view when returning from a long subpage.
        main.scroll.scrollTo(0, 0);
        // With a fresh state, or with an error already shown, the new page is drawn from memory
        // and polling is re-armed for its group. Otherwise a read is started, which draws its own
        // waiting message.
        if (fresh || !issue.isEmpty()) {
            draw();
            schedule();
        } else {
            refresh();
        }
    }

    /**
     * Does nothing while another request is pending or the page is inactive.
     */
    void refresh() {
        request("read", null, null);
    }

    void send(String action, Object value) {
        send(action, value, null);
    }

    /**
     * Commands are accepted only over a fresh state, outside the capture groups and while active;
     * otherwise they are silently dropped.
     */
    void send(String action, Object value, Consumer<JSONObject> result) {
        // Capture groups are handled by their own control panel.
        if (!fresh || captureGroup() || !active()) return;
        // A new command replaces a pending read.
        if (pending != null && reading) {
            pending.cancel();
            pending = null;
        }
        request(action, value, result);
    }

    private void request(String action, Object value, Consumer<JSONObject> callback) {
        // At most one request at a time; later calls made while one is pending are ignored rather
        // than queued.
        if (!active() || pending != null) return;
        main.ui.removeCallbacks(poll);
        boolean read = "read".equals(action);
        // Viewer page requests use the same wording as a status read.
        boolean viewerPage = "viewer.page".equals(action);
        // Set before pending so busy() already tells reads from commands while this request is in
        // flight.
        reading = read;
        JSONObject request;
        // If building the request fails, the error is reported and no dial is created, so the page
        // stays usable.
        try {
            request = RemoteDeviceClient.request(action, value);
        } catch (Exception error) {
            main.error(error);
            return;
        }
        // The dial is kept in a local as well as in pending, so the posted reply can check it is
        // still the current request.
        Core.Dial dial = pending = new Core.Dial();
        // Polling reads over fresh state keep the old message and skip the redraw, so the page
        // does not flicker. First reads, viewer-page requests and commands show a waiting text and
        // clear the previous error.
        if (!fresh || !read) {
            message = read || viewerPage ? main.t("Consultando el móvil cámara…", "Consultant el mòbil càmera…",
                    "Checking camera phone…") : main.t("Esperando confirmación…", "Esperant confirmació…",
                    "Waiting for confirmation…");
            issue = "";
            draw();
        }
        // The exchange blocks on the pool thread; only the posted block touches fields and views.
        main.pool.execute(() -> {
            RemoteDeviceClient.Reply reply = RemoteDeviceClient.exchange(cam, dial, request);
            main.ui.post(() -> {
                // The page was closed, left, rebuilt or sent another request after a cancel, so
                // this reply is stale.
                if (!active() || pending != dial) return;
                pending = null;
                // Status and route are taken from any reply, including failed ones.
                if (reply.status != null) Remote.learn(main, cam, reply.status);
                if (!reply.route.isEmpty()) route = reply.route;
                if (!reply.error.isEmpty()) {
                    issue = reply.error;
                    // An error reply that still carries a schema 1 state is accepted, so the page
                    // shows the camera's real values next to the error. Without one, reads and the
                    // listed link or version errors mark the state stale, which hides the settings
                    // rows.
                    if (reply.state != null && reply.state.optInt("schema") == 1) {
                        accept(reply.state);
                    } else if (read || "offline".equals(issue) || "unconfirmed".equals(issue) || "unavailable".equals(issue)
                        || "clientVersion".equals(issue) || "refresh".equals(issue)) {
                        fresh = false;
                    }
                    // Loss of access wipes the confirmed state. Non-capture pages fall back to
                    // home; capture pages stay, because draw handles denied and olderCamera there.
                    if ("denied".equals(issue) || "revoked".equals(issue) || "olderCamera".equals(issue)) {
                        confirmed = new JSONObject();
                        fresh = false;
                        if (!captureGroup()) group = "";
                    }
                    message = failure(issue);
                    draw();
                    // On a conflict the state is read again after 1.2 s, so the page shows the
                    // values that changed.
                    if ("conflict".equals(issue)) main.ui.postDelayed(poll, 1200);
                    return;
                }
                issue = "";
                JSONObject result = reply.result;
                // The camera is shutting its service down (stop or role switch), so the device is
                // released and the page is not redrawn.
                if (result.optBoolean("ending")) {
                    main.toast("switchRole".equals(action)
                        ? main.t("Cambio de función confirmado", "Canvi de funció confirmat",
                            "Role change confirmed")
                        : main.t("Servicio de cámara detenido", "Servei de càmera aturat",
                            "Camera service stopped"));
                    main.releasedDevice(cam);
                    return;
                }
                // This viewer lost its own admin rights or pairing, so the state is dropped and
                // the app returns to the dashboard.
                if (result.optBoolean("selfLostAdmin") || result.optBoolean("selfRevoked")) {
                    confirmed = new JSONObject();
                    fresh = false;
                    main.toast(result.optBoolean("selfRevoked")
                        ? main.t("Vínculo revocado", "Vincle revocat", "Pairing revoked")
                        : main.t("Permisos de administración retirados",
                            "Permisos d’administració retirats",
                            "Administration permission removed"));
                    main.dashboard();
                    return;
                }
                if (reply.state != null) accept(reply.state);
                message = read || viewerPage ? main.t("Conexión confirmada", "Connexió confirmada",
                    "Connection confirmed")
                    : main.t("Cambio confirmado en la cámara", "Canvi confirmat a la càmera",
                        "Change confirmed on camera");
                draw();
                // The caller's callback runs after the redraw and only while the page is still
                // active.
                if (callback != null && active()) callback.accept(result);
                schedule();
            });
        });
    }

    /**
     * Every accepted state marks the page fresh. The camera's own name, when present, is passed on
     * so other views use it.
     */
    private void accept(JSONObject state) {
        confirmed = state;
        fresh = true;
        Remote.learn(main, cam, state);
        String camera = state.optString("name");
        if (!camera.isEmpty()) main.learnCameraName(cam, camera);
    }

    /**
     * Each check requires a different group, so at most one re-read is queued. For example, on the
     * drive page with status "syncing" a read runs every 6.5 s until the state no longer matches;
     * on the home page nothing is queued.
     */
    private void schedule() {
        main.ui.removeCallbacks(poll);
        if (!active() || !fresh) return;
        JSONObject drive = confirmed.optJSONObject("drive");
        JSONObject trial = confirmed.optJSONObject("trial");
        if ("drive".equals(group) && drive != null
            && (drive.optBoolean("pendingRequest") || "syncing".equals(drive.optString("status")))) {
            main.ui.postDelayed(poll, 6500);
        }
        JSONObject permissions = confirmed.optJSONObject("permissions");
        if ("permissions".equals(group) && permissions != null && permissions.optBoolean("pending")) {
            main.ui.postDelayed(poll, 6500);
        }
        if ("viewers".equals(group) && confirmed.optJSONObject("viewerInvitation") != null) {
            main.ui.postDelayed(poll, 8000);
        }
        if ("trial".equals(group) && trial != null && trial.optBoolean("active")) {
            // The trial runs for hours, so it is polled less often.
            main.ui.postDelayed(poll, 20_000);
        }
    }

    /**
     * Maps the camera's error codes to status text. Codes with no case of their own, such as
     * "offline" or "unavailable", get the generic unreachable message.
     */
    private String failure(String error) {
        switch (error) {
            case "denied":
                return main.t("Este vínculo necesita el permiso de administración. Puedes concederlo desde Visores e invitados en el móvil cámara.",
                    "Aquest vincle necessita el permís d’administració. El pots concedir des de Visors i convidats al mòbil càmera.",
                    "This pairing needs administration permission. Grant it under Viewers and guests on the camera phone.");
            case "revoked":
                return main.t("La cámara ha rechazado este vínculo. Comprueba los permisos o vuelve a vincularla.",
                    "La càmera ha rebutjat aquest vincle. Comprova els permisos o torna-la a vincular.",
                    "The camera rejected this pairing. Check its permissions or pair again.");
            case "olderCamera":
                return main.t("Actualiza Camery en el móvil cámara para administrar el dispositivo.",
                    "Actualitza Camery al mòbil càmera per administrar el dispositiu.",
                    "Update Camery on the camera phone to manage the device.");
            case "clientVersion":
                return main.t("Actualiza Camery en este visor.", "Actualitza Camery en aquest visor.",
                    "Update Camery on this viewer.");
            case "refresh":
                return main.t("Consulta el estado de la cámara antes de continuar.",
                    "Consulta l’estat de la càmera abans de continuar.",
                    "Check the camera state before continuing.");
            case "paused":
                return main.t("Reanuda la vigilancia para iniciar la prueba.",
                    "Reprèn la vigilància per iniciar la prova.",
                    "Resume monitoring to start the test.");
            case "stale":
            case "conflict":
                return main.t("Los datos han cambiado. Revisa el estado actualizado.",
                    "Les dades han canviat. Revisa l’estat actualitzat.",
                    "The settings changed. Review the current state.");
            case "expired":
                return main.t("La solicitud ha caducado. Consulta el estado de la cámara.",
                    "La sol·licitud ha caducat. Consulta l’estat de la càmera.",
                    "The request expired. Check the camera state.");
            case "ending":
                return main.t("La cámara está cerrando el servicio.", "La càmera està tancant el servei.",
                    "The camera service is stopping.");
            case "invalid":
                return main.t("La cámara ha rechazado el valor.", "La càmera ha rebutjat el valor.",
                    "The camera rejected this value.");
            case "unsupported":
                return main.t("La cámara no admite este ajuste.", "La càmera no admet aquest ajust.",
                    "This camera does not support this setting.");
            case "busy":
                return main.t("La cámara está ocupada. Inténtalo de nuevo.", "La càmera està ocupada. Torna-ho a provar.",
                    "The camera is busy. Try again.");
            case "unconfirmed":
                return main.t("No se recibió la confirmación. Consulta el estado antes de repetir la orden.",
                    "No s’ha rebut la confirmació. Consulta l’estat abans de repetir l’ordre.",
                    "No confirmation received. Check the state before repeating the command.");
            default:
                return main.t("No se ha podido consultar el móvil cámara.", "No s’ha pogut consultar el mòbil càmera.",
                    "Could not reach the camera phone.");
        }
    }

    private String t(String es, String ca, String en) {
        return main.t(es, ca, en);
    }

    /**
     * These four pages are drawn by CameraControlPanel rather than by the switch in draw.
     */
    private boolean captureGroup() {
        return "image".equals(group) || "detection".equals(group)
            || "recording".equals(group) || "quality".equals(group);
    }

    /**
     * Unknown values, including the empty home group, get the general page title.
     */
    private String title(String value) {
        switch (value) {
            case "quality": return t("Calidad de vídeo", "Qualitat de vídeo", "Video quality");
            case "image": return t("Imagen y objetivo", "Imatge i objectiu", "Image and lens");
            case "detection": return main.groupName("detection");
            case "recording": return main.groupName("recording");
            case "appearance": return main.groupName("appearance");
            case "connection": return t("Conexión", "Connexió", "Connection");
            case "permissions": return t("Permisos de Android en la cámara",
                "Permisos d’Android a la càmera", "Android permissions on camera");
            case "drive": return main.groupName("cloud");
            case "viewers": return t("Visores e invitados", "Visors i convidats", "Viewers and guests");
            case "trial": return t("Prueba de autonomía", "Prova d’autonomia", "Battery test");
            default: return t("Ajustes del móvil cámara", "Ajustos del mòbil càmera",
                "Camera phone settings");
        }
    }

    /**
     * Rebuilds only this page's rows: the card's initial rows stay and everything after firstRow
     * is removed from the end. The first body child, when it is a TextView, is used as the page
     * title.
     */
    private void draw() {
        // Skip drawing once the page has been rebuilt for another generation.
        if (generation != main.gen) return;
        closeCapture();
        while (main.body.getChildCount() > firstRow)
            main.body.removeViewAt(main.body.getChildCount() - 1);
        // Forget the card that held the previous rows.
        main.settingsCard = null;
        if (main.body.getChildCount() > 0 && main.body.getChildAt(0) instanceof TextView)
            ((TextView) main.body.getChildAt(0)).setText(title(group));
        // Announce the new page title.
        if (Build.VERSION.SDK_INT >= 28) main.root.setAccessibilityPaneTitle(title(group));
        // Capture pages mount the control panel when the state is fresh, or after denied or
        // olderCamera so the panel can still be offered. Without capture rights they show a hint,
        // plus a viewers link when fresh. Either way the regular rows are skipped.
        if (captureGroup() && (fresh || "denied".equals(issue) || "olderCamera".equals(issue)) && active()) {
            if (canCapture()) {
                capture = new CameraControlPanel(main, cam, this::active, (location, error) -> null);
                capture.mountSettings(group);
            } else {
                main.line(t("Este vínculo necesita permiso para ajustar la captura.",
                        "Aquest vincle necessita permís per ajustar la captura.",
                        "This pairing needs capture controls permission."));
                if (fresh)
                    row(title("viewers"), "", R.drawable.nav_access, () -> enter("viewers"));
            }
            return;
        }
        // The name comes from the confirmed state when fresh, and otherwise from the stored camera
        // object.
        JSONObject origin = fresh ? confirmed : cam;
        String name = origin.optString("name");
        String status = message;
        // The route is shown while the state is fresh or access was refused.
        if (!route.isEmpty() && (fresh || "denied".equals(issue) || "olderCamera".equals(issue)))
            status += " · " + CameraControlPanel.routeLabel(main, route);
        if (!name.isEmpty() && !group.isEmpty()) main.line(name);
        if (!status.isEmpty()) {
            TextView messageText = main.text(status, 14, false);
            // The status text is drawn in the danger colour while an error code is set.
            messageText.setTextColor(issue.isEmpty() ? main.sub : main.danger);
            messageText.setPadding(main.dp(3), main.dp(4), main.dp(3), main.dp(10));
            messageText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            main.body.addView(messageText, -1, -2);
        }

        // Without a fresh state, only the status and recovery rows are drawn, and those only after
        // a request has finished with an error.
        if (!fresh) {
            if (!issue.isEmpty() && pending == null) {
                row(t("Consultar estado", "Consulta l’estat", "Check status"), "", R.drawable.nav_camera_controls, this::refresh);
                if (("olderCamera".equals(issue) || "denied".equals(issue)) && canCapture()) captureLinks(false);
                if ("offline".equals(issue) || "unconfirmed".equals(issue) || "unavailable".equals(issue))
                    row(t("Comprobar conexión", "Comprova la connexió", "Check connection"), "", R.drawable.nav_access, () -> main.testInternet(cam));
            }
            return;
        }

        // Any group not listed, including "", draws the home page.
        switch (group) {
            case "appearance": appearance(); break;
            case "connection": connections(); break;
            case "permissions": permissions(); break;
            case "drive": RemoteDriveSettings.render(this); break;
            case "viewers": RemoteViewerSettings.render(this); break;
            case "trial": trial(); break;
            default: home(); break;
        }
        if (!issue.isEmpty())
            row(t("Consultar estado", "Consulta l’estat", "Check status"), "", 0, this::refresh);
    }

    private boolean canCapture() {
        return Access.allowViewer(main, cam, "cameraControl");
    }

    /** Use the camera's confirmed rights when available; otherwise use the local cache. */
    private boolean configure() {
        if (confirmed.has("rights")) return (confirmed.optInt("rights") & Access.CONFIGURE) != 0;
        int cached = main.p().getInt("myRights." + cam.optString("id"), cam.optInt("rights", Access.LEGACY_FULL));
        return (cached & Access.CONFIGURE) != 0;
    }

    private void home() {
        String cameraName = t("Nombre de la cámara", "Nom de la càmera", "Camera name");
        row(cameraName, confirmed.optString("name"), R.drawable.camera,
            () -> main.editCameraName(cameraName, confirmed.optString("name"), next -> {
                // An unchanged name is not sent.
                if (!next.equals(confirmed.optString("name"))) send("name", next);
            }));
        boolean monitoring = confirmed.optBoolean("monitoring");
        String vigilance = t("Vigilancia", "Vigilància", "Monitoring");
        row(vigilance, monitoring ? t("Activa", "Activa", "Active")
            : t("En pausa", "En pausa", "Paused"), R.drawable.monitor, () -> {
            // Pausing needs confirmation because it stops capture; resuming is sent at once.
            if (monitoring) confirm(t("Pausar vigilancia", "Pausa la vigilància", "Pause monitoring"),
                t("Se detendrán la captura, la detección y las grabaciones. Podrás reanudar la vigilancia desde aquí.",
                    "S’aturaran la captura, la detecció i les gravacions. Podràs reprendre la vigilància des d’aquí.",
                    "Capture, detection and recording will pause. You can resume monitoring here."),
                () -> send("monitoring", false));
            else send("monitoring", true);
        });

        captureLinks(true);

        // Toggling the advanced sections redraws from memory without contacting the camera.
        main.disclosure(expanded, () -> {
            expanded = !expanded;
            draw();
        });
        if (!expanded) return;
        main.section(t("Dispositivo", "Dispositiu", "Device"));
        group("appearance", "", R.drawable.nav_appearance);
        group("connection", onOff(confirmed.optBoolean("internet")), R.drawable.nav_access);
        // The permissions entry appears only when the camera reported permission data.
        if (confirmed.has("permissions")) group("permissions", "", R.drawable.nav_settings);
        group("viewers", "", R.drawable.nav_access);
        group("drive", RemoteDriveSettings.summary(main, confirmed.optJSONObject("drive")), R.drawable.nav_cloud);
        group("trial", trialPhase(confirmed.optJSONObject("trial")), R.drawable.nav_battery);

        main.section(t("Servicio", "Servei", "Service"));
        String stop = t("Detener el servicio", "Atura el servei", "Stop camera service");
        dangerous(stop, () -> confirm(stop, t("Se cerrará la conexión. Para volver a vigilar tendrás que abrir Camery en el móvil cámara.",
                "Es tancarà la connexió. Per tornar a vigilar hauràs d’obrir Camery al mòbil càmera.",
                "The connection will close. Open Camery on the camera phone to start monitoring again."),
            () -> send("finish", null)));
        String swap = t("Cambiar función del móvil", "Canvia la funció del mòbil", "Change device role");
        dangerous(swap, () -> confirm(swap, t("El móvil pasará de cámara a visor y se cerrará la conexión. Para volver a vigilar, abre Camery en ese móvil.",
                "El mòbil passarà de càmera a visor i es tancarà la connexió. Per tornar a vigilar, obre Camery en aquell mòbil.",
                "The phone will switch from camera to viewer and close the connection. Open Camery on that phone to start monitoring again."),
            () -> send("switchRole", null)));
    }

    /**
     * With true, called from home, the quality link and the configure hint depend on configure().
     * With false, used on the error path, only the image, detection and recording links are drawn,
     * gated by capture and configure rights.
     */
    private void captureLinks(boolean administrationPrerequisite) {
        // Links to the capture pages, or why they need the configure permission.
        main.section(t("Captura", "Captura", "Capture"));
        if (administrationPrerequisite && !configure()) {
            main.line(t("Para ajustar imagen, detección y grabación, concede a este visor el permiso de configuración de captura.",
                "Per ajustar la imatge, la detecció i la gravació, concedeix a aquest visor el permís de configuració de captura.",
                "To adjust image, detection and recording, grant capture configuration permission to this viewer."));
            row(t("Gestionar mi acceso", "Gestiona el meu accés", "Manage my access"), "", R.drawable.nav_access, () -> enter("viewers"));
        }
        if (administrationPrerequisite && configure()) {
            // Quality 320, 640 and 1280 get labels; any other value, including a missing one read
            // as 0, shows no label.
            int quality = confirmed.optInt("quality");
            String label = quality == 320 ? t("Ahorro de batería", "Estalvi de bateria", "Battery saver")
                : quality == 640 ? t("Equilibrada", "Equilibrada", "Balanced")
                : quality == 1280 ? t("Alta", "Alta", "High") : "";
            group("quality", label, R.drawable.camera);
        }
        if (canCapture()) {
            group("image", "", R.drawable.nav_camera_controls);
            if (configure()) {
                group("detection", "", R.drawable.nav_detection);
                group("recording", "", R.drawable.recordings);
            }
        }
    }

    private void group(String group, String value, int icon) {
        row(title(group), value, icon, () -> enter(group));
    }

    /**
     * Clicks are checked again at click time, so a row drawn while idle does nothing once a
     * request is in flight. When drawn while busy and main.settingsCard is set, its last child is
     * taken as the new row and is disabled and dimmed to 0.65.
     */
    void row(String name, String value, int icon, Runnable action) {
        main.settingRow(name, value, icon, false, () -> {
            if (!busy() && active()) action.run();
        });
        if (busy() && main.settingsCard != null) {
            View added = main.settingsCard.getChildAt(main.settingsCard.getChildCount() - 1);
            added.setEnabled(false);
            added.setAlpha(.65f);
        }
    }

    /**
     * Destructive rows are guarded at click time but are not dimmed while busy.
     */
    private void dangerous(String value, Runnable action) {
        main.settingRow(value, "", 0, true, () -> {
            if (!busy() && active()) action.run();
        });
    }

    /**
     * The action runs only if, when Confirm is pressed, the page is still active and no request is
     * pending.
     */
    private void confirm(String title, String message, Runnable action) {
        main.dialog().setTitle(title).setMessage(message)
            .setNegativeButton(main.cancelLabel(), null)
            .setPositiveButton(t("Confirmar", "Confirma", "Confirm"), (dialog, id) -> {
                if (active() && !busy()) action.run();
            }).show();
    }

    private String onOff(boolean value) {
        return main.onOff(value);
    }

    private void appearance() {
        choose("language", t("Idioma", "Idioma", "Language"), new String[]{"auto", "ca", "es", "en"},
            new String[]{t("Del móvil cámara", "Del mòbil càmera", "Camera phone language"),
                "Català", "Castellano", "English"});
        choose("theme", t("Apariencia", "Aparença", "Appearance"), new String[]{"auto", "light", "dark"},
            new String[]{t("Del móvil cámara", "Del mòbil càmera", "Camera phone theme"),
                t("Claro", "Clar", "Light"), t("Oscuro", "Fosc", "Dark")});
    }

    /**
     * A missing key reads as "auto". A value outside the list is shown raw with nothing
     * preselected (index -1). Picking the current option sends nothing.
     */
    private void choose(String key, String title, String[] values, String[] labels) {
        String current = confirmed.optString(key, "auto");
        int selected = Arrays.asList(values).indexOf(current);
        row(title, selected >= 0 ? labels[selected] : current, 0, () -> main.dialog().setTitle(title)
            .setNegativeButton(main.cancelLabel(), null)
            .setSingleChoiceItems(labels, selected, (dialog, index) -> {
                dialog.dismiss();
                if (index != selected) send(key, values[index]);
            }).show());
    }

    private void connections() {
        String internet = t("Acceso desde Internet", "Accés des d’Internet", "Internet access");
        row(internet, onOff(confirmed.optBoolean("internet")), R.drawable.nav_access, () -> {
            // Turning internet access on is sent at once; turning it off needs confirmation.
            if (!confirmed.optBoolean("internet")) send("internet", true);
            else confirm(internet, t("Los visores que estén fuera de la red local pueden perder la conexión.",
                    "Els visors que siguin fora de la xarxa local poden perdre la connexió.",
                    "Viewers outside the local network may lose their connection."),
                () -> send("internet", false));
        });
        String tor = t("Tor de respaldo", "Tor de reserva", "Tor fallback");
        row(tor, onOff(confirmed.optBoolean("tor")), R.drawable.nav_access, () -> {
            // Turning Tor off while the current route is "internet" asks first; any other change
            // is sent directly.
            boolean next = !confirmed.optBoolean("tor");
            if (!next && "internet".equals(route)) confirmRoute(tor, () -> send("tor", false));
            else send("tor", next);
        });
        String relay = t("Servidor propio", "Servidor propi", "Custom relay");
        row(relay, confirmed.optString("relay", "").isEmpty() ? t("Sin configurar", "Sense configurar", "Not configured")
                : confirmed.optString("relay"), R.drawable.nav_access,
            () -> main.editRelay(relay, confirmed.optString("relay"), next -> {
                // Unchanged relay text is ignored; a change over the internet route needs
                // confirmation.
                if (next.equals(confirmed.optString("relay"))) return;
                if ("internet".equals(route)) confirmRoute(relay, () -> send("relay", next));
                else send("relay", next);
            }));
        row(t("Comprobar conexión", "Comprova la connexió", "Check connection"), "",
            R.drawable.nav_access, () -> main.testInternet(cam));
    }

    private void confirmRoute(String title, Runnable action) {
        confirm(title, t("Estás conectado por Internet. Al cambiar esta ruta podrías tener que volver a conectarte desde la red local.",
                "T’has connectat per Internet. Si canvies aquesta ruta, pot ser que t’hagis de tornar a connectar des de la xarxa local.",
                "You are connected over the internet. Changing this route may require reconnecting on the local network."), action);
    }

    /**
     * Each of the three permissions is listed only if the camera reported it. missing becomes true
     * when any listed one is false. A pending request turns the action into cancel, even when
     * permissions are missing.
     */
    private void permissions() {
        JSONObject permissions = confirmed.optJSONObject("permissions");
        if (permissions == null) return;
        String[] keys = {"camera", "microphone", "notifications"};
        String[] labels = {t("Cámara", "Càmera", "Camera"), t("Micrófono", "Micròfon", "Microphone"),
            t("Notificaciones", "Notificacions", "Notifications")};
        boolean missing = false;
        for (int i = 0; i < keys.length; i++) if (permissions.has(keys[i])) {
            boolean granted = permissions.optBoolean(keys[i]);
            missing |= !granted;
            main.line(labels[i] + " · " + (granted ? t("Permitido", "Permès", "Allowed")
                : t("Sin permiso", "Sense permís", "Not allowed")));
        }
        boolean pending = permissions.optBoolean("pending");
        if (pending || missing) {
            main.line(pending ? t("Solicitud enviada. Confirma los permisos en el móvil cámara.",
                    "Sol·licitud enviada. Confirma els permisos al mòbil càmera.",
                    "Request sent. Confirm the permissions on the camera phone.") :
                    t("Android pedirá confirmación a la persona que tenga el móvil cámara.",
                        "Android demanarà confirmació a la persona que tingui el mòbil càmera.",
                        "Android will ask the person holding the camera phone to confirm."));
            row(pending ? t("Cancelar solicitud", "Cancel·la la sol·licitud", "Cancel request")
                    : t("Solicitar en el móvil cámara", "Sol·licita al mòbil càmera", "Request on camera phone"),
                "", R.drawable.nav_access, () -> send(pending ? "permissionsCancel" : "permissionsRequest", null));
        }
        row(t("Consultar estado", "Consulta l’estat", "Check status"), "", 0, this::refresh);
    }

    /**
     * A missing trial object gives an empty summary; an unknown or missing phase reads as not
     * started.
     */
    private String trialPhase(JSONObject trial) {
        if (trial == null) return "";
        switch (trial.optString("phase")) {
            case "armed": return t("Preparada", "Preparada", "Armed");
            case "running": return t("En curso", "En curs", "Running");
            case "done": return t("Completada", "Completada", "Complete");
            case "interrupted": return t("Interrumpida", "Interrompuda", "Interrupted");
            default: return t("Sin iniciar", "Sense iniciar", "Not started");
        }
    }

    private void trial() {
        JSONObject trial = confirmed.optJSONObject("trial");
        if (trial == null) {
            main.line(t("Estado no disponible", "Estat no disponible", "Status unavailable"));
            return;
        }
        // active decides both the button label and whether a start or a stop is sent.
        boolean active = trial.optBoolean("active");
        main.section(trialPhase(trial));
        String phase = trial.optString("phase");
        if ("armed".equals(phase)) main.line(t("Esperando que se apague la pantalla y se desconecte el cargador.",
            "Esperant que s’apagui la pantalla i es desconnecti el carregador.",
            "Waiting for the screen to turn off and the charger to be disconnected."));
        // Minutes, drop and clip count show only in the running, done and interrupted phases and
        // only when minutes is present.
        if (("running".equals(phase) || "done".equals(phase) || "interrupted".equals(phase)) && trial.has("minutes"))
            main.line(trial.optLong("minutes") + " min · " + t("Consumo", "Consum", "Battery used") + " "
                + trial.optInt("drop") + " % · " + trial.optInt("clips") + " " + t("grabaciones", "gravacions", "recordings"));
        // Battery defaults to -1, so the battery line is skipped when the camera sent no level.
        int battery = trial.optInt("battery", -1);
        if (battery >= 0) main.line(t("Batería", "Bateria", "Battery") + " · " + battery + " %"
            + (trial.optBoolean("charging") ? " · " + t("Cargando", "Carregant", "Charging") : ""));
        main.line(t("La prueba dura ocho horas con la pantalla del móvil cámara apagada y el cargador desconectado.",
            "La prova dura vuit hores amb la pantalla del mòbil càmera apagada i el carregador desconnectat.",
            "The test lasts eight hours with the camera phone’s screen off and its charger disconnected."));
        // The start button is replaced by the paused hint only when no trial is active and
        // monitoring is reported off; a missing monitoring key counts as on.
        if (!active && !confirmed.optBoolean("monitoring", true)) {
            main.line(failure("paused"));
            return;
        }
        row(active ? t("Cancelar prueba", "Cancel·la la prova", "Cancel test")
            : t("Iniciar prueba", "Inicia la prova", "Start test"), "", R.drawable.nav_battery,
            () -> send(active ? "trialStop" : "trialStart", null));
    }
}
