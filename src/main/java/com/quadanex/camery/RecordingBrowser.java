/*
 * Browses and plays one camera's recordings. list() builds the listing controls, and loadPage()
 * fetches a page of clips from the camera on host.pool and posts the rows back through host.ui.
 * play() builds the player page; download() streams the clip into the cache directory and
 * showVideo() attaches a VideoView to it. Each background result is accepted only if generation
 * still equals host.gen, the page is visible and the request is still the pending Core.Dial, which
 * finish() checks. saveState/restoreState carry the filters, the page stack and the cached clip
 * across recreation, and cancelPending()/resume() pause work and retry it around lifecycle
 * changes.
 */
package com.quadanex.camery;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordingBrowser {
    private final Main host;
    private final JSONObject cam;
    private final Locale locale;
    /**
     * Stack of earlier values of before: Older pushes the current cursor and Newer pops it.
     * saveState walks it from the head and restoreState appends at the tail, so the order survives
     * a round trip.
     */
    private final ArrayDeque<Long> previousPages = new ArrayDeque<>();
    private LinearLayout list, fileActions;
    private Button date, all, time, drive, tryAgain;
    private FrameLayout stage;
    private VideoView video;
    private ProgressBar progress;
    private TextView playerState;
    /**
     * The request in flight, if any. finish() accepts a result only when it comes from this exact
     * dial, and cancelRequest() cancels it and clears the field.
     */
    private Core.Dial pending;
    /**
     * Snapshot of host.gen taken when list() or play() builds its page; active() compares it with
     * the host's current value so that work from an abandoned page is ignored.
     */
    private int generation;
    /**
     * pausedByLifecycle is set once cancelPending has paused the player, so the stored position is
     * used instead of the player's. retryOnResume is set when a load starts and cleared by finish,
     * so resume() repeats any load that never completed.
     */
    private boolean pausedByLifecycle, retryOnResume, resumePlayback;
    private int resumePosition;
    /**
     * from and until bound the chosen day in epoch millis as [from, until); 0 and Long.MAX_VALUE
     * mean no day filter. before is the exclusive upper time for the current page, and timeLimit
     * is the chosen time of day, 0 when none is chosen.
     */
    private long from, until = Long.MAX_VALUE, before = Long.MAX_VALUE, timeLimit;
    private File localFile;
    /**
     * file is the clip the player page shows, downloadedName is the clip that localFile holds, and
     * folder is the Drive folder id, also cached in preferences per camera id.
     */
    private String file = "", driveId = "", downloadedName = "", folder;
    /**
     * Full catalog from the older "list" command; once set, later pages are sliced from it locally
     * with no further request.
     */
    private JSONObject legacyCatalog;
    /**
     * Scroll position of the listing, restored after a page renders.
     */
    private int listOffset;

    RecordingBrowser(Main host, JSONObject camera) {
        this.host = host;
        cam = camera;
        // With lang set to "auto", the system locale is kept (with its region) only when its
        // language matches the app's chosen language. Otherwise only the bare language tag is
        // used; for example, a system locale of es-MX and a chosen "es" keeps es-MX formatting.
        Locale system = host.getResources().getConfiguration().getLocales().get(0);
        Locale code = "auto".equals(host.p().getString("lang", "auto"))
                && host.t("es", "ca", "en").equals(system.getLanguage())
                ? system : Locale.forLanguageTag(host.t("es", "ca", "en"));
        locale = code;
        // Restores the Drive folder seen on an earlier load, so the Drive button can show before
        // the first page arrives.
        folder = host.p().getString("driveFolder." + cam.optString("id"), "");
    }

    boolean matches(JSONObject camera) {
        // Compares ids only, so an updated record of the same camera still matches.
        return camera != null && cam.optString("id").equals(camera.optString("id"));
    }

    void saveState(Bundle state) {
        state.putString("historyCam", cam.optString("id"));
        state.putLong("historyFrom", from);
        state.putLong("historyUntil", until);
        state.putLong("historyCursor", before);
        state.putLong("historyTime", timeLimit);
        // On the listing page the live scroll position is saved; otherwise the offset stored by
        // cancelPending is used.
        state.putInt("historyOffset",
                "records".equals(host.page) ? host.scroll.getScrollY() : listOffset);
        long[] pages = new long[previousPages.size()];
        int index = 0;
        for (long cursor : previousPages) pages[index++] = cursor;
        state.putLongArray("historyPages", pages);
        // Player state is saved only when a clip has been downloaded into the cache.
        if (localFile != null) {
            state.putString("historyLocal", localFile.getName());
            state.putString("historyName", downloadedName);
            state.putString("historyDrive", driveId);
            // After a lifecycle pause the player's own position and playing flag may no longer
            // reflect what the user saw, so the values stored at pause time are used.
            state.putInt("historyPosition",
                    video != null && !pausedByLifecycle ? video.getCurrentPosition() : resumePosition);
            state.putBoolean("historyPlaying",
                    video != null && !pausedByLifecycle ? video.isPlaying() : resumePlayback);
        }
    }

    void restoreState(Bundle state) {
        from = state.getLong("historyFrom");
        until = state.getLong("historyUntil", Long.MAX_VALUE);
        before = state.getLong("historyCursor", Long.MAX_VALUE);
        timeLimit = state.getLong("historyTime");
        listOffset = state.getInt("historyOffset");
        long[] pages = state.getLongArray("historyPages");
        if (pages != null) for (long cursor : pages) previousPages.addLast(cursor);
        // cached() rejects unknown names and files that are gone; in that case only the list
        // filters are restored and the player starts fresh.
        localFile = cached(host, state.getString("historyLocal", ""));
        if (localFile == null) return;
        downloadedName = state.getString("historyName", "");
        // Setting file to the downloaded name lets play() recognize the cached clip and skip the
        // download.
        file = downloadedName;
        driveId = state.getString("historyDrive", "");
        resumePosition = state.getInt("historyPosition");
        resumePlayback = state.getBoolean("historyPlaying");
    }

    void list() {
        // Adopting the current host generation invalidates any results still arriving for an
        // earlier page.
        generation = host.gen;
        file = "";
        // Drops the player reference so that cancelPending does not pause a player from an earlier
        // page.
        video = null;
        host.line(cam.optString("name"));
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        host.body.addView(row);
        date = inline(row, host.t("Elegir fecha", "Tria una data", "Choose date"),
                this::pickDate, true);
        all = inline(row, host.t("Todas", "Totes", "All dates"),
                () -> selectDate(null), false);
        all.setContentDescription(host.t("Mostrar todas las fechas",
                "Mostra totes les dates", "Show all dates"));
        time = host.btn("", false, this::pickTime);
        drive = host.btn(host.t("Abrir carpeta de Drive", "Obre la carpeta de Drive",
                "Open Drive folder"), false,
                () -> openDrive(host, folder, true));
        drive.setCompoundDrawables(host.glyph(R.drawable.nav_cloud, host.accent, 21),
                null, null, null);
        // The Drive button stays hidden until a valid folder id is known; loadPage updates it
        // after each successful load.
        drive.setVisibility(ClipPage.validDriveId(folder) ? View.VISIBLE : View.GONE);
        list = new LinearLayout(host); list.setOrientation(LinearLayout.VERTICAL);
        // updateDate runs before loadPage because the date, All and time buttons all depend on
        // from and timeLimit.
        list.setPadding(0, host.dp(10), 0, 0); host.body.addView(list); updateDate(); loadPage();
    }
    private Button inline(LinearLayout parent, String label, Runnable action, boolean expand) {
        Button button = host.btn(label, false, action);
        // The button is taken out of host.body and given zero minimum widths so that several can
        // share one row.
        host.body.removeView(button); button.setMinWidth(0); button.setMinimumWidth(0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                expand ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, expand ? 1f : 0f);
        // The start margin goes only between buttons, never before the first one.
        if (parent.getChildCount() != 0) layout.setMarginStart(host.dp(8));
        parent.addView(button, layout); return button;
    }
    /**
     * from == 0 means no day is selected, which hides both All and the time button.
     */
    private void updateDate() { date.setText(from == 0 ? host.t("Elegir fecha", "Tria una data", "Choose date")
            : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(from)));
        all.setVisibility(from == 0 ? View.GONE : View.VISIBLE);
        time.setVisibility(from == 0 ? View.GONE : View.VISIBLE); time.setText(timeLimit == 0
                ? host.t("Ir a una hora", "Ves a una hora", "Jump to time")
                : host.t("Hasta las ", "Fins a les ", "Up to ") + DateFormat.getTimeInstance(
                        DateFormat.SHORT, locale).format(new Date(timeLimit)));
    }
    private void pickTime() {
        Calendar calendar = Calendar.getInstance(locale);
        // The picker opens at the earlier chosen time, or at the current time if none was chosen.
        if (timeLimit != 0) calendar.setTimeInMillis(timeLimit);
        TimePickerDialog dialog = new TimePickerDialog(host.dialog().getContext(), (view, hour, minute) -> {
            // The picked hour and minute are applied to the selected day (from), so the limit
            // always falls on that day.
            Calendar chosen = Calendar.getInstance(locale); chosen.setTimeInMillis(from);
            chosen.set(Calendar.HOUR_OF_DAY, hour); chosen.set(Calendar.MINUTE, minute);
            timeLimit = chosen.getTimeInMillis();
            // before is exclusive, so adding a minute keeps clips from within the chosen minute.
            // For example, picking 14:30 gives timeLimit 14:30:00 and before 14:31:00, so a clip
            // at 14:30:45 is listed. The value is capped at until.
            before = Math.min(until, timeLimit + 60_000);
            // A new starting point makes earlier pages meaningless, so the Newer stack is cleared.
            previousPages.clear(); updateDate(); nextPage();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(host));
        dialog.setTitle(host.t("Ir a una hora", "Ves a una hora", "Jump to time"));
        dialog.show();
    }
    private void pickDate() {
        Calendar calendar = Calendar.getInstance(locale);
        if (from != 0) calendar.setTimeInMillis(from);
        DatePickerDialog dialog = new DatePickerDialog(host.dialog().getContext(), (view, year, month, day) -> {
            // clear() zeroes the milliseconds and other fields, so from is exactly local midnight
            // of the picked day.
            Calendar selected = Calendar.getInstance(locale); selected.clear();
            selected.set(year, month, day, 0, 0, 0); selectDate(selected);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(host.t("Elegir fecha", "Tria una data", "Choose date"));
        dialog.show();
    }
    private void selectDate(Calendar selected) {
        from = selected == null ? 0 : selected.getTimeInMillis();
        if (selected == null) until = Long.MAX_VALUE;
        else { selected.add(Calendar.DAY_OF_MONTH, 1);
            until = selected.getTimeInMillis(); }
        // Changing the day restarts from the newest clip of that day, with no time limit and the
        // list at the top.
        previousPages.clear(); timeLimit = 0; listOffset = 0;
        before = Long.MAX_VALUE; updateDate(); loadPage();
    }
    private void loadPage() {
        // Cancels any earlier request first, so its late result fails finish() and cannot
        // overwrite this page.
        cancelRequest(); list.removeAllViews();
        TextView label = status(list, host.t("Cargando grabaciones…", "Carregant les gravacions…",
                "Loading recordings…"));
        // retryOnResume is set before the visibility check, so a load skipped while hidden runs
        // later from resume().
        retryOnResume = true; if (!active()) return;
        Core.Dial connection = pending = new Core.Dial();
        // The filters and catalog are copied into locals so the worker uses the values of this
        // call even if the user changes them meanwhile.
        long cursor = before, lower = from, upper = until;
        JSONObject oldFormat = legacyCatalog;
        host.pool.execute(() -> {
            try {
                JSONObject latest = oldFormat;
                // With a cached full catalog the page is cut locally; sliceLegacy never returns
                // null, so no connection is opened in that case.
                JSONObject page = oldFormat == null ? null : sliceLegacy(oldFormat, cursor, lower, upper);
                if (page == null) {
                    Core.Link link = new Core.Link(cam, false, connection);
                    // The paged "catalogPage" command is tried first. An IOException is taken to
                    // mean the camera lacks it, which falls through to the full "list" request.
                    try {
                        link.out.writeUTF("catalogPage");
                        link.out.writeLong(cursor); link.out.writeLong(lower); link.out.writeLong(upper);
                        page = new JSONObject(link.in.readUTF());
                    } catch (IOException unsupported) {
                        page = null;
                    } finally {
                        link.close();
                    }
                }
                if (page == null) {
                    connection.check();
                    try (Core.Link link = new Core.Link(cam, false, connection)) {
                        link.out.writeUTF("list");
                        // The "list" reply is the Drive folder id followed by the whole item array
                        // as a JSON string.
                        latest = new JSONObject()
                                .put("folder", link.in.readUTF())
                                .put("items", new JSONArray(link.in.readUTF()));
                    }
                    // The fetched catalog is kept in latest, so it becomes legacyCatalog and later
                    // pages are sliced without the network.
                    page = sliceLegacy(latest, cursor, lower, upper);
                }
                final JSONObject loaded = page, version = latest;
                // Event labels are looked up on the worker thread, one MotionInbox.history call
                // per item, before the UI post.
                Map<String, String> summaries = classifications(loaded.optJSONArray("items"));
                host.ui.post(() -> {
                    // Results from a cancelled, superseded or hidden request are dropped here.
                    if (!finish(connection)) return;
                    // version is null when the paged command succeeded, which keeps the browser in
                    // paged mode for later pages.
                    legacyCatalog = version; folder = loaded.optString("folder");
                    // Persisting the folder lets the constructor show the Drive button on the next
                    // visit before any load.
                    host.p().edit().putString("driveFolder." + cam.optString("id"), folder).apply();
                    drive.setVisibility(ClipPage.validDriveId(folder) ? View.VISIBLE : View.GONE);
                    render(loaded, summaries);
                    // Scrolling is posted so it runs after the new rows are laid out, and only if
                    // the listing page is still shown.
                    if (listOffset > 0) host.scroll.post(() -> {
                        if (active() && "records".equals(host.page)) host.scroll.scrollTo(0, listOffset);
                    });
                });
            } catch (Exception error) {
                host.ui.post(() -> {
                    if (!finish(connection)) return;
                    label.setText(host.t("No se pudo cargar el historial de esta cámara.",
                            "No s’ha pogut carregar l’historial d’aquesta càmera.",
                            "Could not load this camera’s history."));
                    listButton(host.t("Reintentar", "Torna-ho a provar", "Retry"), this::loadPage);
                });
            }
        });
    }

    // Cuts one page of at most 30 clips older than the cursor, within the day range, from a full catalog.
    static JSONObject sliceLegacy(JSONObject catalog, long cursor, long lower, long upper)
            throws Exception {
        // Items are taken in catalog order, and each page keeps the first 30 that pass the
        // filters.
        JSONArray source = catalog.getJSONArray("items"), selected = new JSONArray();
        boolean truncated = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i); if (item == null) continue;
            long time = ClipPage.timeOf(item.optString("file"));
            // Names with no parsable time are skipped. cursor and upper are exclusive bounds and
            // lower is inclusive, so a clip at exactly midnight belongs to the day that starts
            // then.
            if (time <= 0 || time >= cursor || time >= upper || time < lower) continue;
            // The check comes before adding, so a 31st match only sets "more". For example, 45
            // matches give 30 items and more=true.
            if (selected.length() == 30) { truncated = true; break; }
            selected.put(item);
        }
        return new JSONObject().put("folder", catalog.optString("folder"))
                .put("items", selected).put("more", truncated);
    }

    /**
     * Maps clip names to event-analysis labels; continuous recordings and clips with no
     * MotionInbox entry get none.
     */
    private Map<String, String> classifications(JSONArray items) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            if ("continuous".equals(item.optString("kind"))) continue;
            String name = item.optString("file");
            MotionInbox.Entry entry = MotionInbox.history(host, cam, name);
            if (entry != null) result.put(name, eventLabel(entry));
        }
        return result;
    }
    private String eventLabel(MotionInbox.Entry entry) {
        // A detected change takes precedence over the silenced note; when neither applies, the
        // plain result label is returned.
        String label = entry.result.label(host);
        if (entry.changed) return host.t("Cambio detectado", "Canvi detectat", "Change detected")
                + " · " + label;
        return entry.silenced ? label + " · "
                + host.t("Aviso silenciado", "Avís silenciat", "Alert silenced") : label;
    }

    private void render(JSONObject page, Map<String, String> summaries) {
        list.removeAllViews(); JSONArray items = page.optJSONArray("items");
        // The empty message depends on whether a day filter is active; the loop below then adds
        // nothing.
        if (items == null || items.length() == 0) status(list, from == 0
                ? host.t("Aún no hay grabaciones.", "Encara no hi ha gravacions.",
                "No recordings yet.")
                : host.t("No hay grabaciones de este día.", "No hi ha gravacions d’aquest dia.",
                "No recordings on this day."));
        // newest ends up holding the time of the last rendered item, which is the default cursor
        // for the Older page.
        String currentDay = ""; long newest = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String name = item.optString("file"); long time = ClipPage.timeOf(name);
            if (time <= 0) continue; newest = time;
            String day = DateFormat.getDateInstance(DateFormat.FULL, locale).format(new Date(time));
            // A heading is added each time the formatted day changes, so consecutive clips of one
            // day share one heading.
            if (!day.equals(currentDay)) { currentDay = day;
                TextView heading = host.text(day, 16, true);
                heading.setPadding(host.dp(2), host.dp(17), host.dp(2), host.dp(8));
                // Day separators are headings for screen readers.
                if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
                list.addView(heading);
            }
            clipRow(item, name, time, summaries.get(name));
        }
        // Paged replies may carry their own cursor; locally sliced pages do not, so the last
        // item's time is used.
        long cursor = page.optLong("cursor", newest);
        // No navigation row appears on the first page when there is nothing older.
        if (previousPages.isEmpty() && (!page.optBoolean("more") || cursor <= 0)) return;
        LinearLayout navigation = new LinearLayout(host); navigation.setPadding(0, host.dp(10), 0, 0);
        list.addView(navigation);
        if (!previousPages.isEmpty()) inline(navigation,
                host.t("Más recientes", "Més recents", "Newer"), () -> {
                    // Newer restores the cursor that was pushed when Older was pressed.
                    before = previousPages.pop(); nextPage(); }, true);
        if (page.optBoolean("more") && cursor > 0) inline(navigation,
                host.t("Más antiguas", "Més antigues", "Older"), () -> {
                    // The current cursor is pushed before moving on, so Newer can come back to
                    // this page.
                    previousPages.push(before); before = cursor; nextPage(); }, true);
    }
    /**
     * A new page starts at the top: the saved offset is cleared and the view is scrolled up.
     */
    private void nextPage() { listOffset = 0; loadPage(); host.scroll.smoothScrollTo(0, 0); }
    private void clipRow(JSONObject item, String name, long time, String summary) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(13), host.dp(10), host.dp(13), host.dp(10));
        row.setMinimumHeight(host.dp(68));
        row.setBackground(host.pressable(host.card, host.edge, 14));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.bottomMargin = host.dp(5); list.addView(row, layout);
        ImageView icon = new ImageView(host); icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(host.glyph(R.drawable.clip_play, host.accent, 20));
        icon.setBackground(host.surface(host.soft, 0, 13)); row.addView(icon, host.dp(40), host.dp(40));
        LinearLayout text = new LinearLayout(host); text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(host.dp(12), 0, host.dp(3), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        String clock = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(new Date(time));
        String kind = summary != null ? summary : kindLabel(item.optString("kind", "motion"));
        // Items without a "local" flag are treated as stored on the camera and playable.
        boolean local = item.optBoolean("local", true);
        String availability = local
                ? (item.optBoolean("drive") ? host.t("En Drive", "A Drive", "On Drive")
                : item.optBoolean("pending") ? host.t("Pendiente de subir",
                "Pendent de pujar", "Pending upload") : host.t("En la cámara",
                "A la càmera", "On camera"))
                : host.t("Solo en Drive", "Només a Drive", "Drive only");
        text.addView(host.text(clock, 17, true));
        TextView details = host.text(kind + "  ·  " + availability, 14, false);
        details.setTextColor(host.sub); text.addView(details);
        // The row carries one combined spoken description, so its icon and text are hidden from
        // accessibility services.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        String action = host.t(local ? "Reproducir" : "Abrir en Drive",
                local ? "Reprodueix" : "Obre a Drive",
                local ? "Play" : "Open in Drive");
        host.accessibleButton(row, action + " · " + clock + " · " + kind
                + " · " + availability, () -> {
            // Drive-only clips open in Drive instead of being downloaded from the camera.
            if (!local) { openDrive(host, item.optString("driveId"), false); return; }
            // A clip chosen from the list plays from the start, and its Drive id is kept so play()
            // can offer the original.
            resumePosition = 0; resumePlayback = true;
            file = name; driveId = item.optString("driveId"); host.play(name);
        });
    }

    private String kindLabel(String kind) {
        if ("continuous".equals(kind)) return host.t("Continua", "Contínua", "Continuous");
        if ("person".equals(kind)) return host.t("Persona", "Persona", "Person");
        return host.t("Movimiento", "Moviment", "Motion");
    }
    private TextView status(LinearLayout parent, String label) {
        TextView text = host.text(label, 15, false);
        text.setTextColor(host.sub); text.setPadding(host.dp(2), host.dp(9), host.dp(2), host.dp(9));
        // Announce status changes to screen readers.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(text); return text;
    }
    private void listButton(String label, Runnable action) {
        Button button = host.btn(label, false, action); host.body.removeView(button); list.addView(button);
    }

    void play(String name) {
        generation = host.gen;
        // The Drive id set by clipRow is kept only when this is the same clip; otherwise it is
        // cleared.
        if (!name.equals(file)) driveId = "";
        file = name;
        // When the cached file already holds this clip, for example after restoreState, the
        // download is skipped and playback resumes at the saved position.
        boolean restored = name.equals(downloadedName)
                && localFile != null && localFile.isFile();
        if (!restored) {
            localFile = null; resumePosition = 0; resumePlayback = true;
        }
        pausedByLifecycle = false; video = null;
        host.line(cam.optString("name") + "  ·  "
                + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
                .format(new Date(ClipPage.timeOf(file))));
        // The stage is forced to a 16:9 height from its width; for example, a width of 1080 px
        // gives round(607.5) = 608 px.
        stage = new FrameLayout(host) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        Math.round(MeasureSpec.getSize(width) * 9f / 16f), MeasureSpec.EXACTLY)); } };
        stage.setBackground(host.surface(host.getColor(R.color.video_surface), 0, 18));
        stage.setClipToOutline(true); host.body.addView(stage, -1, -2);
        progress = new ProgressBar(host); progress.setIndeterminateTintList(
                ColorStateList.valueOf(host.getColor(R.color.accent_dark)));
        stage.addView(progress, new FrameLayout.LayoutParams(host.dp(36), host.dp(36), Gravity.CENTER));
        // The button for the clip's own Drive file is preferred; otherwise the camera's folder is
        // offered if it is known.
        playerState = status(host.body, ""); if (ClipPage.validDriveId(driveId))
            host.btn(host.t("Ver original en Drive", "Veure l’original a Drive",
                    "View original in Drive"), false,
                    () -> openDrive(host, driveId, false));
        else if (ClipPage.validDriveId(folder)) host.folderButton(folder);
        fileActions = new LinearLayout(host); fileActions.setGravity(Gravity.CENTER_VERTICAL);
        fileActions.setPadding(0, host.dp(8), 0, 0); host.body.addView(fileActions);
        inline(fileActions, host.t("Guardar copia", "Desa una còpia", "Save a copy"),
                () -> deliver(false), true);
        inline(fileActions, host.t("Compartir", "Comparteix", "Share"),
                () -> deliver(true), true);
        tryAgain = host.btn(host.t("Reintentar", "Torna-ho a provar", "Retry"),
                false, this::download);
        // A restored clip goes straight to the player and clears retryOnResume, so resume() does
        // not download it again.
        appendEventPicture(name); if (restored) { retryOnResume = false;
            tryAgain.setVisibility(View.GONE); showVideo(); } else download();
    }

    private void deliver(boolean share) {
        if (localFile == null) return;
        // Generation, clip and file are captured so the result can tell whether the user has moved
        // on.
        int wanted = generation; String name = file; File source = localFile;
        LinearLayout actions = fileActions;
        // The save and share buttons are disabled until the result is posted back, preventing a
        // second concurrent export.
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(false);
        playerState.setVisibility(View.VISIBLE);
        // The watermark message appears only for shares of cameras that require the watermark.
        playerState.setText(share && CameraWatermark.required(host, cam.optString("id"))
                ? host.t("Añadiendo la marca Brightbay…", "Afegint la marca Brightbay…",
                "Adding the Brightbay watermark…")
                : host.t("Preparando la copia…", "Preparant la còpia…",
                "Preparing your copy…"));
        host.pool.execute(() -> {
            ClipTransfer prepared; Uri share_uri; ClipTransfer snapshot = null; Uri sharable = null;
            // The clip is pinned and, when sharing, prepared with a check that stops once the
            // worker is interrupted. On any failure the partial snapshot is discarded and prepared
            // stays null.
            try { snapshot = ClipTransfer.pin(host, source, name, cam);
                sharable = share ? snapshot.prepare(host, () -> !Thread.currentThread().isInterrupted()) : null;
            } catch (Exception ignored) {
                if (snapshot != null) snapshot.discard(host, null); snapshot = null;
            } prepared = snapshot; share_uri = sharable;
            host.ui.post(() -> {
                // The result is used only if the same page, visible host and same clip are still
                // current.
                boolean current = generation == wanted && host.gen == wanted
                        && !host.isDestroyed() && host.visible && name.equals(file);
                for (int i = 0; i < actions.getChildCount(); i++)
                    actions.getChildAt(i).setEnabled(true);
                // playerState is hidden only while it still belongs to the page that started the
                // export.
                if (generation == wanted && host.gen == wanted) playerState.setVisibility(View.GONE);
                // A stale result is discarded so it leaves no pinned or prepared copy behind.
                if (!current) { if (prepared != null) prepared.discard(host, share_uri); return; }
                try { if (prepared == null) throw new IOException();
                    if (share) { if (!prepared.valid(host, share_uri)) throw new IOException();
                        ClipShare.send(host, share_uri);
                        // When preparing produced a separate shared file, the pinned original is
                        // discarded once the share is sent.
                        if (!prepared.original.equals(share_uri))
                            ClipShare.discard(host, prepared.original);
                    } else prepared.chooseDestination(host, name);
                } catch (Exception ignored) { if (prepared != null) prepared.discard(host, share_uri);
                    playerState.setText(host.t("No se pudo preparar la copia. Vuelve a intentarlo.",
                            "No s’ha pogut preparar la còpia. Torna-ho a provar.",
                            "Could not prepare your copy. Try again."));
                    playerState.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private void appendEventPicture(String name) {
        // host.gen is captured, so a section is never added to a page that has since been
        // replaced.
        int wanted = host.gen;
        host.pool.execute(() -> {
            MotionInbox.Entry entry = MotionInbox.history(host, cam, name);
            if (entry == null) return;
            Bitmap picture = MotionInbox.picture(host, cam, name);
            host.ui.post(() -> {
                // The analysis is shown only on the same play page and clip, for the viewer role,
                // and when Access allows this camera's events.
                if (host.gen != wanted || host.isDestroyed() || !"play".equals(host.page)
                        || !name.equals(file) || !"viewer".equals(host.p().getString("role", ""))
                        || !Access.allowViewer(host, cam, "events")) return;
                JSONObject current = host.findCamera(cam.optString("id"));
                // The stored camera record must still carry the same token as the one this browser
                // was built with.
                if (current == null || !cam.optString("token").equals(current.optString("token"))) return;
                String label = eventLabel(entry);
                host.section(host.t("Análisis del evento", "Anàlisi de l’esdeveniment",
                        "Event analysis"));
                host.line(label);
                // When there is no picture only the label is shown; otherwise the image is capped
                // at 265 dp tall.
                if (picture == null) return;
                ImageView image = new ImageView(host);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true); image.setMaxHeight(host.dp(265));
                image.setImageBitmap(picture);
                image.setContentDescription(host.t("Foto del evento", "Foto de l’esdeveniment",
                        "Event photo") + ". " + label);
                host.body.addView(image, -1, -2);
            });
        });
    }
    private void download() {
        cancelRequest(); retryOnResume = true;
        playerState.setVisibility(View.VISIBLE);
        playerState.setText(host.t("Cargando grabación…", "Carregant la gravació…",
                "Loading recording…"));
        progress.setVisibility(View.VISIBLE); fileActions.setVisibility(View.GONE);
        // When the page is not active, the request stays marked for retry and resume() starts it.
        tryAgain.setVisibility(View.GONE); if (!active()) return;
        String name = file;
        Core.Dial connection = pending = new Core.Dial();
        host.pool.execute(() -> {
            File partial = null; boolean missing = false;
            try (Core.Link link = new Core.Link(cam, false, connection)) {
                link.out.writeUTF("clip"); link.out.writeUTF(name);
                long length = link.in.readLong();
                // A length of zero or less means the camera no longer has the clip; that case
                // shows its own message and no Retry button.
                if (length <= 0) { missing = true; throw new EOFException(); }
                // Cached clips older than 24 hours are removed before the download, except the one
                // host.playing still uses.
                File cache = host.getCacheDir(); long cutoff = System.currentTimeMillis() - 86_400_000L;
                File[] old = cache.listFiles((folder, text) -> text.matches("camery--?[0-9]+\\.mp4"));
                if (old != null) for (File candidate : old)
                    if (candidate.lastModified() < cutoff && !candidate.equals(host.playing))
                        candidate.delete();
                // Clips over 512 MiB, or larger than the usable cache space, are refused before
                // any file is created.
                if (length > 512L * 1024 * 1024 || length > cache.getUsableSpace())
                    throw new IOException();
                // The temp file's name fits the pattern checked by cached(), which also allows an
                // extra minus sign in the generated number.
                partial = File.createTempFile("camery-", ".mp4", cache);
                try (FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    while (length > 0) {
                        // Reads at most the bytes still owed, so nothing past this clip is
                        // consumed from the link.
                        int read = link.in.read(buffer, 0, (int) Math.min(buffer.length, length));
                        if (read < 0) throw new EOFException();
                        output.write(buffer, 0, read); length -= read;
                    }
                }
                File ready = partial;
                host.ui.post(() -> {
                    // A download that completes after being superseded or hidden is deleted at
                    // once.
                    if (!finish(connection)) { ready.delete(); return; }
                    // The previous cached clip is deleted when a new one replaces it, so
                    // host.playing tracks a single file.
                    if (host.playing != null && !host.playing.equals(ready)) host.playing.delete();
                    host.playing = ready; localFile = ready; downloadedName = name; showVideo();
                });
            } catch (Exception failure) {
                // A partial file is removed on any failure, including cancellation and a short
                // stream.
                if (partial != null) partial.delete();
                boolean absent = missing;
                host.ui.post(() -> {
                    if (!finish(connection)) return;
                    progress.setVisibility(View.GONE);
                    playerState.setText(absent
                            ? host.t("La cámara ya no conserva esta grabación.",
                            "La càmera ja no conserva aquesta gravació.",
                            "The camera no longer has this recording.")
                            : host.t("No se pudo cargar la grabación.",
                            "No s’ha pogut carregar la gravació.",
                            "Could not load this recording."));
                    // Retry is offered only for transfer failures, not when the camera no longer
                    // has the clip.
                    tryAgain.setVisibility(absent ? View.GONE : View.VISIBLE);
                });
            }
        });
    }
    private void showVideo() {
        progress.setVisibility(View.GONE); fileActions.setVisibility(View.VISIBLE);
        playerState.setVisibility(View.GONE); video = new VideoView(host);
        stage.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        View watermark = CameraWatermark.overlay(host, cam.optString("id"));
        // The watermark starts at zero size, and the listener below resizes it to the video's
        // laid-out bounds on every change.
        stage.addView(watermark, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        video.addOnLayoutChangeListener((source, left, top, right, bottom, oldLeft,
                                         oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) watermark.getLayoutParams();
            if (layout.width != width || layout.height != height) {
                layout.width = width; layout.height = height; watermark.setLayoutParams(layout); }
        });
        MediaController controller = new MediaController(host);
        controller.setAnchorView(video); video.setMediaController(controller);
        // Show playback errors inline instead of the system error dialog.
        video.setOnErrorListener((player, what, extra) -> {
            if (generation == host.gen) { playerState.setVisibility(View.VISIBLE);
                playerState.setText(host.t(
                        "Este móvil no ha podido reproducir el vídeo.",
                        "Aquest mòbil no ha pogut reproduir el vídeo.",
                        "This device could not play the video.")); }
            return true; });
        video.setVideoPath(localFile.getPath());
        // The saved position is applied before starting, so a resumed clip continues where it
        // stopped.
        if (resumePosition > 0) video.seekTo(resumePosition);
        // Playback starts only while the host is visible; otherwise resume() starts it later.
        if (resumePlayback && host.visible) video.start();
    }
    void cancelPending() {
        cancelRequest();
        // The listing's scroll position is remembered so loadPage can restore it.
        if ("records".equals(host.page) && host.scroll != null)
            listOffset = host.scroll.getScrollY();
        if (video == null) return;
        if (!pausedByLifecycle) {
            // Keep the last known position if the player reports zero.
            int position = video.getCurrentPosition();
            if (position > 0) resumePosition = position;
            // Setting pausedByLifecycle makes a second call keep the first saved position and
            // playing state.
            resumePlayback = video.isPlaying(); pausedByLifecycle = true;
            video.pause(); }
        // When the page has changed, the player is released instead of just paused.
        if (generation != host.gen) { video.stopPlayback(); video = null; } }
    private void cancelRequest() {
        // Clearing pending after cancelling makes finish() reject any result from the cancelled
        // request.
        if (pending != null) pending.cancel(); pending = null;
    }
    void resume() {
        // Nothing happens while another page is current, the host is hidden or a request is still
        // running.
        if (!active() || pending != null) return;
        // An unfinished load is repeated for whichever page is shown; otherwise a player paused by
        // cancelPending seeks back and continues if it was playing.
        if (retryOnResume) { if ("records".equals(host.page)) loadPage();
            else if ("play".equals(host.page)) download(); }
        else if (video != null) {
            pausedByLifecycle = false;
            if (resumePosition > 0) video.seekTo(resumePosition); if (resumePlayback) video.start(); }
    }
    private boolean active() { return generation == host.gen && host.visible; }
    private boolean finish(Core.Dial connection) {
        // Only the latest request of an active page is accepted, and accepting it ends the
        // retry-on-resume state.
        if (!active() || pending != connection) return false;
        pending = null; retryOnResume = false; return true;
    }
    // Only accepts the names of clips downloaded into the cache directory.
    static File cached(Main host, String name) {
        // Returns null when the name does not match or the file no longer exists.
        return name != null && name.matches("camery--?[0-9]+\\.mp4")
                ? new File(host.getCacheDir(), name).isFile()
                ? new File(host.getCacheDir(), name) : null : null; }
    static void openDrive(Main host, String id, boolean folder) {
        // Invalid or empty ids show a toast and open nothing.
        if (!ClipPage.validDriveId(id)) {
            host.toast(host.t("Enlace de Drive no disponible", "Enllaç de Drive no disponible",
                    "Drive link unavailable"));
            return;
        }
        String uri = folder ? "https://drive.google.com/drive/folders/" + id
                : "https://drive.google.com/file/d/" + id + "/view";
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            // The account hint appears once, after the first successful launch, tracked by a
            // preference flag.
            if (!host.p().getBoolean("driveViewerAccessHint", false)) {
                host.p().edit().putBoolean("driveViewerAccessHint", true).apply();
                host.toast(host.t(
                        "Usa una cuenta con acceso a esta carpeta de Drive.",
                        "Utilitza un compte amb accés a aquesta carpeta de Drive.",
                        "Use an account that has access to this Drive folder."));
            }
        } catch (Exception error) {
            // Failures to launch a viewer, such as no app to handle the link, go to host.error.
            host.error(error);
        }
    }
}
