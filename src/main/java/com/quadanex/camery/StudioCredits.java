/*
 * Builds the credits UI: a tappable header with the app and studio names, an about panel with the
 * icon and installed version, and a panel of two credit rows that each open a web page. Visible
 * texts are hidden from accessibility, and each tappable area is handed to ui.accessibleButton
 * with one combined spoken label and its action. open launches a browsable VIEW intent and, if
 * that fails, falls back to a dialog with selectable link text.
 */
package com.quadanex.camery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StudioCredits {
    private static final String WEBSITE = "https://lumenworks.example/";
    private static final String STUDIO = "Lumenworks";
    private static final String DIRECTOR = "Jordan Vale";
    private static final String LINKEDIN = "https://www.linkedin.example/in/jordan-vale";

    /**
     * Adds the header to root, then a zero-width spacer with weight 1 that pushes whatever root
     * receives next to the far end.
     */
    static void header(Main ui, LinearLayout root, boolean landscape) {
        LinearLayout header = new LinearLayout(ui);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        header.setMinimumHeight(ui.dp(48));
        // Wider start padding in landscape.
        header.setPadding(ui.dp(landscape ? 10 : 4), 0, ui.dp(10), 0);
        header.setBackground(ui.pressable(ui.bg, 0, 10));
        TextView name = ui.text("Camery", 20, true);
        name.setLetterSpacing(-.02f);
        name.setTextColor(ui.accent);
        TextView studio = ui.text(STUDIO, 11, false);
        studio.setTextColor(ui.sub);
        studio.setLetterSpacing(.035f);
        // Both lines are hidden because the header as a whole is announced with the label passed
        // to accessibleButton below.
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        studio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(name);
        header.addView(studio);
        root.addView(header, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(new View(ui), new LinearLayout.LayoutParams(0, 1, 1));
        ui.accessibleButton(header, ui.t("Camery, abrir la web de Lumenworks", "Camery, obre el web de Lumenworks", "Camery, open the Lumenworks website"), () -> open(ui, WEBSITE));
    }

    /**
     * Builds the about panel, with the icon beside the name and version, and the credits panel
     * with its two rows.
     */
    static void rows(Main ui) {
        LinearLayout panel = ui.panel();
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ui);
        icon.setImageResource(R.drawable.icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        panel.addView(icon, ui.dp(52), ui.dp(52));
        LinearLayout version = new LinearLayout(ui);
        version.setOrientation(LinearLayout.VERTICAL);
        version.setPadding(ui.dp(14), 0, 0, 0);
        panel.addView(version, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        version.addView(ui.text("Camery", 22, true));
        try {
            String name = ui.getPackageManager().getPackageInfo(ui.getPackageName(), 0).versionName;
            // The version line is left out when versionName is null or empty, and also when the
            // package lookup throws NameNotFoundException.
            if (name != null && !name.isEmpty()) {
                TextView line = ui.text(ui.t("Versión ", "Versió ", "Version ") + name, 14, false);
                line.setTextColor(ui.sub);
                version.addView(line);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        LinearLayout credits = ui.panel();
        // The 1 dp inset keeps the rows just inside the panel's edge.
        credits.setPadding(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1));
        credits.setClipToOutline(true); // rows are clipped to the panel's outline
        row(ui, credits, ui.t("Desarrollada por", "Desenvolupada per", "Developed by"), STUDIO, WEBSITE, ui.t("Web de Lumenworks", "Web de Lumenworks", "Lumenworks website"));
        View line = new View(ui);
        line.setBackgroundColor(ui.edge);
        // -1 is MATCH_PARENT: a full-width 1 dp rule, inset 16 dp from each side, separates the
        // two rows.
        LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(-1, ui.dp(1));
        rule.setMarginStart(ui.dp(16));
        rule.setMarginEnd(ui.dp(16));
        credits.addView(line, rule);
        row(ui, credits, ui.t("Dirigida por", "Dirigida per", "Directed by"), DIRECTOR, LINKEDIN,
                ui.t("Abrir perfil de LinkedIn", "Obre el perfil de LinkedIn", "Open LinkedIn profile"));
    }

    /**
     * Builds one pressable row: a weighted text column with the role above the underlined name,
     * then a trailing arrow. Because the column hides its descendants, the row is announced once
     * as role, name and detail joined into a single label.
     */
    private static void row(Main ui, LinearLayout parent, String role, String name, String url, String detail) {
        LinearLayout row = new LinearLayout(ui);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(16), ui.dp(12), ui.dp(14), ui.dp(12));
        row.setMinimumHeight(ui.dp(64));
        row.setBackground(ui.pressable(ui.card, 0, 12));
        // -1 is MATCH_PARENT, so each row spans the parent's full width.
        parent.addView(row, -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout text = new LinearLayout(ui);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView label = ui.text(role, 13, false);
        label.setTextColor(ui.sub);
        text.addView(label);
        TextView value = ui.text(name, 17, true);
        value.setTextColor(ui.accent);
        value.setPaintFlags(value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        value.setPadding(0, ui.dp(3), 0, 0);
        text.addView(value);
        ImageView arrow = new ImageView(ui);
        arrow.setImageDrawable(ui.glyph(R.drawable.nav_forward, ui.sub, 16));
        arrow.setScaleType(ImageView.ScaleType.CENTER);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow, ui.dp(26), ui.dp(24));
        ui.accessibleButton(row, role + " " + name + ". " + detail, () -> open(ui, url));
    }

    private static void open(Main ui, String url) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser context.
            ui.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
            // With no handler, or a refused launch, the URL is shown in a dialog as selectable
            // text so it can still be copied.
            TextView link = ui.text(url, 16, false);
            link.setTextIsSelectable(true);
            link.setPadding(ui.dp(24), ui.dp(10), ui.dp(24), ui.dp(10));
            ui.dialog().setTitle(ui.t("Enlace", "Enllaç", "Link"))
                    .setView(link).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
