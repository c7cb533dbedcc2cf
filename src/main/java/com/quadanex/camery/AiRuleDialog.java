/*
 * Shows a viewer-only dialog that picks which detected subject categories trigger motion alerts,
 * for one camera or, when camera is null, for the general rule. show checks the role, the camera
 * and an optional saved draft. It then loads the current MotionRules policy, overlays the draft,
 * and builds four category checkboxes plus a subject-change checkbox. Save writes the checked mask
 * through MotionRules.setPolicy. When the camera has an override, a neutral button clears it. Both
 * buttons recheck sameViewer first and only dismiss if the context has moved on. draft captures
 * the on-screen choices together with the binding, so a later show restores them only for the same
 * camera binding.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class AiRuleDialog {
    /**
     * Mask bits in the same order as the names from categories, so 15 means all four categories.
     */
    private static final int[] BITS = {1, 2, 4, 8};

    private final Main main;
    private final String camera;
    /**
     * MotionInbox.binding of the camera when the dialog opened, or "" for the general rule. Drafts
     * and sameViewer are matched against it.
     */
    private final String binding;
    private final CheckBox[] options = new CheckBox[BITS.length];
    /**
     * The "notify when subjects change" checkbox. The Runnable parameters named changed shadow it,
     * hence this.changed inside show.
     */
    private CheckBox changed;
    private AlertDialog dialog;

    private AiRuleDialog(Main main, String camera, String binding) {
        this.main = main;
        this.camera = camera;
        this.binding = binding;
    }

    private static String[] categories(Main main) {
        return new String[]{
                main.t("Personas", "Persones", "People"),
                main.t("Rostros visibles", "Cares visibles", "Visible faces"),
                main.t("Mascotas", "Mascotes", "Pets"),
                main.t("Otros animales", "Altres animals", "Other animals")
        };
    }

    static String summary(Main main, String camera) {
        int mask = MotionRules.mask(main, camera);
        if (mask == 15) {
            return main.t("Personas y animales", "Persones i animals", "People and animals");
        }
        if (mask == 0) {
            return MotionRules.changes(main, camera)
                    ? main.t("Cambios o dudas", "Canvis o dubtes", "Changes or uncertainty")
                    : main.t("Solo en caso de duda", "Només en cas de dubte",
                    "Only when uncertain");
        }
        // For example, mask 5 has bits 1 and 4 set and yields "People, Pets" in English.
        String[] names = categories(main);
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < BITS.length; i++) {
            if ((BITS[i] & mask) != 0) selected.add(names[i]);
        }
        return TextUtils.join(", ", selected);
    }

    /**
     * Returns null without showing anything if the role is not viewer, the camera is no longer
     * found, or the draft's binding differs from the camera's current one. A draft without a
     * binding matches only the general rule, whose binding is "".
     */
    static AiRuleDialog show(Main main, String camera, String title, Bundle draft,
                             Runnable changed, Runnable dismissed) {
        if (!"viewer".equals(main.p().getString("role", ""))) return null;
        JSONObject active = camera == null ? null : main.findCamera(camera);
        if (camera != null && active == null) return null;
        String binding = active == null ? "" : MotionInbox.binding(active);
        if (draft != null && !binding.equals(draft.getString("binding", ""))) return null;
        AiRuleDialog dialog = new AiRuleDialog(main, camera, binding);
        dialog.show(title, draft, changed, dismissed);
        return dialog;
    }

    private void show(String title, Bundle draft, Runnable changed, Runnable dismissed) {
        MotionRules.Policy current = MotionRules.snapshot(main, camera);
        // Draft values override the stored policy, and a key missing from the draft falls back to
        // the current value.
        int mask = draft == null
                ? current.mask
                : draft.getInt("mask", current.mask);
        boolean changes = draft == null
                ? current.notifyChanges
                : draft.getBoolean("changes", current.notifyChanges);

        AlertDialog.Builder builder = main.dialog();
        Context context = builder.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(main.dp(24), main.dp(10), main.dp(20), main.dp(6));
        scroll.addView(root);

        hint(root, main.t(
                "Avisa cuando aparezca cualquiera de estas categorías.",
                "Avisa quan aparegui qualsevol d’aquestes categories.",
                "Notify me when any of these categories appears."));
        String[] names = categories(main);
        for (int i = 0; i < BITS.length; i++) {
            this.options[i] = checkbox(root, names[i], (BITS[i] & mask) != 0);
        }
        this.changed = checkbox(root, main.t("Avisar si cambian los sujetos",
                "Avisa si canvien els subjectes", "Notify when subjects change"), changes);
        hint(root, main.t(
                "Compara el tipo y el número de personas y animales con el movimiento anterior de esa cámara.",
                "Compara el tipus i el nombre de persones i animals amb el moviment anterior d’aquesta càmera.",
                "Compares the type and number of people and animals with the previous motion event on this camera."));

        // The buttons get null listeners here and are rewired in the show listener. This stops a
        // click from dismissing the dialog automatically, so a failed save keeps it open and shows
        // a toast.
        builder.setTitle(title)
                .setView(scroll)
                .setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(main.t("Guardar", "Desa", "Save"), null);
        boolean replacesDefault = camera != null && MotionRules.hasOverride(main, camera);
        if (replacesDefault) {
            builder.setNeutralButton(main.t("Regla general", "Regla general", "Use general rule"), null);
        }
        dialog = builder.create();
        dialog.setOnDismissListener(stale -> dismissed.run());
        // The neutral button exists only when replacesDefault is true, and getButton would return
        // null otherwise, so its listener is attached only in that case.
        boolean useGeneral = replacesDefault;
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
                // If the role, page, settings group or camera binding has changed since the dialog
                // opened, it closes without saving.
                if (!sameViewer()) {
                    dialog.dismiss();
                    return;
                }
                if (MotionRules.setPolicy(main, camera, selected(), this.changed.isChecked())) {
                    dialog.dismiss();
                    // changed runs only after the policy has been stored successfully.
                    changed.run();
                } else {
                    saveFailed();
                }
            });
            if (useGeneral) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(clicked -> {
                    if (!sameViewer()) {
                        dialog.dismiss();
                    } else if (MotionRules.clearOverride(main, camera)) {
                        dialog.dismiss();
                        changed.run();
                    } else {
                        saveFailed();
                    }
                });
            }
        });
        dialog.show();
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Returns null once the dialog is gone. Otherwise it records the camera, the binding and the
     * current on-screen choices so show can restore them.
     */
    Bundle draft() {
        if (!isShowing()) return null;
        Bundle draft = new Bundle();
        draft.putString("camera", camera);
        draft.putString("binding", binding);
        draft.putInt("mask", selected());
        draft.putBoolean("changes", changed.isChecked());
        return draft;
    }

    /**
     * ORs the bits of the checked boxes. For example, ticking the first and third boxes gives 1 |
     * 4 = 5.
     */
    private int selected() {
        int mask = 0;
        for (int i = 0; i < BITS.length; i++) {
            if (options[i].isChecked()) mask |= BITS[i];
        }
        return mask;
    }

    /**
     * All conditions must still hold: viewer role, the "settings" page, the "ai" settings group,
     * and, for a specific camera, a link that still matches the original binding.
     */
    private boolean sameViewer() {
        return "viewer".equals(main.p().getString("role", ""))
                && "settings".equals(main.page) && "ai".equals(main.settingsGroup)
                && (camera == null || MotionInbox.linked(main, camera, binding) != null);
    }

    private void saveFailed() {
        main.toast(main.t("No se pudieron guardar los avisos",
                "No s’han pogut desar els avisos",
                "Couldn’t save the alert settings"));
    }

    /**
     * Each option gets a minimum height of 48 dp and a full-width row.
     */
    private CheckBox checkbox(LinearLayout parent, String text, boolean checked) {
        CheckBox option = new CheckBox(parent.getContext());
        option.setText(text);
        option.setTextSize(16);
        option.setTextColor(main.fg);
        option.setMinHeight(main.dp(48));
        option.setChecked(checked);
        parent.addView(option, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return option;
    }

    private void hint(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(main.sub);
        view.setTextSize(14);
        view.setLineSpacing(main.dp(1), 1.0f);
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
