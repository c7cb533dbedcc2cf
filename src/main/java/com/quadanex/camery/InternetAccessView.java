/*
 * Adds an Internet access section to the Main activity: a switch that mirrors Remote.enabled and a
 * status line below it. The refresh task resyncs both and reposts itself every 3 seconds while the
 * activity is visible, the line is attached and access is on. Attach and detach events start and
 * stop that loop, and toggling the switch applies the change before restarting it.
 */
package com.quadanex.camery;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class InternetAccessView {
    private InternetAccessView() {}

    static void add(Main activity) {
        LinearLayout panel = activity.panel();
        panel.setPadding(activity.dp(16), activity.dp(3), activity.dp(16), activity.dp(13));
        Switch enabled = new Switch(activity);
        enabled.setText(activity.t("Acceso por Internet", "Acc\u00e9s per Internet", "Internet access"));
        enabled.setTextSize(16);
        enabled.setTextColor(activity.fg);
        enabled.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        enabled.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        enabled.setSwitchPadding(activity.dp(12));
        enabled.setMinHeight(activity.dp(48));
        enabled.setChecked(Remote.enabled(activity));
        panel.addView(enabled, -1, -2);
        TextView state = activity.text("", 14, false);
        state.setTextColor(activity.sub);
        panel.addView(state, -1, -2);
        Runnable refresh = new Runnable() {
            @Override public void run() {
                boolean active = Remote.enabled(activity);
                enabled.setChecked(active);
                String next = active ? Remote.state(activity)
                        : activity.t("Solo red local", "Nom\u00e9s xarxa local", "Local network only");
                // Text is set only when it differs, so each poll does not relayout the line
                // without need.
                if (!next.contentEquals(state.getText())) state.setText(next);
                if (activity.visible && state.isAttachedToWindow() && active)
                    state.postDelayed(this, 3000);
            }
        };
        enabled.setOnCheckedChangeListener((control, value) -> {
            // Comparing with the stored value stops refresh's own setChecked calls from triggering
            // setRemote again.
            if (value != Remote.enabled(activity)) {
                activity.setRemote(value);
                // Pending posts are dropped first so that only one polling chain stays active.
                state.removeCallbacks(refresh);
                refresh.run();
            }
        });
        state.setText(enabled.isChecked() ? Remote.state(activity)
                : activity.t("Solo red local", "Nom\u00e9s xarxa local", "Local network only"));
        state.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { state.post(refresh); }
            @Override public void onViewDetachedFromWindow(View view) { state.removeCallbacks(refresh); }
        });
        // Covers a panel that is already attached, for which the attach callback would not fire.
        if (state.isAttachedToWindow()) state.post(refresh);
    }
}
