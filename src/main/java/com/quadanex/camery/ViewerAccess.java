/*
 * Lists paired viewers and lets the camera owner invite a viewer, change a viewer's name and
 * rights, or unpair one or all viewers. A viewer is a preference key `allow.<token>` whose value
 * is `true`; labels, rights and revisions come from `Access`. Reads and writes of viewer data are
 * done while holding `Access.class`. A revision captured when a dialog opens is compared again on
 * save or revoke, so a change made in between is rejected with a toast instead of being
 * overwritten. After saving or unpairing one viewer, the list dialog is shown again.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class ViewerAccess {
    /**
     * Collects every token whose `allow.` preference is `true`; keys set to `false` are skipped.
     * The result is sorted by the viewer label, ignoring case.
     */
    static List<String> tokens(Context context) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ?> item : Core.prefs(context).getAll().entrySet()) {
            if (item.getKey().startsWith("allow.") && Boolean.TRUE.equals(item.getValue()))
                result.add(item.getKey().substring("allow.".length()));
        }
        result.sort((a, b) -> Access.label(context, a).compareToIgnoreCase(Access.label(context, b)));
        return result;
    }

    static void show(Main main) {
        List<String> viewers = tokens(main);
        AlertDialog.Builder builder = main.dialog().setTitle(
            main.t("Visores vinculados", "Visors vinculats", "Paired viewers"));
        if (viewers.isEmpty()) {
            builder.setMessage(main.t("Puedes invitar a alguien a ver esta c\u00e1mara y elegir a qu\u00e9 tendr\u00e1 acceso.",
                "Pots convidar alg\u00fa a veure aquesta c\u00e0mera i triar a qu\u00e8 tindr\u00e0 acc\u00e9s.",
                "Invite someone to view this camera and choose what they can access."));
        } else {
            String[] names = new String[viewers.size()];
            for (int i = 0; i < viewers.size(); i++) names[i] = Access.label(main, viewers.get(i));
            // The click handler uses the same sorted list as the labels, so `which` points to the
            // matching token.
            builder.setItems(names, (dialog, which) -> edit(main, viewers.get(which)));
        }
        builder.setNegativeButton(main.t("Cerrar", "Tanca", "Close"), null)
            .setPositiveButton(main.t("Invitar", "Convida", "Invite"), (dialog, which) -> edit(main, null))
            .show();
    }

    interface Save { void accept(String name, int rights); }

    /**
     * A null `token` means an invitation: rights start empty and no revision is checked. Otherwise
     * the viewer's current state is read under the `Access.class` lock.
     */
    private static void edit(Main main, String token) {
        boolean invitation = token == null;
        int rights;
        String name;
        String revision;
        synchronized (Access.class) {
            rights = invitation ? 0 : Access.activeRights(main, token);
            // Negative rights mean the viewer is no longer active, so the list is reopened instead
            // of the editor.
            if (rights < 0) { show(main); return; }
            name = invitation ? "" : Access.label(main, token);
            // Snapshot compared again on save, to detect changes made while the form was open.
            revision = invitation ? "" : Access.revision(main, token);
        }
        int active = rights;
        form(main, name, rights, invitation, (nextName, nextRights) -> {
            Watch watch = Watch.current;
            if (invitation) {
                // An invitation code can only be created while monitoring runs, so the form's
                // choices are dropped with a toast.
                if (watch == null) {
                    main.toast(main.t("Inicia la vigilancia para crear el c\u00f3digo.",
                        "Inicia la vigil\u00e0ncia per crear el codi.", "Start monitoring to create a code."));
                    return;
                }
                watch.renewFor(nextName, nextRights);
                main.pairScreen();
                return;
            }
            synchronized (Access.class) {
                // Save only if the viewer is still active and its revision still matches the
                // snapshot. Otherwise the user is asked to review the viewer.
                if (Access.activeRights(main, token) < 0 || !Access.revision(main, token).equals(revision)) {
                    main.toast(main.t("Los permisos han cambiado. Revisa el visor.",
                        "Els permisos han canviat. Revisa el visor.", "Permissions have changed. Review the viewer."));
                } else if (Access.set(main, token, nextName, nextRights)) {
                    // Only a change in rights disconnects the connected viewer. A rename alone is
                    // saved without disconnecting.
                    if (active != nextRights) {
                        if (watch != null) watch.disconnectViewer(token);
                        main.toast(main.t("Permisos actualizados", "Permisos actualitzats", "Permissions updated"));
                    }
                } else {
                    main.toast(main.t("No se han podido guardar los permisos",
                        "No s\u2019han pogut desar els permisos", "Could not save the permissions"));
                }
            }
            show(main);
        }, invitation ? null : () -> confirmRevoke(main, Collections.singletonList(token), false));
    }

    /**
     * Builds the editor form. The name is limited to 48 characters, and one checkbox is shown per
     * right, checked when its bit is set in `initialRights`. `save` gets the trimmed name and the
     * combined mask. `revoke`, when not null, adds a Revoke button.
     */
    static void form(Main main, String initialName, int initialRights, boolean invitation, Save save,
                     Runnable revoke) {
        AlertDialog.Builder dialog = main.dialog();
        Context context = dialog.getContext();
        ScrollView scroller = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(main.dp(24), main.dp(4), main.dp(24), main.dp(6));
        scroller.addView(layout);
        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        name.setHint(main.t("Nombre del visor", "Nom del visor", "Viewer name"));
        if (!invitation) name.setText(initialName);
        layout.addView(name);
        TextView live = new TextView(context);
        live.setText(main.t("El v\u00eddeo en directo est\u00e1 incluido.",
            "El v\u00eddeo en directe est\u00e0 incl\u00f2s.", "Live video is included."));
        live.setPadding(0, main.dp(16), 0, main.dp(6));
        layout.addView(live);
        final String[] labels = {
            main.t("Escuchar", "Escolta", "Listen"),
            main.t("Hablar", "Parla", "Talk"),
            main.t("Ver grabaciones y alertas", "Veure gravacions i avisos", "View recordings and alerts"),
            main.t("Controlar lente, luz y sirena", "Controlar lent, llum i sirena", "Control lens, light and siren"),
            main.t("Ajustar imagen, detecci\u00f3n y grabaci\u00f3n", "Ajustar la imatge, la detecci\u00f3 i la gravaci\u00f3",
                "Adjust image, detection and recording"),
            main.t("Administrar este m\u00f3vil c\u00e1mara", "Administrar aquest m\u00f2bil c\u00e0mera",
                "Manage this camera phone")
        };
        // Parallel to `labels`: index i in each array describes the same checkbox, so both arrays
        // must keep the same order and length.
        final int[] masks = {Access.LISTEN, Access.TALK, Access.RECORDINGS, Access.OWNER,
            Access.CONFIGURE, Access.ADMIN};
        final CheckBox[] boxes = new CheckBox[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // The camera controls section starts at the lens/light/siren right.
            if (masks[i] == Access.OWNER) {
                TextView heading = main.text(main.t("Controles de la c\u00e1mara",
                    "Controls de la c\u00e0mera", "Camera controls"), 14, true);
                heading.setTextColor(main.sub);
                heading.setPadding(0, main.dp(14), 0, main.dp(4));
                // Accessibility headings exist only from API 28, so older devices get a plain text
                // view.
                if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
                layout.addView(heading);
            }
            boxes[i] = new CheckBox(context);
            boxes[i].setText(labels[i]);
            boxes[i].setMinHeight(main.dp(48));
            boxes[i].setChecked((initialRights & masks[i]) != 0);
            layout.addView(boxes[i]);
        }
        TextView warning = main.text(main.t("La administraci\u00f3n permite cambiar ajustes del m\u00f3vil e invitar o desvincular visores.",
            "L\u2019administraci\u00f3 permet canviar els ajustos del m\u00f2bil i convidar o desvincular visors.",
            "Administrators can change device settings and invite or unpair viewers."), 14, false);
        warning.setPadding(main.dp(5), 0, main.dp(4), main.dp(7));
        warning.setTextColor(main.sub);
        layout.addView(warning);
        dialog.setTitle(invitation ? main.t("Invitar a un visor", "Convida un visor", "Invite a viewer")
                : main.t("Permisos del visor", "Permisos del visor", "Viewer permissions"))
            .setView(scroller)
            .setNegativeButton(main.t("Cancelar", "Cancel\u00b7la", "Cancel"), null)
            .setPositiveButton(invitation ? main.t("Crear c\u00f3digo", "Crea un codi", "Create code")
                    : main.t("Guardar", "Desa", "Save"), (picked, which) -> {
                // Combines the checked boxes into one mask. For example, with only Listen and Talk
                // checked, `selected` is `Access.LISTEN | Access.TALK`.
                int selected = 0;
                for (int i = 0; i < masks.length; i++) {
                    if (boxes[i].isChecked()) selected |= masks[i];
                }
                save.accept(name.getText().toString().trim(), selected);
            });
        if (revoke != null) {
            dialog.setNeutralButton(main.t("Revocar", "Revoca", "Revoke"),
                (picked, which) -> revoke.run());
        }
        dialog.show();
    }

    /**
     * Unpairs every currently allowed viewer after one confirmation.
     */
    static void revokeAll(Main main) {
        confirmRevoke(main, tokens(main), true);
    }

    private static void confirmRevoke(Main main, List<String> targets, boolean all) {
        // Revision of the targets when the dialog opens. Confirming fails if it changes before the
        // user taps Unpair.
        String previous = listRevision(main, targets);
        main.dialog().setTitle(all
                ? main.t("\u00bfDesvincular todos los visores?", "Vols desvincular tots els visors?",
                "Unpair all viewers?")
                : main.t("\u00bfDesvincular este visor?", "Vols desvincular aquest visor?",
                "Unpair this viewer?"))
            .setMessage(main.t("Para recuperar el acceso habr\u00e1 que vincular de nuevo.",
                "Per recuperar l\u2019acc\u00e9s caldr\u00e0 tornar a vincular.",
                "Pair again to restore access."))
            .setNegativeButton(main.t("Cancelar", "Cancel\u00b7la", "Cancel"), null)
            .setPositiveButton(main.t("Desvincular", "Desvincula", "Unpair"), (dialog, which) -> {
                Watch watch = Watch.current;
                // Locks are always taken as the watch first and then `Access.class`. Without a
                // watch, the same lock is simply taken twice, which Java allows because monitors
                // are reentrant.
                Object watchLock = watch == null ? Access.class : watch;
                synchronized (watchLock) {
                    synchronized (Access.class) {
                        // For unpair-all, the token list is read again, so a viewer paired while
                        // the dialog was open changes the revision and aborts the revoke.
                        List<String> currentTargets = all ? tokens(main) : targets;
                        if (!previous.equals(listRevision(main, currentTargets))
                                || !Access.revoke(main, targets)) {
                            main.toast(main.t("No se ha podido aplicar el cambio. Revisa los visores.",
                                "No s\u2019ha pogut aplicar el canvi. Revisa els visors.",
                                "Could not apply the change. Review the viewers."));
                            show(main);
                            return;
                        }
                        // After unpairing everyone, the watch's current code is cleared and its
                        // expiry set to 0.
                        if (all && watch != null) {
                            watch.code = "";
                            watch.expires = 0;
                        }
                    }
                }
                // Disconnects happen after both locks are released, and only once revocation has
                // succeeded.
                if (watch != null) {
                    for (String token : targets) watch.disconnectViewer(token);
                }
                if (!all) show(main);
            })
            .show();
    }

    private static String listRevision(Main main, List<String> targets) {
        synchronized (Access.class) {
            List<String> parts = new ArrayList<>();
            for (String token : targets) parts.add(Access.revision(main, token));
            // Sorting makes the digest independent of the order of the tokens in the list.
            Collections.sort(parts);
            return Access.digest("local-viewer-confirmation", String.join("", parts));
        }
    }

    private ViewerAccess() {}
}
