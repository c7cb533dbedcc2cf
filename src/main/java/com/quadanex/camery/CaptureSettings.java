/*
 * Builds the detection, zone, schedule and recording rows of a settings screen and the dialogs
 * they open. Choices are stored in the host's SharedPreferences, and host.settings() is called
 * after each save. The zone dialog shows a 4×4 grid of toggles over an optional camera still. Its
 * mask is kept in sensor orientation, so each on-screen cell is translated through
 * CapturePolicy.sensorCell with the current rotation. Local zone editing asks the running Watch
 * for a fresh frame and polls for it, while remote editing polls a supplied bitmap source. The
 * schedule dialog packs weekdays into a 7-bit mask and times into minutes of the day, and hands
 * them to a ScheduleChange callback.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

final class CaptureSettings {
    /**
     * Shows the stored detection mode as a row; picking a label writes the matching mode string.
     * CameryFix.changed receives the same editor before the mode is put, so anything it writes is
     * applied together with the new mode in one apply().
     */
    static void detection(Main host) {
        String title = host.t("Detectar", "Detecta", "Detect");
        String[] labels = {
                host.t("Movimiento", "Moviment", "Motion"),
                host.t("Personas", "Persones", "People"),
                host.t("Desactivado", "Desactivat", "Off")};
        String[] modes = {"motion", "person", "off"};
        String value = host.p().getString("detectionMode", "off");
        // Any stored value other than "person" or "off" shows as Motion (index 0). The "off"
        // default maps to index 2.
        int index = "person".equals(value) ? 1 : "off".equals(value) ? 2 : 0;
        host.setting(title, labels[index], () -> host.choose(title, labels, selected -> {
            SharedPreferences.Editor editor = host.p().edit();
            CameryFix.changed(editor, modes[selected]);
            editor.putString("detectionMode", modes[selected]).apply();
            host.settings();
        }));
        // The explanatory line appears only for people detection.
        if (index == 1) {
            host.line(host.t("Busca personas de cuerpo entero cuando hay movimiento. El análisis se realiza en esta cámara.",
                    "Cerca persones de cos sencer quan hi ha moviment. L’anàlisi es fa en aquesta càmera.",
                    "Looks for full-body figures when there is motion. Processing takes place on this camera."));
        }
    }

    static void detectionAdvanced(Main host) {
        SharedPreferences prefs = host.p();
        int lens = prefs.getInt("lens", 0);
        // Zones are stored per lens under "zones.<lens>", with all 16 bits set by default. Only a
        // full mask reads "Full frame"; for example, 0x00F0 reads "4 / 16".
        int zones = prefs.getInt("zones." + lens, 0xFFFF);
        String title = host.t("Zonas de detección", "Zones de detecció", "Detection zones");
        host.setting(title, zones == 0xFFFF
                        ? host.t("Toda la imagen", "Tota la imatge", "Full frame")
                        : Integer.bitCount(zones) + " / 16",
                () -> editZones(host, title, lens, zones));

        String scheduleTitle = host.t("Horario de detección", "Horari de detecció", "Detection schedule");
        String value = host.t("Siempre", "Sempre", "Always");
        if (prefs.getBoolean("scheduleEnabled", false)) {
            // The days default is 0b1111111, so all seven days count. Equal start and end minutes
            // mean all day; otherwise, for example, start 1320 and end 360 read "22:00–06:00" on a
            // 24-hour device.
            int days = Integer.bitCount(prefs.getInt("scheduleDays", 0b1111111));
            int start = prefs.getInt("scheduleStart", 0);
            int end = prefs.getInt("scheduleEnd", 0);
            String range = start == end ? host.t("Todo el día", "Tot el dia", "All day")
                    : clock(host, start) + "–" + clock(host, end);
            value = days + "/7 · " + range;
        }
        host.setting(scheduleTitle, value, () -> editSchedule(host, scheduleTitle));
    }

    static void recording(Main host) {
        String title = host.t("Modo de grabación", "Mode de gravació", "Recording mode");
        String[] labels = {host.t("Solo eventos", "Només esdeveniments", "Events only"),
                host.t("Continua", "Contínua", "Continuous")};
        // Index 1 is continuous recording; a missing preference counts as events only.
        int selected = host.p().getBoolean("continuous", false) ? 1 : 0;
        host.setting(title, labels[selected],
                () -> host.choose(title, labels, value -> {
                    host.p().edit().putBoolean("continuous", value == 1).apply();
                    host.settings();
                }));
        if (selected != 0) {
            host.line(host.t("Graba durante toda la vigilancia y marca los eventos. Consume más batería y espacio.",
                    "Grava durant tota la vigilància i marca els esdeveniments. Consumeix més bateria i espai.",
                    "Records throughout monitoring and marks detected events. Uses more battery and storage."));
        }
        Watch watch = Watch.current;
        // The storage note appears only while a Watch is running and reports storageBlocked.
        if (watch != null && watch.storageBlocked) {
            host.line(host.t("Grabación en pausa por falta de espacio. Las copias pendientes de Drive se conservan. Se reanudará al liberar espacio.",
                    "Gravació en pausa per manca d’espai. Les còpies pendents de Drive es conserven. Es reprendrà quan hi hagi espai.",
                    "Recording is paused because storage is full. Pending Drive uploads are kept. Recording resumes when space is available."));
        }
    }

    private static String save(Main host) {
        return host.t("Guardar", "Desa", "Save");
    }

    private static String cancel(Main host) {
        return host.t("Cancelar", "Cancel·la", "Cancel");
    }

    /**
     * Vertical, padded container shared by the zone and schedule dialogs; schedule reuses it with
     * its padding removed for the nested settings block.
     */
    private static LinearLayout panel(Main host, Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(host.dp(20), host.dp(10), host.dp(20), host.dp(4));
        return layout;
    }

    /**
     * Returns the added text view so a dialog can later replace the hint with a validation
     * message.
     */
    private static TextView explanation(Main host, LinearLayout layout, String text) {
        TextView result = host.text(text, 14, false);
        result.setTextColor(host.sub);
        result.setPadding(0, host.dp(6), 0, host.dp(8));
        layout.addView(result, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return result;
    }

    private static Button dialogButton(Main host, Context context, String text) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(host.accent);
        button.setMinimumHeight(host.dp(48));
        return button;
    }

    /**
     * Rotation comes from the running watch when there is one. Otherwise it is read from the
     * camera info for this lens, and it stays 0 if that lookup throws.
     */
    private static void editZones(
            Main host, String title, int lens, int zones) {
        Watch w = Watch.current;
        int rotation = w != null ? w.rotation : 0;
        if (w == null) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(lens, info);
                rotation = Watch.rotationFor(host, info);
            } catch (RuntimeException ignored) { }
        }
        ZoneMap[] holder = new ZoneMap[1];
        String still = w == null ? host.t(
                "Selecciona las zonas activas. Inicia la vigilancia para ver la imagen de la cámara.",
                "Selecciona les zones actives. Inicia la vigilància per veure la imatge de la càmera.",
                "Select active zones. Start monitoring to see the camera image.")
                : zoneHint(host);
        holder[0] = showZones(host, title, zones, rotation, null, still,
                mask -> {
                    host.p().edit().putInt("zones." + lens, mask).apply();
                    host.settings();
                });
        ZoneMap map = holder[0];
        if (w != null) {
            // The start time is captured once; it is used both to reject older frames and to bound
            // the polling.
            long started = SystemClock.elapsedRealtime();
            // Ask the running watch for a fresh preview frame.
            w.wanted = started + 1400L;
            map.post(new Runnable() {
                public void run() {
                    // Polling stops for good once the dialog is gone, a different watch is
                    // running, or the selected lens changed.
                    if (!map.isAttachedToWindow() || Watch.current != w
                            || host.p().getInt("lens", 0) != lens) return;
                    Watch.PreviewFrame frame = w.currentPreview();
                    // Only a frame stamped at or after the dialog opened is accepted, so an older
                    // cached frame is never shown. If the bytes fail to decode, nothing is shown
                    // and polling ends.
                    if (frame != null && frame.time >= started) {
                        Bitmap preview = BitmapFactory.decodeByteArray(
                                frame.bytes, 0, frame.bytes.length);
                        if (preview != null) map.setPreview(preview, frame.rotation);
                    } else if (SystemClock.elapsedRealtime() - started < 1700L) {
                        map.postDelayed(this, 100L);
                    }
                }
            });
        }
    }

    /**
     * Opens the zone dialog for bitmaps from another source, saving through the given callback.
     * The bitmap is treated as already oriented, so it is not rotated. If the first call returns
     * null, the source is polled every 150 ms for up to 2 s while the dialog is attached and the
     * host is visible.
     */
    static void remoteZones(Main host, String title, int zones, int rotation,
                            Supplier<Bitmap> source, IntConsumer save) {
        Bitmap preview = source.get();
        ZoneMap map = showZones(host, title, zones, rotation, preview,
                zoneHint(host), save);
        if (preview == null) {
            long deadline = SystemClock.elapsedRealtime() + 2000L;
            map.post(new Runnable() {
                public void run() {
                    if (!map.isAttachedToWindow() || !host.visible) return;
                    Bitmap bitmap = source.get();
                    if (bitmap != null) map.setOrientedPreview(bitmap);
                    else if (SystemClock.elapsedRealtime() < deadline)
                        map.postDelayed(this, 150L);
                }
            });
        }
    }

    private static String zoneHint(Main host) {
        return host.t(
                "Toca las zonas que quieras vigilar.", "Toca les zones que vulguis vigilar.",
                "Tap the zones you want to monitor.");
    }

    /**
     * Creates and shows the zone dialog and returns its grid so callers can attach a preview
     * later. The buttons are created with null listeners and rebound in the show listener. This
     * keeps the dialog open when Save fails validation and keeps "Select all" from closing it.
     */
    private static ZoneMap showZones(Main host, String title, int zones,
                                     int rotation, Bitmap preview, String hint, IntConsumer save) {
        AlertDialog.Builder builder = host.dialog();
        Context context = builder.getContext();
        LinearLayout layout = panel(host, context);
        ZoneMap map = new ZoneMap(host, context, zones, rotation);
        if (preview != null) map.setOrientedPreview(preview);
        layout.addView(map, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView status = explanation(host, layout, hint);
        AlertDialog dialog = builder.setTitle(title).setView(scroll(context, layout))
                .setNegativeButton(cancel(host), null)
                .setNeutralButton(host.t("Todas", "Totes", "Select all"), null)
                .setPositiveButton(save(host), null).create();
        // The buttons exist only after the dialog is shown, so their listeners are replaced here.
        dialog.setOnShowListener(done -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(v -> map.setAll());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // An empty mask is refused with a message. Otherwise the dialog is dismissed first
                // and then the mask is passed to the save callback.
                if (map.mask == 0) {
                    status.setText(host.t("Selecciona al menos una zona.",
                            "Selecciona almenys una zona.", "Select at least one zone."));
                } else {
                    dialog.dismiss();
                    save.accept(map.mask);
                }
            });
        });
        dialog.show();
        return map;
    }

    private static ScrollView scroll(Context context, LinearLayout layout) {
        ScrollView result = new ScrollView(context);
        result.addView(layout);
        return result;
    }

    /**
     * Formats a minute of the day using the device's 12/24-hour setting and the app language. For
     * example, 545 becomes 9 h 5 min and shows as "09:05" or "9:05 AM". The other date fields stay
     * at the current day.
     */
    static String clock(Main host, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        String pattern = DateFormat.is24HourFormat(host) ? "HH:mm" : "h:mm a";
        return new SimpleDateFormat(pattern, uiLocale(host))
                .format(calendar.getTime());
    }

    /**
     * Picks the locale for dates and weekday names. The configured locale is kept, region
     * included, when its language matches the app language from host.t. For example, en-GB stays
     * en-GB for "en", while a fr-FR configuration becomes plain "ca" for Catalan.
     */
    private static Locale uiLocale(Main host) {
        String app = host.t("es", "ca", "en");
        Locale saved = host.getResources().getConfiguration().getLocales().get(0);
        if (!saved.getLanguage().equals(app)) saved = Locale.forLanguageTag(app);
        return saved;
    }

    /**
     * Loads the four schedule preferences and writes all four back on save, so days and times are
     * kept even when the schedule is turned off.
     */
    private static void editSchedule(Main host, String title) {
        SharedPreferences prefs = host.p();
        schedule(host, title, prefs.getBoolean("scheduleEnabled", false),
                prefs.getInt("scheduleDays", 0b1111111),
                prefs.getInt("scheduleStart", 0), prefs.getInt("scheduleEnd", 0),
                (enabled, days, start, end) -> {
                    prefs.edit()
                            .putBoolean("scheduleEnabled", enabled)
                            .putInt("scheduleDays", days)
                            .putInt("scheduleStart", start)
                            .putInt("scheduleEnd", end)
                            .apply();
                    host.settings();
                });
    }

    /**
     * Builds the schedule dialog. The switch shows or hides the settings block, which holds seven
     * day boxes and two time buttons. Edits stay local until Save, which passes the enabled flag,
     * the day mask and the start and end minutes to the callback.
     */
    static void schedule(
            Main host, String title, boolean scheduled, int initialDays,
            int initialStart, int initialEnd, ScheduleChange save) {
        AlertDialog.Builder builder = host.dialog();
        Context context = builder.getContext();
        LinearLayout layout = panel(host, context);
        LinearLayout settings = panel(host, context);
        settings.setPadding(0, 0, 0, 0);

        Switch active = new Switch(context);
        active.setText(host.t("Usar un horario", "Utilitza un horari", "Use a schedule"));
        active.setTextColor(host.fg);
        active.setMinHeight(host.dp(48));
        active.setChecked(scheduled);
        layout.addView(active, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(settings, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        settings.setVisibility(active.isChecked() ? View.VISIBLE : View.GONE);
        active.setOnCheckedChangeListener((view, value) -> settings.setVisibility(
                value ? View.VISIBLE : View.GONE));

        CheckBox[] dayBoxes = new CheckBox[7];
        String[] dayNames = DateFormatSymbols.getInstance(uiLocale(host)).getWeekdays();
        LinearLayout row = null;
        for (int day = 0; day < dayBoxes.length; day++) {
            // Days are laid out two per row, so the rows hold days 0–1, 2–3 and 4–5, and the last
            // row holds only day 6, which fills the whole row by weight.
            if (day % 2 == 0) {
                row = new LinearLayout(context);
                settings.addView(row, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            CheckBox checkbox = new CheckBox(context);
            dayBoxes[day] = checkbox;
            // Bit 0 is Monday; getWeekdays() is 1-based and starts on Sunday.
            checkbox.setText(dayNames[(day + 1) % 7 + 1]);
            checkbox.setTextColor(host.fg);
            checkbox.setMinHeight(host.dp(48));
            // The label index works out as follows: day 0 reads dayNames[2], which is Monday, and
            // day 6 reads dayNames[1], which is Sunday. A box starts checked when its bit is set;
            // for example, 0b0011111 checks Monday to Friday.
            checkbox.setChecked((initialDays & (1 << day)) != 0);
            row.addView(checkbox, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // Kept in an array so the picker callbacks can update it. A pick of 21:30 stores 1290, and
        // Save reads the latest values.
        int[] times = {initialStart, initialEnd};
        String[] prefixes = {host.t("Desde", "Des de", "From"),
                host.t("Hasta", "Fins a", "Until")};
        LinearLayout timeRow = new LinearLayout(context);
        settings.addView(timeRow, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int time = 0; time < times.length; time++) {
            Button button = dialogButton(host, context, prefixes[time] + "  "
                    + clock(host, times[time]));
            timeRow.addView(button, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // This copy is needed because the loop variable changes and cannot be captured by the
            // lambdas.
            int index = time;
            // The picker opens at the button's current minute value and rewrites the button label
            // after each pick.
            button.setOnClickListener(v -> new TimePickerDialog(context, (picker, h, m) -> {
                        times[index] = h * 60 + m;
                        button.setText(prefixes[index] + "  "
                                + clock(host, times[index]));
                    }, times[index] / 60, times[index] % 60,
                    DateFormat.is24HourFormat(host)).show());
        }

        TextView status = explanation(host, settings, host.t(
                "Se usa la hora de la cámara. Una hora final anterior permite vigilar durante la noche. Dos horas iguales cubren el día completo.",
                "S’utilitza l’hora de la càmera. Una hora final anterior permet vigilar durant la nit. Dues hores iguals cobreixen el dia sencer.",
                "Uses the camera’s local time. An earlier end time spans midnight. Matching times cover each full day."));
        AlertDialog dialog = builder.setTitle(title).setView(scroll(context, layout))
                .setNegativeButton(cancel(host), null)
                .setPositiveButton(save(host), null).create();
        dialog.setOnShowListener(done -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // The day mask is rebuilt from the boxes at save time. It is rejected as empty
                    // only while the switch is on, so a disabled schedule may be saved with no
                    // days.
                    int days = 0;
                    for (int day = 0; day < dayBoxes.length; day++) {
                        if (dayBoxes[day].isChecked()) days |= 1 << day;
                    }
                    if (active.isChecked() && days == 0) {
                        status.setText(host.t("Selecciona al menos un día.",
                                "Selecciona almenys un dia.",
                                "Select at least one day."));
                    } else {
                        dialog.dismiss();
                        save.save(active.isChecked(), days, times[0], times[1]);
                    }
                }));
        dialog.show();
    }

    /**
     * Receives the enabled flag, a 7-bit day mask with bit 0 as Monday, and the start and end
     * minutes of the day.
     */
    interface ScheduleChange { void save(boolean enabled, int days, int start, int end); }

    /**
     * Stacks the preview image and the toggle grid in the same centered rectangle. Cells are
     * numbered row*4+column on screen, while the mask bits follow the sensor orientation, so the
     * two are always translated through the rotation.
     */
    private static final class ZoneMap extends FrameLayout {
        final ToggleButton[] cells = new ToggleButton[16];
        final ImageView picture;
        final LinearLayout grid;
        final Main host;
        int mask;
        int rotation;
        float aspect;
        int stageW;
        int stageH;

        ZoneMap(Main host, Context context, int mask, int rotation) {
            super(context);
            this.host = host;
            this.mask = mask;
            this.rotation = rotation;
            // Until a preview arrives, the stage is 4:3 for rotations of 0 or 180 and 3:4 for 90
            // or 270. A preview later replaces this with the bitmap's real ratio.
            aspect = rotation % 180 == 0 ? 4f / 3f : 3f / 4f;
            picture = new ImageView(context);
            picture.setScaleType(ImageView.ScaleType.FIT_XY);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            picture.setBackgroundColor(host.getColor(R.color.video_surface));
            addView(picture);
            grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            addView(grid);
            for (int row = 0; row < 4; row++) {
                LinearLayout bands = new LinearLayout(context);
                grid.addView(bands, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                for (int column = 0; column < 4; column++) {
                    int id = row * 4 + column;
                    ToggleButton cell = new ToggleButton(context);
                    cell.setPadding(0, 0, 0, 0);
                    cell.setTextOn("✓");
                    cell.setTextOff("");
                    cell.setAllCaps(false);
                    cell.setTextSize(15);
                    cell.setTextColor(host.getColor(R.color.video_text));
                    cell.setStateListAnimator(null);
                    cell.setShadowLayer(host.dp(2), 0, host.dp(1),
                            host.getColor(R.color.video_surface));
                    cell.setContentDescription(host.t("Fila", "Fila", "Row")
                            + " " + (row + 1) + ", "
                            + host.t("columna", "columna", "column")
                            + " " + (column + 1));
                    cells[id] = cell;
                    bands.addView(cell, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    // By the time this runs, the ToggleButton has already flipped its checked
                    // state. That state sets or clears the matching sensor bit, and refresh() then
                    // redraws every cell from the mask.
                    cell.setOnClickListener(view -> {
                        int visual = 1 << sensorCell(id);
                        maskCell(visual, cell.isChecked());
                        refresh();
                    });
                }
            }
            refresh();
        }

        // Maps an on-screen cell to its bit in the sensor-oriented mask.
        private int sensorCell(int index) {
            return CapturePolicy.sensorCell(index % 4, index / 4, rotation);
        }

        private void maskCell(int visualMask, boolean selected) {
            // A set flag ORs the bit in and a cleared flag masks it out; other bits are unchanged.
            mask = selected ? mask | visualMask : mask & ~visualMask;
        }

        void setAll() {
            mask = 0xFFFF;
            refresh();
        }

        /**
         * Derives every cell's checked state and colors from the mask. Because it runs again after
         * a rotation change, the same mask can then light different on-screen cells.
         */
        void refresh() {
            for (int show = 0; show < cells.length; show++) {
                boolean selected = (mask & (1 << sensorCell(show))) != 0;
                cells[show].setChecked(selected);
                cells[show].setBackground(host.pressable(host.getColor(selected
                                ? R.color.zones_selected : R.color.zones_unselected),
                        host.getColor(selected
                                ? R.color.zones_selected_border
                                : R.color.zones_unselected_border), 0));
            }
        }

        /**
         * The rotation is stored before refresh so the grid matches the turned image. For example,
         * a 640×480 frame rotated 90 becomes 480×640 with an aspect of 0.75.
         */
        void setPreview(Bitmap frame, int value) {
            rotation = value;
            if (value != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(value);
                frame = Bitmap.createBitmap(frame, 0, 0,
                        frame.getWidth(), frame.getHeight(), matrix, true);
            }
            setOrientedPreview(frame);
        }

        void setOrientedPreview(Bitmap frame) {
            aspect = frame.getWidth() / (float) frame.getHeight();
            picture.setImageBitmap(frame);
            refresh();
            requestLayout();
        }

        @Override
        protected void onMeasure(int width, int height) {
            width = MeasureSpec.getSize(width);
            // The height is the width divided by the aspect, capped at 285 dp and kept at least 1;
            // the width is then recomputed from it. At 3× density with 900 px available, 4:3 gives
            // 900×675, while 3:4 hits the 855 px cap and gives 641×855. The view itself still
            // reports the full width.
            stageH = Math.min(host.dp(285), Math.max(1, Math.round(width / aspect)));
            stageW = Math.min(width, Math.round(stageH * aspect));
            int image = MeasureSpec.makeMeasureSpec(stageW, MeasureSpec.EXACTLY);
            int rows = MeasureSpec.makeMeasureSpec(stageH, MeasureSpec.EXACTLY);
            picture.measure(image, rows);
            grid.measure(image, rows);
            setMeasuredDimension(width, stageH);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the stage horizontally; with 900 px and a 641 px stage, both children start
            // at x = 129.
            int startX = (right - left - stageW) / 2;
            picture.layout(startX, 0, startX + stageW, stageH);
            grid.layout(startX, 0, startX + stageW, stageH);
        }
    }
}
