/*
 * Renders the Drive rows of a remote camera's settings panel from the drive object in the panel's
 * current state, and sends drive.* operations back through the panel. Which rows appear depends on
 * whether accounts exist, a request is pending, Drive is configured and an account is selected.
 * The flags are read once per render, so every row action works with the values captured then.
 */
package com.quadanex.camery;

import org.json.JSONArray;
import org.json.JSONObject;

/** Drive section of {@link RemoteDeviceSettings}. */
final class RemoteDriveSettings {
    static String summary(Main main, JSONObject drive) {
        return DriveSettings.summary(main, drive);
    }
    static void render(RemoteDeviceSettings panel) {
        CloudDrive.remote(panel);
        Main main = panel.main;
        JSONObject drive = panel.state().optJSONObject("drive");
        // With no drive object only a notice is shown and no actions are offered.
        if (drive == null) {
            main.line(main.t("La cámara no ha comunicado el estado de Drive.",
                    "La càmera no ha comunicat l’estat de Drive.",
                    "The camera has not reported its Drive status."));
            return;
        }
        main.line(DriveSettings.details(main, drive));
        boolean pending = drive.optBoolean("pendingRequest");
        JSONArray accounts = drive.optJSONArray("accounts");
        boolean hasAccounts = accounts != null && accounts.length() > 0;
        String accountTitle = main.t("Cuenta de Google Drive", "Compte de Google Drive",
                "Google Drive account");
        String requestTitle = main.t("Solicitar autorización en la cámara",
                "Demana autorització a la càmera", "Request approval on camera");
        // pending is captured at render time, so while a request is in flight repeated sends are
        // blocked until the panel re-renders with new state.
        Runnable request = () -> {
            if (panel.active() && !panel.busy() && !pending)
                panel.send("drive.request", JSONObject.NULL);
        };
        // With accounts present the row opens a chooser, and the request action is offered there
        // only when no request is pending.
        if (hasAccounts)
            panel.row(accountTitle, DriveSettings.accountLabel(drive), R.drawable.nav_cloud,
                    () -> DriveSettings.choose(main, drive, account -> {
                        if (panel.active() && !panel.busy())
                            panel.send("drive.select", account);
                    }, pending ? null : request));
        else if (!pending) panel.row(requestTitle, main.t(
                "La persona que tenga el móvil cámara elegirá la cuenta.",
                "La persona que tingui el mòbil càmera triarà el compte.",
                "The person with the camera phone chooses the account."),
                R.drawable.nav_cloud, request);
        if (pending) panel.row(main.t("Cancelar solicitud", "Cancel·la la sol·licitud",
                "Cancel request"), "", 0, () -> panel.send("drive.cancelRequest",
                JSONObject.NULL));
        // Every row below applies only to a configured Drive.
        if (!drive.optBoolean("configured")) return;
        boolean paused = drive.optBoolean("paused");
        // The pause row sends the opposite of the current flag, e.g. true while backup is running.
        if (!drive.optString("selected").isEmpty())
            panel.row(main.t("Copia de grabaciones", "Còpia de gravacions", "Recording backup"),
                      DriveSettings.pauseLabel(main, paused), R.drawable.recordings,
                      () -> panel.send("drive.pause", !paused));
        String folder = drive.optString("folder");
        if (ClipPage.validDriveId(folder))
            panel.row(main.t("Abrir carpeta de Drive", "Obre la carpeta de Drive",
                    "Open Drive folder"), "", R.drawable.nav_cloud,
                     () -> RecordingBrowser.openDrive(main, folder, true));
        // Retry is offered only while backup is running and an account is selected.
        if (!paused && !drive.optString("selected").isEmpty())
            panel.row(DriveSettings.retryLabel(main), "", 0,
                    () -> panel.send("drive.retry", JSONObject.NULL));
        // Disconnect needs confirmation, and active and busy are checked again when it is
        // confirmed.
        panel.row(DriveSettings.disconnectLabel(main), "", 0, () ->
                DriveSettings.confirmDisconnect(main, () -> {
                    if (panel.active() && !panel.busy())
                        panel.send("drive.disconnect", JSONObject.NULL);
                }));
    }
    private RemoteDriveSettings() { }
}
