/*
 * Checks a remote feed for a newer build, downloads and verifies it in the background, and then
 * hands the package to the Android installer, with each step shown as a dialog. `resume` and
 * `pause` set whether dialogs may appear, and `resume` also starts an automatic check or re-offers
 * a prepared update. Work runs on `activity.pool`, and every result is posted back with
 * `runOnUiThread`, so all fields are read and written on the UI thread. At most one dialog is
 * tracked in `window`. A running `download` or an open dialog stops new automatic offers.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

final class QuadaNexUpdater {
    private final Main activity;
    /**
     * Supplies the newest published manifest. The one-argument constructor uses
     * `UpdateDownload::latest`, and the second constructor lets another source be passed in.
     */
    private final Callable<UpdateManifest> feed;
    /**
     * The dialog currently on screen, if any. `show` replaces it, and it is cleared when that same
     * dialog is dismissed.
     */
    private AlertDialog window;
    /**
     * A manifest whose package `UpdateDownload.prepare` finished without throwing. It stays set
     * until the user installs it or declines it, so `resume` and a manual check offer installation
     * instead of downloading again.
     */
    private UpdateManifest ready;
    private Future<?> download;
    /**
     * Increases with each download start and each cancel. A finished download whose token no
     * longer matches this value is ignored.
     */
    private int generation;
    /**
     * Version code last offered automatically. It keeps the same release from being offered again
     * on every resume until the user checks manually.
     */
    private long lastOffered;
    private boolean active;
    /**
     * Set just before the unknown-sources settings screen opens, so the next `resume` continues
     * the installation instead of running a new check.
     */
    private boolean awaitingPermission;
    /**
     * Guards against two background checks running at once.
     */
    private boolean checking;
    /**
     * Records that a user asked for the check, so `checked` reports failure or "no newer release"
     * instead of staying silent.
     */
    private boolean manual;

    QuadaNexUpdater(Main activity) {
        this(activity, UpdateDownload::latest);
    }

    QuadaNexUpdater(Main activity, Callable<UpdateManifest> feed) {
        this.activity = activity;
        this.feed = feed;
    }

    void resume() {
        active = true;
        // Returning from the settings screen. Install only if permission was granted; otherwise
        // drop the prepared update and explain how to retry.
        if (awaitingPermission) {
            awaitingPermission = false;
            if (ready != null && activity.getPackageManager().canRequestPackageInstalls()) {
                openInstaller(ready);
            } else {
                ready = null;
                message(activity.t("Puedes volver a instalar la actualizaci\u00f3n desde Acerca de.",
                    "Pots tornar a instal\u00b7lar l\u2019actualitzaci\u00f3 des de Quant a.",
                    "You can retry the update from About."));
            }
            return;
        }
        // Do nothing automatically while a dialog is open or a download runs.
        if (window != null || download != null) return;
        if (ready != null) {
            offerInstallation();
        } else {
            check(false);
        }
    }

    void pause() {
        active = false;
    }

    void rows() {
        activity.section(title());
        activity.setting(activity.t("Buscar actualizaciones", "Cerca actualitzacions",
            "Check for updates"), "", () -> check(true));
        activity.setting(activity.t("Historial de versiones", "Historial de versions",
            "Version history"), "", this::history);
    }

    private String title() {
        return activity.t("Actualizaciones", "Actualitzacions", "Updates");
    }

    void check(boolean userRequested) {
        if (!active || activity.isFinishing() || activity.isDestroyed() || download != null)
            return;
        // A prepared update needs no new check, so the user goes straight to installation.
        if (userRequested && ready != null) {
            offerInstallation();
            return;
        }
        if (userRequested) {
            manual = true;
            activity.toast(activity.t("Buscando actualizaciones\u2026",
                "Cercant actualitzacions\u2026", "Checking for updates\u2026"));
        }
        // If a check is already running, the `manual` flag set above makes that running check
        // report its result to the user.
        if (checking) return;
        checking = true;
        activity.pool.execute(() -> {
            UpdateManifest next = null;
            // -1 marks a failed package lookup. `checked` treats it like a missing manifest, so
            // any exception here becomes a "could not check" outcome.
            long current = -1;
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
                current = UpdateDownload.code(info);
                next = feed.call();
            } catch (Exception ignored) {
            }
            long installed = current;
            final UpdateManifest found = next;
            activity.runOnUiThread(() -> checked(found, installed));
        });
    }

    private void checked(UpdateManifest found, long current) {
        checking = false;
        boolean wasManual = manual;
        manual = false;
        // `manual` is cleared before this early return, so a request made while another dialog was
        // showing does not carry over into the next automatic check.
        if (!canShow() || window != null || download != null || awaitingPermission) return;
        if (found == null || current < 0) {
            if (wasManual) message(activity.t(
                "No se pudieron comprobar las actualizaciones. Vuelve a intentarlo cuando tengas conexi\u00f3n.",
                "No s\u2019han pogut comprovar les actualitzacions. Torna-ho a provar quan tinguis connexi\u00f3.",
                "Could not check for updates. Try again when you have a connection."));
            return;
        }
        if (!found.newerThan(current)) {
            if (wasManual) message(activity.t(
                "No hay una versi\u00f3n m\u00e1s reciente publicada para este m\u00f3vil.",
                "No hi ha cap versi\u00f3 m\u00e9s recent publicada per a aquest m\u00f2bil.",
                "There is no newer release for this device."));
            return;
        }
        // Automatic checks stay silent for a release that was already offered, or while the
        // activity has other local dialogs open. Manual checks always show the offer.
        if (!wasManual && (lastOffered == found.code || !activity.localDialogs.isEmpty())) return;
        // Remembered even if the user picks Later, which is what suppresses repeat automatic
        // offers of this code.
        lastOffered = found.code;
        String notes = found.notes(activity.t("es", "ca", "en"));
        show(activity.dialog()
            .setTitle("Camery " + found.version)
            .setMessage(notes.isEmpty() ? activity.t("Nueva versi\u00f3n disponible.",
                "Hi ha una versi\u00f3 nova disponible.", "A new version is available.") : notes)
            .setNegativeButton(activity.t("M\u00e1s tarde", "M\u00e9s tard", "Later"), null)
            .setPositiveButton(activity.t("Descargar actualizaci\u00f3n",
                "Baixa l\u2019actualitzaci\u00f3", "Download update"),
                (dialog, choice) -> startDownload(found)));
    }

    private void startDownload(UpdateManifest selected) {
        if (!canShow() || download != null) return;
        // Token for this download. For example, a start sets generation to 3; a cancel moves it to
        // 4, so when the job finishes its token 3 no longer matches and the result is dropped.
        int token = ++generation;
        show(activity.dialog()
            .setTitle("Camery " + selected.version)
            .setMessage(activity.t("Descargando y verificando la actualizaci\u00f3n\u2026",
                "Baixant i verificant l\u2019actualitzaci\u00f3\u2026",
                "Downloading and verifying the update\u2026"))
            .setNegativeButton(activity.cancelLabel(), (dialog, choice) -> cancelDownload())
            .setOnCancelListener(dialog -> cancelDownload()));
        // Storing the future makes `check`, `resume` and `checked` hold off until it finishes or
        // is cancelled.
        download = activity.pool.submit(() -> {
            boolean prepared = false;
            try {
                UpdateDownload.prepare(activity.getApplicationContext(), selected);
                prepared = true;
            } catch (Exception ignored) {
            }
            boolean ok = prepared;
            activity.runOnUiThread(() -> {
                // Ignore results from a cancelled or superseded download.
                if (token != generation) return;
                download = null;
                // Closes the progress dialog. Closing it runs only the dismiss listener, not the
                // cancel listener, so `cancelDownload` is not triggered here.
                dismiss();
                if (ok) {
                    ready = selected;
                    if (canShow()) offerInstallation();
                } else if (canShow()) {
                    message(activity.t(
                        "No se pudo descargar o verificar la actualizaci\u00f3n. Puedes volver a intentarlo desde Acerca de.",
                        "No s\u2019ha pogut baixar o verificar l\u2019actualitzaci\u00f3. Pots tornar-ho a provar des de Quant a.",
                        "Could not download or verify the update. You can try again from About."));
                }
            });
        });
    }

    private void cancelDownload() {
        // Bumping the generation first means a job that finishes despite `cancel(true)` is still
        // ignored.
        generation++;
        if (download != null) download.cancel(true);
        download = null;
    }

    private void offerInstallation() {
        // Captured now, because the buttons below clear `ready` before the install handler runs.
        UpdateManifest verified = ready;
        show(activity.dialog()
            .setTitle("Camery " + verified.version)
            .setMessage(activity.t(
                "Actualizaci\u00f3n verificada. Android te pedir\u00e1 que confirmes la instalaci\u00f3n.",
                "Actualitzaci\u00f3 verificada. Android et demanar\u00e0 que confirmis la instal\u00b7laci\u00f3.",
                "Update verified. Android will ask you to confirm installation."))
            .setNegativeButton(activity.t("M\u00e1s tarde", "M\u00e9s tard", "Later"),
                (dialog, choice) -> ready = null)
            .setOnCancelListener(dialog -> ready = null)
            .setPositiveButton(activity.t("Instalar", "Instal\u00b7la", "Install"),
                (dialog, choice) -> requestInstallation(verified)));
    }

    private void requestInstallation(UpdateManifest verified) {
        // When the app may already request package installs, skip the settings screen.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            openInstaller(verified);
            return;
        }
        show(activity.dialog()
            .setTitle(activity.t("Permitir la instalaci\u00f3n", "Permet la instal\u00b7laci\u00f3",
                "Allow installation"))
            .setMessage(activity.t(
                "En los ajustes de Android, permite que Camery instale esta actualizaci\u00f3n y vuelve a la aplicaci\u00f3n.",
                "Als ajustos d\u2019Android, permet que Camery instal\u00b7li aquesta actualitzaci\u00f3 i torna a l\u2019aplicaci\u00f3.",
                "Allow Camery to install this update in Android settings, then return to the app."))
            .setNegativeButton(activity.cancelLabel(), (dialog, choice) -> ready = null)
            .setOnCancelListener(dialog -> ready = null)
            .setPositiveButton(activity.t("Abrir ajustes", "Obre els ajustos", "Open settings"),
                (dialog, choice) -> {
                    try {
                        // Set before `startActivity`, so the `resume` that follows the return from
                        // settings sees it. The catch block resets it if the screen cannot open.
                        awaitingPermission = true;
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException error) {
                        awaitingPermission = false;
                        ready = null;
                        installerUnavailable();
                    }
                }));
    }

    private void openInstaller(UpdateManifest verified) {
        // Cleared before launching, so a later `resume` does not offer the same package again
        // whether or not the launch succeeds.
        ready = null;
        Uri uri = UpdatePackage.uri(activity, verified);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Camery", uri));
        try {
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            installerUnavailable();
        }
    }

    private void installerUnavailable() {
        message(activity.t("Android no pudo abrir el instalador.",
            "Android no ha pogut obrir l\u2019instal\u00b7lador.", "Android could not open the installer."));
    }

    private void history() {
        // Each release note comes in three languages, and `activity.t` picks one of them.
        String paired = activity.t(
            "Verificaci\u00f3n de las licencias de Camery Premium con el comercio de QuadaNex.",
            "Verificaci\u00f3 de les llic\u00e8ncies de Camery Premium amb el comer\u00e7 d\u2019QuadaNex.",
            "Verification of Camery Premium licenses with the QuadaNex merchant account.");
        String subscription = activity.t(
            "Actualizaciones desde la aplicaci\u00f3n y suscripci\u00f3n anual para quitar la marca de agua desde la tercera c\u00e1mara.",
            "Actualitzacions des de l\u2019aplicaci\u00f3 i subscripci\u00f3 anual per treure la marca d\u2019aigua a partir de la tercera c\u00e0mera.",
            "In-app updates and an annual subscription to remove the watermark from the third camera onwards.");
        String alerts = activity.t(
            "Avisos inteligentes y filtros de movimiento por c\u00e1mara desde el visor.",
            "Avisos intel\u00b7ligents i filtres de moviment per c\u00e0mera des del visor.",
            "Smart alerts and motion filters per camera in the viewer.");
        String manage = activity.t(
            "Administraci\u00f3n del m\u00f3vil c\u00e1mara desde el visor.",
            "Administraci\u00f3 del m\u00f2bil c\u00e0mera des del visor.",
            "Remote camera device management from the viewer.");
        // The release list is fixed text, newest first, with each version number followed by its
        // note and a blank line between entries.
        show(activity.dialog()
            .setTitle(activity.t("Historial de versiones", "Historial de versions", "Version history"))
            .setMessage("0.7.1\n" + paired + "\n\n0.7.0\n" + subscription + "\n\n0.6.0\n" + alerts
                + "\n\n0.5.0\n" + manage)
            .setPositiveButton(android.R.string.ok, null));
    }

    private boolean canShow() {
        // Dialogs may appear only between `resume` and `pause`, and only while the activity is
        // neither finishing nor destroyed.
        return active && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String text) {
        show(activity.dialog().setTitle(title()).setMessage(text)
            .setPositiveButton(android.R.string.ok, null));
    }

    private void dismiss() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    private void show(AlertDialog.Builder builder) {
        // When dialogs are not allowed, the builder is simply discarded, so nothing is queued for
        // later.
        if (!canShow()) return;
        dismiss();
        AlertDialog dialog = builder.create();
        window = dialog;
        dialog.setOnDismissListener(closed -> {
            // An older dialog that closes late must not clear a newer one. Only the tracked dialog
            // resets `window`.
            if (window == dialog) window = null;
        });
        dialog.show();
    }
}
