/*
 * Builds the viewer section of a remote camera's settings panel: invite, per-viewer edit and
 * revoke, paging through long lists, and revoke-all. Each action sends a viewer.* operation
 * through the panel, carrying the id and revision from the snapshot it was rendered from, which is
 * the panel state or, while paging, the newest page response. Invitations end in a dialog with a
 * QR code and, when a host is known, a typed code. A countdown in that dialog re-reads the panel
 * state each second to notice when the invitation is consumed or replaced.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Visor list, invitation and revocation of a remote camera. */
final class RemoteViewerSettings {
    static void render(RemoteDeviceSettings panel) {
        Main main = panel.main;
        JSONObject state = panel.state();
        JSONArray viewers = state.optJSONArray("viewers");
        // Without a viewers array nothing is shown, not even the invite row.
        if (viewers == null) return;
        JSONObject invitation = state.optJSONObject("viewerInvitation");
        // The subtitle tells whether an invitation in progress is this viewer's own or another
        // administrator's.
        String context = invitation == null ? ""
                : invitation.optBoolean("mine") ? main.t("Tienes un código en curso",
                        "Tens un codi en curs", "You have an active code")
                : main.t("Otro administrador está invitando a un visor",
                        "Un altre administrador està convidant un visor",
                        "Another administrator is inviting a viewer");
        // The form's callback receives the chosen name and rights.
        panel.row(main.t("Invitar a un visor", "Convida un visor", "Invite a viewer"),
                context, R.drawable.dash_add, () -> ViewerAccess.form(main, "", 0,
                true, (name, rights) -> {
                    // Holding an active code of one's own asks before replacing it; otherwise the
                    // invitation is sent at once.
                    if (invitation != null && invitation.optBoolean("mine"))
                        main.dialog().setTitle(main.t("¿Sustituir tu código anterior?",
                                "Vols substituir el teu codi anterior?",
                                "Replace your previous invitation?"))
                                .setMessage(main.t("El código anterior dejará de funcionar.",
                                        "El codi anterior deixarà de funcionar.",
                                        "The previous code will stop working."))
                                .setNegativeButton(main.cancelLabel(), null)
                                .setPositiveButton(main.t("Sustituir", "Substitueix",
                                        "Replace"), (d, w) -> invite(panel, name, rights)).show();
                    else invite(panel, name, rights);
                }, null));
        // An empty list stops after the invite row, so the revoke-all row is not offered either.
        if (viewers.length() == 0) return;
        main.section(main.t("Visores vinculados", "Visors vinculats", "Paired viewers"));
        for (int i = 0; i < viewers.length(); i++) {
            JSONObject viewer = viewers.optJSONObject(i);
            if (viewer == null) continue;
            // 0x20: administrator right
            String status = (viewer.optInt("rights") & Access.ADMIN) != 0
                    ? main.t("Administrador", "Administrador", "Administrator") : "";
            // The viewer matching selfId is marked while keeping the administrator tag, e.g. This
            // viewer · Administrator.
            if (viewer.optString("id").equals(state.optString("selfId")))
                status = main.t("Este visor", "Aquest visor", "This viewer")
                        + (status.isEmpty() ? "" : " · " + status);
            // Each row edits with this render's state snapshot, so self checks and revisions come
            // from it.
            panel.row(viewer.optString("name"), status, 0, () -> edit(panel, state, viewer));
        }
        // viewerNext is the offset of the next page, absent or -1 when all are listed; the
        // subtitle shows listed versus total, e.g. 16 / 40.
        int next = state.optInt("viewerNext", -1);
        if (next >= 0) panel.row(main.t("Más visores", "Més visors", "More viewers"),
                viewers.length() + " / " + state.optInt("viewerCount"), 0,
                () -> page(panel, state, next));
        main.section(main.t("Revocar acceso", "Revocar l’accés", "Revoke access"));
        panel.row(main.t("Desvincular todos los visores", "Desvincula tots els visors",
                "Unpair all viewers"), "", 0, () -> confirmRevoke(panel, state, null));
    }
    private static void page(RemoteDeviceSettings panel, JSONObject previous, int offset) {
        Main main = panel.main;
        try {
            // A missing viewerRevision makes getString throw JSONException before anything is
            // sent, and it is reported through main.error.
            panel.send("viewer.page", new JSONObject()
                    .put("revision", previous.getString("viewerRevision"))
                    .put("offset", offset), response -> {
                JSONArray viewers = response.optJSONArray("viewers");
                // An empty or missing page shows nothing.
                if (viewers == null || viewers.length() == 0) return;
                String[] labels = new String[viewers.length()];
                for (int i = 0; i < labels.length; i++) {
                    JSONObject viewer = viewers.optJSONObject(i);
                    labels[i] = viewer.optString("name");
                    if (viewer.optString("id").equals(response.optString("selfId")))
                        labels[i] += " · " + main.t("Este visor", "Aquest visor",
                                "This viewer");
                }
                // The title gives the 1-based range, e.g. offset 16 with 16 viewers of 40 reads
                // 17–32 / 40; edits chosen here use this response as their state.
                AlertDialog.Builder dialog = main.dialog()
                        .setTitle(main.t("Visores vinculados", "Visors vinculats", "Paired viewers")
                                + " · " + (offset + 1) + "–" + (offset + viewers.length())
                                + " / " + response.optInt("viewerCount"))
                        .setItems(labels, (d, index) -> edit(panel, response,
                                viewers.optJSONObject(index)))
                        .setNegativeButton(main.t("Cerrar", "Tanca", "Close"), null);
                // Next passes this response as the previous snapshot, so each page request carries
                // the latest revision.
                int next = response.optInt("viewerNext", -1);
                if (next >= 0) dialog.setPositiveButton(main.t("Siguientes", "Següents", "Next"),
                        (d, which) -> page(panel, response, next));
                // Previous steps back 16 and clamps at zero, e.g. offset 16 or 10 both go to 0.
                if (offset > 0) dialog.setNeutralButton(main.t("Anteriores", "Anteriors",
                        "Previous"), (d, which) -> page(panel, response,
                        Math.max(0, offset - 16)));
                dialog.show();
            });
        } catch (JSONException e) { main.error(e); }
    }
    private static void edit(RemoteDeviceSettings panel, JSONObject state, JSONObject viewer) {
        Main main = panel.main;
        // self compares against the selfId of whichever snapshot was passed in, the panel state or
        // a page response.
        boolean self = viewer.optString("id").equals(state.optString("selfId"));
        ViewerAccess.form(main, viewer.optString("name"), viewer.optInt("rights"), false,
                (name, rights) -> {
                    // Sends the viewer's id and revision plus the new name and rights; the toast
                    // appears only once a response arrives.
                    Runnable save = () -> {
                        try {
                            panel.send("viewer.edit", target(viewer)
                                    .put("name", name).put("rights", rights), response ->
                                    main.toast(main.t("Permisos guardados en la cámara",
                                            "Permisos desats a la càmera",
                                            "Permissions saved on the camera")));
                        } catch (JSONException e) { main.error(e); }
                    };
                    // Dropping the administrator right from this very viewer needs confirmation;
                    // any other change saves at once.
                    if (self && (rights & Access.ADMIN) == 0)
                        main.dialog().setTitle(main.t("¿Retirar tu permiso de administración?",
                                "Vols retirar el teu permís d’administració?",
                                "Remove your administrator permission?"))
                                .setMessage(main.t("Para recuperarlo tendrás que usar el móvil cámara u otro visor administrador.",
                                        "Per recuperar-lo necessitaràs el mòbil càmera o un altre visor administrador.",
                                        "You will need the camera phone or another administrator to restore it."))
                                .setNegativeButton(main.cancelLabel(), null)
                                .setPositiveButton(main.t("Retirar", "Retira", "Remove"),
                                        (d, w) -> save.run()).show();
                    else save.run();
                }, () -> confirmRevoke(panel, state, viewer));
    }
    /**
     * Both id and revision are required: getString throws JSONException if either is missing, and
     * callers report it through main.error.
     */
    private static JSONObject target(JSONObject viewer) throws JSONException {
        return new JSONObject().put("id", viewer.getString("id"))
                .put("revision", viewer.getString("revision"));
    }
    private static void confirmRevoke(RemoteDeviceSettings panel, JSONObject state,
                                      JSONObject viewer) {
        Main main = panel.main;
        // A null viewer means every viewer is unpaired.
        boolean all = viewer == null;
        String title = all ? main.t("¿Desvincular todos los visores?",
                "Vols desvincular tots els visors?", "Unpair all viewers?")
                : main.t("¿Desvincular este visor?", "Vols desvincular aquest visor?",
                        "Unpair this viewer?");
        // Revoking all counts as self, since this viewer is among them, so the warning says this
        // viewer loses access.
        boolean self = all || viewer.optString("id").equals(state.optString("selfId"));
        String message = self ? main.t("Este visor perderá el acceso. Tendrás que vincularlo de nuevo para recuperarlo.",
                "Aquest visor perdrà l’accés. L’hauràs de tornar a vincular per recuperar-lo.",
                "This viewer will lose access. Pair it again to restore access.")
                : main.t("Tendrá que vincularse de nuevo para recuperar el acceso.",
                        "S’haurà de tornar a vincular per recuperar l’accés.",
                        "The viewer must pair again to regain access.");
        // Single revocations show the viewer's name above the message.
        main.dialog().setTitle(title).setMessage(all ? message
                : viewer.optString("name") + "\n\n" + message)
                .setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(main.t("Desvincular", "Desvincula", "Unpair"), (d, w) -> {
                    try {
                        // revokeAll carries the list revision from the state, and a single revoke
                        // carries that viewer's id and revision.
                        panel.send(all ? "viewer.revokeAll" : "viewer.revoke", all
                                ? new JSONObject().put("revision", state.getString("viewerRevision"))
                                : target(viewer));
                    } catch (JSONException e) { main.error(e); }
                }).show();
    }
    private static void invite(RemoteDeviceSettings panel, String name, int rights) {
        // The clock is read before sending, so the countdown starts from the request rather than
        // from when the answer arrives; a slow answer leaves less time shown.
        long started = SystemClock.elapsedRealtime();
        try {
            panel.send("viewer.invite", new JSONObject().put("name", name)
                    .put("rights", rights), response -> showCode(panel, response, started));
        } catch (JSONException e) { panel.main.error(e); }
    }
    private static void showCode(RemoteDeviceSettings panel, JSONObject response, long started) {
        Main main = panel.main;
        JSONObject invitation = response.optJSONObject("invitation");
        // Answers for an inactive panel, without an invitation, or with a code that is not exactly
        // 16 lowercase hex characters are ignored.
        if (!panel.active() || invitation == null
                || !invitation.optString("code").matches("[a-f0-9]{16}")) return;
        // expiresInMs is clamped to 0..5 minutes, e.g. 600000 becomes 300000; a missing or
        // negative value gives 0, so the check below reports it already expired.
        long expiryMs = started + Math.max(0L, Math.min(5L * 60_000L,
                response.optLong("expiresInMs", 0L)));
        // An empty inviteId turns off the consumed check in the countdown.
        String inviteId = response.optString("inviteId");
        if (expiryMs <= SystemClock.elapsedRealtime()) {
            main.toast(main.t("El código ha caducado", "El codi ha caducat",
                    "Code expired"));
            return;
        }
        try {
            JSONObject qrInvitation = new JSONObject();
            // Only these keys are copied into the QR payload; any other field of the invitation
            // stays out of it.
            for (String key : new String[] { "v", "host", "code", "id", "bridge", "relay",
                    "onion" })
                if (invitation.has(key)) qrInvitation.put(key, invitation.get(key));

            Bitmap qr = PairingQr.encode(main, qrInvitation.toString());
            AlertDialog.Builder dialog = main.dialog();
            ScrollView inviteScroll = new ScrollView(dialog.getContext());
            LinearLayout invite = new LinearLayout(dialog.getContext());
            invite.setOrientation(LinearLayout.VERTICAL);
            invite.setGravity(Gravity.CENTER_HORIZONTAL);
            invite.setPadding(main.dp(20), main.dp(10), main.dp(20), main.dp(5));
            inviteScroll.addView(invite);
            LinearLayout codePanel = new LinearLayout(dialog.getContext());
            codePanel.setOrientation(LinearLayout.VERTICAL);
            invite.addView(codePanel, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageView qrView = new ImageView(dialog.getContext());
            qrView.setImageBitmap(qr);
            ((BitmapDrawable) qrView.getDrawable()).setFilterBitmap(false);
            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrView.setContentDescription(main.t("Código de invitación",
                    "Codi d’invitació", "Invitation code"));
            codePanel.addView(qrView, LinearLayout.LayoutParams.MATCH_PARENT, main.dp(225));
            codePanel.addView(centered(main, main.t("Escanéalo desde el nuevo visor.",
                    "Escaneja’l des del visor nou.",
                    "Scan from the new viewer."), 15));
            // The typed code and host appear only when a host was reported; the regex adds a space
            // after every four characters except the last group, e.g. 0123456789abcdef becomes
            // 0123 4567 89ab cdef.
            if (!invitation.optString("host").isEmpty()) {
                TextView code = centered(main, invitation.getString("code").replaceAll(
                        "(.{4})(?!$)", "$1 "), 19);
                code.setTextIsSelectable(true);
                code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                code.setPadding(0, main.dp(12), 0, main.dp(3));
                codePanel.addView(code);
                TextView host = centered(main, invitation.optString("host") + " · "
                        + main.t("misma wifi", "mateixa wifi", "same Wi-Fi"), 14);
                host.setTextIsSelectable(true);
                codePanel.addView(host);
            }
            // The expiry line sits outside codePanel, so it stays visible after the code is
            // hidden.
            TextView expiry = centered(main, "", 14);
            expiry.setTextColor(main.sub);
            expiry.setPadding(0, main.dp(10), 0, main.dp(4));
            invite.addView(expiry, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            AlertDialog shown = dialog.setTitle(main.t("Invitación de un solo uso",
                            "Invitació d’un sol ús", "Single-use invitation"))
                    .setView(inviteScroll)
                    .setPositiveButton(main.t("Cerrar", "Tanca", "Close"), null).create();
            // Ticks once a second while the dialog is showing, and dismisses it if the panel is no
            // longer active.
            Runnable update = new Runnable() {
                public void run() {
                    if (!shown.isShowing()) return;
                    if (!panel.active()) {
                        shown.dismiss();
                        return;
                    }
                    // Remaining time rounds up to whole seconds, e.g. 1500 ms shows 2 and 1 ms
                    // shows 1; past expiry it clamps to 0.
                    long seconds = Math.max(0L,
                            (expiryMs - SystemClock.elapsedRealtime() + 999L) / 1000L);
                    // The panel's current state is read on each tick; the invitation counts as
                    // consumed once it disappears or its id differs from this one.
                    JSONObject live = panel.state().optJSONObject("viewerInvitation");
                    boolean consumed = !inviteId.isEmpty()
                            && (live == null || !inviteId.equals(live.optString("id")));
                    // Once expired or consumed the code is hidden and the tick stops rescheduling
                    // itself.
                    if (seconds == 0L || consumed) {
                        codePanel.setVisibility(View.GONE);
                        expiry.setText(seconds == 0L
                                ? main.t("El código ha caducado", "El codi ha caducat",
                                        "Code expired")
                                : main.t("La invitación ya no está disponible",
                                        "La invitació ja no està disponible",
                                        "This invitation is no longer available"));
                        return;
                    }
                    // Minutes and zero-padded seconds, e.g. 125 seconds shows 2:05.
                    expiry.setText(main.t("Caduca en ", "Caduca d’aquí a ", "Expires in ")
                            + String.format(Locale.ROOT, "%d:%02d", seconds / 60L,
                                    seconds % 60L));
                    main.ui.postDelayed(this, 1000L);
                }
            };
            // Dismissal removes the pending tick so no further update is queued.
            shown.setOnDismissListener(d -> main.ui.removeCallbacks(update));
            shown.show();
            // The first tick runs after show because it returns at once unless the dialog is
            // showing.
            update.run();
        } catch (Exception e) { main.error(e); }
    }
    private static TextView centered(Main main, String text, int sp) {
        TextView view = main.text(text, sp, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }
    private RemoteViewerSettings() { }
}
