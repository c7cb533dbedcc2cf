/*
 * Shows a manual pairing dialog that asks for a camera address and a pairing code. Its check runs
 * from the positive button or from the keyboard's done or Enter key on the code field. Valid input
 * is packed as {host, code} JSON, the dialog is dismissed and the activity's connect takes over.
 * The positive button's listener is attached after the dialog is shown, so invalid input leaves
 * the dialog open with an error on the field.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class PairingForm {
    private PairingForm() {}

    static void show(Main activity) {
        AlertDialog.Builder builder = activity.dialog();
        ScrollView scroll = new ScrollView(builder.getContext());
        LinearLayout content = new LinearLayout(builder.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding of 24 dp, with 12 dp on top and 4 dp at the bottom.
        int pad = activity.dp(24);
        content.setPadding(pad, activity.dp(12), pad, activity.dp(4));
        scroll.addView(content);
        TextView hint = activity.text(activity.t("Para vincular con el c\u00f3digo manual, conecta ambos m\u00f3viles a la misma wifi.",
                "Per vincular amb el codi manual, connecta els dos m\u00f2bils a la mateixa wifi.",
                "To pair by manual code, connect both phones to the same Wi-Fi."), 14, false);
        hint.setTextColor(activity.sub);
        hint.setPadding(0, 0, 0, activity.dp(7));
        content.addView(hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText host = field(activity, content, activity.t("Direcci\u00f3n de la c\u00e1mara",
            "Adre\u00e7a de la c\u00e0mera", "Camera address"), "192.168.1.25");
        host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        host.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        EditText code = field(activity, content, activity.t("C\u00f3digo de vinculaci\u00f3n",
            "Codi de vinculaci\u00f3", "Pairing code"), "a1b2 c3d4 e5f6 7890");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setTypeface(Typeface.MONOSPACE);
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        code.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING |
            EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Sends keyboard "next" from the address field to the code field; this relies on the ids
        // set in field().
        host.setNextFocusForwardId(code.getId());
        AlertDialog dialog = builder.setTitle(activity.t("Vinculaci\u00f3n manual",
                "Vinculaci\u00f3 manual", "Pair manually")).setView(scroll)
            .setPositiveButton(activity.t("Vincular", "Vincula", "Pair"), null)
            .setNegativeButton(activity.cancelLabel(), null).create();
        Runnable connect = () -> {
            String address = host.getText().toString().trim();
            if (address.isEmpty() || address.matches(".*[\\s/].*")) {
                host.setError(activity.t("Escribe la direcci\u00f3n que aparece en la c\u00e1mara",
                    "Escriu l\u2019adre\u00e7a que apareix a la c\u00e0mera", "Enter the address shown on the camera"));
                host.requestFocus();
                return;
            }
            // Strips whitespace, space separators and hyphens, then lowercases. "A1B2 c3d4-E5F6
            // 7890" becomes "a1b2c3d4e5f67890", which fits the 16 hex digit rule.
            String secret = code.getText().toString().replaceAll("[\\s\\p{Zs}-]", "").toLowerCase(Locale.ROOT);
            if (!secret.matches("[0-9a-f]{16}")) {
                code.setError(activity.t("Copia los cuatro grupos del c\u00f3digo (0\u20139, a\u2013f)",
                    "Copia els quatre grups del codi (0\u20139, a\u2013f)", "Enter the four code groups (0\u20139, a\u2013f)"));
                code.requestFocus();
                return;
            }
            try {
                JSONObject invite = new JSONObject().put("host", address).put("code", secret);
                // Dismisses only after the JSON is built, so a JSONException leaves the dialog
                // open while the error is reported.
                dialog.dismiss();
                activity.connect(invite);
            } catch (JSONException error) {
                activity.error(error);
            }
        };
        // The buttons exist only once the dialog is shown, so the positive listener has to be
        // attached here.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> connect.run()));
        code.setOnEditorActionListener((view, action, event) -> {
            // A hardware Enter key sends both down and up events; connect runs only on up, so it
            // runs once. The down event is still consumed. IME_ACTION_DONE with a null event runs
            // at once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action != EditorInfo.IME_ACTION_DONE && !enter) return false;
            if (!enter || event.getAction() == KeyEvent.ACTION_UP) connect.run();
            return true;
        });
        // Resizes the window for the soft keyboard so the fields stay visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Adds a bold label tied to the input with setLabelFor and returns the input with a fresh view
     * id. The label gets a 12 dp top gap when something already sits above it.
     */
    private static EditText field(Main activity, LinearLayout content, String label, String hint) {
        EditText input = activity.input(content.getContext(), "", hint);
        input.setId(View.generateViewId());
        TextView title = activity.text(label, 15, true);
        title.setLabelFor(input.getId());
        if (content.getChildCount() > 0) title.setPadding(0, activity.dp(12), 0, 0);
        content.addView(title);
        content.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return input;
    }
}
