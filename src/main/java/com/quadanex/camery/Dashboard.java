/*
 * Shows the installed cameras as a paged wall of cards: either a multi-column mosaic of live
 * previews or a one-column list refreshed by periodic snapshots. The constructor loads the saved
 * mode, the hidden set and the saved start index. show() then builds the header, the mode controls
 * and the wall, chooseMode filters the cameras, and adapt sizes the page, which drawPage turns
 * into rows of Tile cards, reusing tiles of the same mode. Scroll and layout listeners feed
 * refreshVisibility, which starts a Session for each tile on screen and stops it otherwise.
 * Sessions run their network exchanges on the shared NETWORK pool and post status and decoded
 * frames back through the main-thread handler, and close() detaches the listeners and cancels
 * every session.
 */
package com.quadanex.camery;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class Dashboard {
    /**
     * Preference keys: MODE stores "mosaic" or "list", and HIDDEN stores the set of camera ids
     * left out of the mosaic.
     */
    private static final String MODE = "dashboard.mode", HIDDEN = "dashboard.hidden";
    /**
     * Prefix to which the mode name is appended, so each mode keeps its own saved first index, for
     * example "dashboard.start.mosaic".
     */
    private static final String START = "dashboard.start.";
    /**
     * Upper bound in bytes for one JPEG frame from a camera; a larger declared size ends the
     * stream before any buffer is allocated for it.
     */
    private static final int MAX_JPEG = 2_500_000;

    /**
     * Status shown on a card. Grid tiles become LIVE and list tiles ONLINE when a frame arrives;
     * PAUSED follows the camera's monitoring flag; NO_IMAGE marks a reachable camera without a
     * picture or a stalled live stream; OFFLINE covers other failures.
     */
    private enum State { CONNECTING, LIVE, ONLINE, PAUSED, OFFLINE, NO_IMAGE }
    /**
     * Milliseconds between background status reads while a grid tile is streaming; Session.tick
     * checks this interval.
     */
    private static final long STATUS_INTERVAL = 60_000;
    /**
     * Delay in milliseconds before a list tile requests its next snapshot after one succeeds.
     */
    private static final long SNAPSHOT_INTERVAL = 30_000;

    /**
     * Builds a fixed-size pool whose threads all carry the given name and are daemons, so they
     * never keep the process alive.
     */
    private static ThreadPoolExecutor workers(int size, String name) {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(size,
                work -> {
                    Thread thread = new Thread(work, name);
                    thread.setDaemon(true);
                    return thread;
                });
        // Retiring idle workers avoids permanently parked threads.
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        // Without this, a fixed pool's core threads ignore the keep-alive time and stay parked
        // forever.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Shared by every Session for status reads, streams and snapshots. A streaming grid tile holds
     * one worker for as long as its stream stays open, so at most 12 exchanges run at once and the
     * rest wait in the queue.
     */
    private static final ThreadPoolExecutor NETWORK =
            workers(12, "Camery camera preview");
    /**
     * Single worker that runs Dial.cancel calls, so Session.cancel hands them off and returns
     * without waiting for them on the main thread.
     */
    private static final ExecutorService CLOSER =
            workers(1, "Camery preview disconnect");

    /**
     * One read step run on an open link after the operation name has been written; its return
     * value passes through exchange().
     */
    private interface Exchange<T> { T read(Core.Link link) throws Exception; }
    /**
     * Means the camera answered but gave no usable picture: a zero frame length, or an image that
     * failed to decode or exceeded the pixel limit. begin() maps it to NO_IMAGE instead of
     * OFFLINE.
     */
    private static final class NoPicture extends IOException {}

    private final Main app;
    /**
     * Main-looper handler used for all layout callbacks, retries, pulses and frame delivery;
     * close() clears everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * all holds every installed camera in saved order. cameras is the subset for the current mode
     * and is rebuilt by chooseMode.
     */
    private final List<JSONObject> all = new ArrayList<>(), cameras = new ArrayList<>();
    /**
     * Tiles on the current page in display order; only these can own a running Session.
     */
    private final List<Tile> tiles = new ArrayList<>();
    /**
     * Camera ids excluded from the mosaic, persisted under HIDDEN; list mode ignores this set.
     */
    private final Set<String> hidden;
    /**
     * Scratch rectangle reused by every visibility check so no object is allocated per tile per
     * check.
     */
    private final Rect visibleBounds = new Rect();

    /**
     * closed is set once by close() and makes later callbacks, retries and session work do
     * nothing.
     */
    private boolean mosaic, closed;
    /**
     * first is the index in cameras of the first tile on the page. columns and limit are the grid
     * width and page size last applied by adapt, and columns is reset to 0 to force a redraw.
     */
    private int first, columns, limit;
    /**
     * controls holds the mode segments and the filter button; wall holds the tile rows and the
     * pager. Both stay null when no camera is installed.
     */
    private LinearLayout controls, wall;

    /**
     * Scroll and global layout events only queue a check; scheduleVisibility collapses them into
     * one.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScroll =
            this::scheduleVisibility;
    private final ViewTreeObserver.OnGlobalLayoutListener laidOut =
            this::scheduleVisibility;
    private final Runnable checkVisibility = this::refreshVisibility;
    /**
     * True while checkVisibility is queued, so a burst of scroll and layout events leads to a
     * single refresh.
     */
    private boolean visibilityPending;
    /**
     * Posted rather than run inline, so adapt measures the views after the layout callback that
     * triggered it has returned.
     */
    private final Runnable layout = this::adapt;
    private final View.OnLayoutChangeListener onLayout = (view, left, top, right,
            bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Only a change of width or height can alter the column count or page size, so plain moves
        // just recheck visibility. Removing the pending call first keeps at most one adapt queued.
        if (right - left != oldRight - oldLeft
                || bottom - top != oldBottom - oldTop) {
            ui.removeCallbacks(layout);
            ui.post(layout);
        }
        scheduleVisibility();
    };
    /**
     * Every 3 seconds while the app is visible, lets each running session flag a stalled stream
     * and schedule its periodic status read. It stops rescheduling once closed or hidden, and
     * show() starts it only if the app is visible at that moment.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (closed || !app.visible) return;
            long now = SystemClock.elapsedRealtime();
            for (Tile tile : tiles) if (tile.session != null) tile.session.tick(now);
            ui.postDelayed(this, 3_000);
        }
    };

    /**
     * Reads preferences and the camera list only; no views exist until show(). Any stored mode
     * other than "list" means mosaic, so a missing value starts in grid mode.
     */
    Dashboard(Main app) {
        this.app = app;
        mosaic = !this.app.p().getString(MODE, "mosaic").equals("list");
        hidden = new HashSet<>(
                this.app.p().getStringSet(HIDDEN, Collections.emptySet()));
        JSONArray installed = Core.cams(this.app);
        // Entries of the installed list that are not JSON objects are skipped.
        for (int i = 0; i < installed.length(); i++) {
            JSONObject camera = installed.optJSONObject(i);
            if (camera != null) all.add(camera);
        }
        // Restores the page start saved for this mode; drawPage normalizes it against the filtered
        // count before use.
        first = this.app.p().getInt(START + mode(), 0);
    }

    /**
     * Builds the dashboard into app.body. With at least one camera it expects the body's first
     * child to be the button that moves into the new header row.
     */
    void show() {
        // With no cameras only the add-camera card is built; wall stays null, so adapt and close
        // skip all wall work.
        if (all.isEmpty()) {
            empty(true);
            Rooms.toolbar(app, app.body);
            return;
        }
        // The body's existing first child is taken out and placed in a header row, growing beside
        // the add-camera button.
        View headerButton = app.body.getChildAt(0);
        // Remove the reusable button before adding the new controls so the row
        // widget is not temporarily reachable from two containers.
        app.body.removeView(headerButton);
        LinearLayout header = row();
        app.body.addView(header, 0, matchWrap());
        headerButton.setPadding(0, d(2), d(8), d(2));
        header.addView(headerButton, grow());
        header.addView(icon(R.drawable.dash_add,
                        t("Añadir cámara", "Afegeix una càmera", "Add camera"),
                        app.onAccent, app.accent, app::add),
                d(48), d(48));
        controls = row();
        controls.setPadding(0, 0, 0, d(2));
        LinearLayout.LayoutParams controlLayout = matchWrap();
        controlLayout.topMargin = d(15);
        app.body.addView(controls, controlLayout);
        wall = column();
        app.body.addView(wall, matchWrap());
        // Builds the segments and the first page without writing the mode back to preferences.
        chooseMode(false);
        // These listeners stay registered until close(), which removes them because wall is
        // non-null from here on.
        app.scroll.getViewTreeObserver().addOnScrollChangedListener(onScroll);
        app.scroll.getViewTreeObserver().addOnGlobalLayoutListener(laidOut);
        app.scroll.addOnLayoutChangeListener(onLayout);
        wall.addOnLayoutChangeListener(onLayout);
        if (app.visible) ui.post(pulse);
        Rooms.toolbar(app, app.body);
    }

    /**
     * reload is true after the user switched mode: the new mode is saved and that mode's own start
     * index is restored.
     */
    private void chooseMode(boolean reload) {
        if (reload) {
            app.p().edit().putString(MODE, mode()).apply();
            first = app.p().getInt(START + mode(), 0);
        }
        // The controls are rebuilt on every call because the selected segment and the filter state
        // depend on mode and hidden.
        controls.removeAllViews();
        LinearLayout group = row();
        group.setBackground(
                app.surface(app.soft, app.edge, 14));
        group.setPadding(d(3), d(3), d(3), d(3));
        controls.addView(group, grow());
        segment(group, true, t("Mosaico", "Mosaic", "Grid"),
                R.drawable.dash_grid);
        segment(group, false, t("Lista", "Llista", "List"),
                R.drawable.dash_list);
        // Filter button only in mosaic with two or more cameras. For example, 5 cameras with 2
        // hidden give shown 3, the description "Choose cameras, 3 of 5", and a selected button
        // drawn in accent colours.
        if (mosaic && all.size() > 1) {
            String label =
                    t("Elegir cámaras", "Tria les càmeres", "Choose cameras");
            int shown = 0;
            for (JSONObject camera : all)
                if (!hidden.contains(camera.optString("id"))) shown++;
            boolean filtered = shown < all.size();
            String description = filtered
                    ? label + ", " + t(shown + " de " + all.size(),
                    shown + " de " + all.size(), shown + " of " + all.size())
                    : label;
            ImageButton filter = icon(R.drawable.dash_filter,
                    description, filtered ? app.accent : app.fg, app.card,
                    this::chooseCameras);
            filter.setSelected(filtered);
            filter.setBackground(app.pressable(
                    filtered ? app.soft : app.card,
                    filtered ? app.accent : app.edge, 14));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    d(48), d(48));
            layout.setMarginStart(d(10));
            controls.addView(filter, layout);
        }
        // List mode shows every camera. The mosaic drops hidden ids, except while Rooms.selecting
        // returns true, when every camera is included.
        cameras.clear();
        for (JSONObject camera : all) {
            if (!mosaic || Rooms.selecting(app)
                    || !hidden.contains(camera.optString("id")))
                cameras.add(camera);
        }
        // Zeroing columns makes adapt see a change and redraw even when the size is the same as
        // before.
        columns = 0;
        adapt();
    }

    /**
     * Adds one half of the mode switch; value true stands for mosaic. The anonymous Button draws
     * its 17 dp icon itself, beside the centered text, only when the width leaves room for it.
     */
    private void segment(LinearLayout parent, boolean value, String text,
                         int iconRes) {
        boolean on = mosaic == value;
        int color = on ? app.accent : app.sub;
        Drawable symbol = app.glyph(iconRes, color, 17);
        Button segment = new Button(app) {
            private boolean showSymbol;

            @Override protected void onSizeChanged(int width, int height,
                                                   int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // The icon needs 35 dp beyond the text width. When it fits, 26 dp of start padding
                // shifts the centered text right to leave space for the icon.
                showSymbol = width >= getPaint().measureText(text) + d(35);
                setPadding(d(showSymbol ? 26 : 3), d(4), d(3), d(4));
            }

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (!showSymbol) return;
                float textWidth = getPaint().measureText(text);
                // Centers icon and text as one block: the block is the text width plus 23 dp (the
                // 17 dp icon and a 6 dp gap), and the icon sits at its left edge, vertically
                // centered.
                float left = (getWidth() - textWidth - d(23)) / 2f;
                int save = canvas.save();
                canvas.translate(left, (getHeight() - d(17)) / 2f);
                symbol.draw(canvas);
                canvas.restoreToCount(save);
            }
        };
        segment.setAllCaps(false);
        segment.setText(text);
        segment.setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
        segment.setLetterSpacing(0);
        segment.setTextSize(15);
        segment.setTextColor(color);
        segment.setGravity(Gravity.CENTER);
        segment.setMinWidth(0);
        segment.setMinimumWidth(0);
        segment.setMinHeight(d(48));
        segment.setMinimumHeight(d(48));
        // Removes the default elevation animation so the segment stays flat inside its group.
        segment.setStateListAnimator(null);
        segment.setPadding(d(3), d(4), d(3), d(4));
        segment.setSelected(on);
        segment.setBackground(app.pressable(on ? app.card : app.soft,
                on ? app.edge : 0, 11));
        parent.addView(segment, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping the selected segment does nothing; otherwise the mode flips and everything is
        // rebuilt with reload.
        segment.setOnClickListener(view -> {
            if (mosaic != value) {
                mosaic = value;
                chooseMode(true);
            }
        });
    }

    /**
     * Shows a checklist of all cameras in saved order, where checked means shown in the mosaic.
     * Ticks only change the local array until Save is pressed.
     */
    private void chooseCameras() {
        String[] names = new String[all.size()];
        boolean[] visible = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            names[i] = name(all.get(i));
            visible[i] = !hidden.contains(all.get(i).optString("id"));
        }
        app.dialog()
                .setTitle(t("Cámaras del mosaico", "Càmeres del mosaic",
                        "Cameras in grid"))
                .setMultiChoiceItems(names, visible, (dialog, which, selected) ->
                        visible[which] = selected)
                .setNegativeButton(app.cancelLabel(), null)
                .setPositiveButton(t("Guardar", "Desa", "Save"), (dialog, which) -> {
                    Set<String> next = new HashSet<>();
                    for (int i = 0; i < visible.length; i++) {
                        if (!visible[i]) next.add(all.get(i).optString("id"));
                    }
                    // Saving an unchanged selection leaves preferences and the page untouched.
                    // Otherwise a copy of the new hidden set is stored, this mode's start index is
                    // reset to 0, and the page is rebuilt from the first camera.
                    if (hidden.equals(next)) return;
                    hidden.clear();
                    hidden.addAll(next);
                    app.p().edit()
                            .putStringSet(HIDDEN, new HashSet<>(hidden))
                            .putInt(START + mode(), 0).apply();
                    first = 0;
                    chooseMode(false);
                }).show();
    }

    /**
     * Recomputes the column count and page size from the wall width and scroll height. Before the
     * first layout it falls back to configuration sizes, minus 40 or 60 dp of width and 56 dp of
     * height. It redraws only when a value changed, so repeated layout events do not rebuild
     * tiles.
     */
    private void adapt() {
        if (closed || wall == null) return;
        Configuration config = app.getResources().getConfiguration();
        int widthDp = wall.getWidth() == 0
                ? config.screenWidthDp - (config.screenWidthDp >= 600 ? 60 : 40)
                : toDp(wall.getWidth());
        int heightDp = app.scroll.getHeight() == 0
                ? config.screenHeightDp - 56
                : toDp(app.scroll.getHeight());
        // List mode always uses one column; the mosaic column count depends on width, font scale
        // and camera count.
        int newColumns = mosaic
                ? DashboardLayout.columns(widthDp, config.fontScale,
                cameras.size()) : 1;
        int newLimit = DashboardLayout.pageSize(mosaic, newColumns, heightDp);
        if (columns == newColumns && limit == newLimit) return;
        columns = newColumns;
        limit = newLimit;
        drawPage();
    }

    /**
     * Rebuilds the rows of the current page. Tiles built for the same mode are reused with their
     * running sessions, matched by identity of the camera JSONObject, because all keeps the same
     * objects across rebuilds.
     */
    private void drawPage() {
        Map<JSONObject, Tile> visible = new IdentityHashMap<>();
        for (Tile tile : tiles) {
            // A tile built for the other mode has the wrong layout, so it is stopped and never
            // reused.
            if (tile.grid == mosaic) visible.put(tile.camera, tile);
            else tile.stop();
        }
        tiles.clear();
        wall.removeAllViews();
        // DashboardLayout.first adjusts the start index for the current camera count and page size
        // before the page is sliced.
        first = DashboardLayout.first(first, cameras.size(), limit);
        // An empty filtered mosaic shows the choose-cameras card inside the wall, and the loop
        // below adds no rows.
        if (cameras.isEmpty()) empty(false);
        int last = Math.min(first + limit, cameras.size());
        // Each pass fills one row of columns cells, and cells past the last camera get an empty
        // weighted View so cards keep equal widths. For example, 7 cameras, 3 columns, limit 6 and
        // first 6 give one row: camera 6 and two blanks.
        for (int row = first; row < last; row += columns) {
            LinearLayout line = new LinearLayout(app);
            line.setBaselineAligned(false);
            LinearLayout.LayoutParams lineLayout = matchWrap();
            lineLayout.topMargin = d(row == first ? 14 : 10);
            wall.addView(line, lineLayout);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams cardLayout =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (column > 0) cardLayout.setMarginStart(d(10));
                if (row + column < last) {
                    JSONObject source = cameras.get(row + column);
                    Tile tile = visible.remove(source);
                    if (tile == null) tile = new Tile(source);
                    else ((ViewGroup) tile.card.getParent()).removeView(tile.card);
                    tiles.add(tile);
                    line.addView(tile.card, cardLayout);
                } else {
                    line.addView(new View(app), cardLayout);
                }
            }
        }
        // Tiles still in the map did not land on this page, so their sessions are stopped.
        for (Tile tile : visible.values()) tile.stop();
        // The pager appears only when the cameras do not fit on one page.
        if (cameras.size() > limit) pager();
        // New tiles start their previews only when the visibility check finds them on screen.
        scheduleVisibility();
    }

    /**
     * Adds previous and next buttons under the tiles. page is 1-based and pages uses ceiling
     * division: first 12, limit 6 and 14 cameras give page 3 of 3, so next is disabled and dimmed
     * to 40 %.
     */
    private void pager() {
        LinearLayout pager = row();
        pager.setGravity(Gravity.CENTER);
        pager.setPadding(0, d(10), 0, 0);
        wall.addView(pager, matchWrap());
        ImageButton previous = icon(R.drawable.dash_back,
                t("Página anterior", "Pàgina anterior", "Previous page"),
                app.fg, app.card, () -> movePage(-1));
        pager.addView(previous, d(48), d(48));
        int page = first / limit + 1;
        int pages = (cameras.size() + limit - 1) / limit;
        String status = t("Página " + page + " de " + pages,
                "Pàgina " + page + " de " + pages, "Page " + page + " of " + pages);
        // The visible label reads "3 / 3", while screen readers get the full localized sentence.
        TextView label = app.text(page + " / " + pages, 14, true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(d(18), 0, d(18), 0);
        label.setContentDescription(status);
        pager.addView(label, -2, -2);
        ImageButton next = icon(R.drawable.dash_next,
                t("Página siguiente", "Pàgina següent", "Next page"), app.fg, app.card,
                () -> movePage(1));
        pager.addView(next, d(48), d(48));
        previous.setEnabled(page > 1);
        next.setEnabled(page < pages);
        previous.setAlpha(previous.isEnabled() ? 1f : 0.4f);
        next.setAlpha(next.isEnabled() ? 1f : 0.4f);
    }

    /**
     * Moves one page forward or back, saves the new start for this mode, redraws, and scrolls back
     * to the top.
     */
    private void movePage(int direction) {
        first = DashboardLayout.first(first + direction * limit, cameras.size(), limit);
        app.p().edit().putInt(START + mode(), first).apply();
        drawPage();
        app.scroll.scrollTo(0, 0);
    }

    /**
     * The parameter app hides the field: true builds the first-camera prompt in the body, false
     * builds the empty-mosaic prompt in the wall. Every use of Main therefore goes through
     * this.app.
     */
    private void empty(boolean app) {
        LinearLayout parent = app ? this.app.body : wall;
        LinearLayout box = column();
        box.setBackground(this.app.surface(
                this.app.card, this.app.edge, 18));
        box.setPadding(d(20), d(27), d(20), d(20));
        LinearLayout.LayoutParams boxLayout = matchWrap();
        if (!app) boxLayout.topMargin = d(14);
        parent.addView(box, boxLayout);
        ImageView icon = new ImageView(this.app);
        icon.setImageDrawable(this.app.glyph(R.drawable.camera, this.app.accent,
                26));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackground(this.app.surface(this.app.soft, 0, 14));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(icon, d(48), d(48));
        TextView title = this.app.text(app
                ? t("Añade tu primera cámara", "Afegeix la teva primera càmera",
                "Add your first camera")
                : t("El mosaico está vacío", "El mosaic és buit", "Your grid is empty"),
                21, true);
        title.setPadding(0, d(15), 0, d(7));
        box.addView(title);
        TextView body = this.app.text(app
                ? t("Abre Camery en el móvil que usarás como cámara y escanea su código desde aquí.",
                "Obre Camery al mòbil que faràs servir com a càmera i escaneja'n el codi des d'aquí.",
                "Open Camery on the phone you will use as a camera, then scan its code here.")
                : t("Elige las cámaras que quieres ver juntas.",
                "Tria les càmeres que vols veure juntes.",
                "Choose the cameras you want to view together."), 15, false);
        body.setTextColor(this.app.sub);
        box.addView(body);
        String actionText = app
                ? t("Añadir cámara", "Afegeix una càmera", "Add camera")
                : t("Elegir cámaras", "Tria les càmeres", "Choose cameras");
        Button action = new Button(this.app);
        action.setAllCaps(false);
        action.setText(actionText);
        action.setTextColor(this.app.onAccent);
        action.setTextSize(16);
        action.setBackground(this.app.pressable(this.app.accent, 0, 13));
        action.setStateListAnimator(null);
        action.setPadding(d(14), d(10), d(14), d(10));
        action.setMinimumHeight(d(48));
        LinearLayout.LayoutParams actionLayout = matchWrap();
        actionLayout.topMargin = d(18);
        box.addView(action, actionLayout);
        action.setOnClickListener(view -> {
            if (app) this.app.add();
            else chooseCameras();
        });
    }

    /**
     * Queues one refreshVisibility; further calls do nothing until it has run.
     */
    private void scheduleVisibility() {
        if (closed || visibilityPending) return;
        visibilityPending = true;
        ui.post(checkVisibility);
    }

    /**
     * Skips while the wall is not laid out or has a layout pending, because visible rectangles
     * would be stale; the layout listeners schedule another check afterwards.
     */
    private void refreshVisibility() {
        visibilityPending = false;
        if (closed || !wall.isLaidOut() || wall.isLayoutRequested()) return;
        for (Tile tile : tiles) {
            // Only keep previews running for tiles on screen while the app is visible.
            boolean attached = app.visible && tile.photo.isShown()
                    && tile.photo.getGlobalVisibleRect(visibleBounds)
                    && visibleBounds.height() >= Math.min(d(32),
                    tile.photo.getHeight()) && visibleBounds.width() > 0;
            // A tile counts as on screen when at least min(32 dp, its photo height) of the photo
            // is visible with some width, so a 50 dp list thumbnail needs 32 dp showing. Visible
            // tiles get a session and a fresh decode size; others are stopped.
            if (attached) {
                if (tile.session == null) tile.start();
                tile.session.resize();
            } else if (tile.session != null) {
                tile.stop();
            }
        }
    }

    /**
     * Stops every session on the page and forgets the tiles.
     */
    private void releaseTiles() {
        for (Tile tile : tiles) tile.stop();
        tiles.clear();
    }

    /**
     * Safe to call twice. Observer listeners are removed only while the observer is alive, since a
     * dead ViewTreeObserver throws on use. Then every session is stopped and every queued handler
     * message is dropped, including the pulse, retries and pending frames.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (wall != null) {
            if (app.scroll.getViewTreeObserver().isAlive()) {
                app.scroll.getViewTreeObserver().removeOnScrollChangedListener(
                        onScroll);
                app.scroll.getViewTreeObserver().removeOnGlobalLayoutListener(
                        laidOut);
            }
            app.scroll.removeOnLayoutChangeListener(onLayout);
            wall.removeOnLayoutChangeListener(onLayout);
        }
        releaseTiles();
        ui.removeCallbacksAndMessages(null);
    }
    /**
     * Name used in preference keys; it must stay "mosaic" or "list", because the constructor
     * treats only "list" as list mode.
     */
    private String mode() { return mosaic ? "mosaic" : "list"; }
    /**
     * Picks one of the three translations through app.t.
     */
    private String t(String spanish, String catalan, String english) {
        return app.t(spanish, catalan, english);
    }
    private int d(int value) { return app.dp(value); }
    /**
     * Converts pixels to dp with rounding; for example 1080 px at density 3 gives 360.
     */
    private int toDp(int pixels) {
        return Math.round(pixels / app.getResources().getDisplayMetrics().density);
    }
    /**
     * A blank or missing name falls back to the localized word for camera.
     */
    private String name(JSONObject camera) {
        String value = camera.optString("name").trim();
        return value.isEmpty() ? t("Cámara", "Càmera", "Camera") : value;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams grow() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
    }

    /**
     * Horizontal row with vertically centered children; baseline alignment is off so children of
     * different heights are not shifted to line up their text.
     */
    private LinearLayout row() {
        LinearLayout line = new LinearLayout(app);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBaselineAligned(false);
        return line;
    }

    private LinearLayout column() {
        LinearLayout stack = new LinearLayout(app);
        stack.setOrientation(LinearLayout.VERTICAL);
        return stack;
    }

    /**
     * Thumbnail that, for cameras needing a watermark, may draw through ViewerBlur instead of the
     * plain image, then stamps the watermark over the area the bitmap actually covers.
     */
    private final class CameraThumbnail extends ImageView {
        private final RectF image = new RectF();
        private final CameraWatermark.Binding watermark;
        private final int minimumText;
        private ViewerBlur blur;

        CameraThumbnail(String id, boolean grid) {
            super(app);
            minimumText = d(grid ? 10 : 9);
            watermark = CameraWatermark.bind(this, id);
            blur = new ViewerBlur();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Uses the standard draw when no watermark is needed or when blur.thumbnail returns
            // false.
            if (!watermark.marked() || !blur.thumbnail(canvas, this)) super.onDraw(canvas);
            Drawable drawable = getDrawable();
            // The placeholder glyph is not a BitmapDrawable, so only real frames get the mark.
            if (!(drawable instanceof BitmapDrawable) || !watermark.marked()) return;
            // Maps the drawable bounds through the image matrix and padding into view coordinates
            // and clips them to the view, so with FIT_CENTER bars the mark lands on the picture
            // itself.
            image.set(drawable.getBounds());
            getImageMatrix().mapRect(image);
            image.offset(getPaddingLeft(), getPaddingTop());
            if (image.intersect(0, 0, getWidth(), getHeight())) {
                CameraWatermark.draw(canvas, image, minimumText, null);
            }
        }
    }

    /**
     * Frame forced to a 16:9 box of the offered width and clipped to rounded top corners.
     */
    private final class AspectFrame extends FrameLayout {
        private final Path crop = new Path();

        AspectFrame() { super(app); }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            float radius = d(15);
            crop.reset();
            // The radii array rounds the top-left and top-right corners by 15 dp and leaves the
            // bottom corners square.
            crop.addRoundRect(0, 0, width, height,
                    new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
        }

        @Override public void draw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(crop);
            super.draw(canvas);
            canvas.restoreToCount(save);
        }

        /**
         * Height comes from the width whatever the parent offers; for example 320 px wide gives
         * 180 px.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * 9f / 16f);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * One card for one camera. Its mode is fixed at creation, so drawPage discards it after a mode
     * switch. session is null while the card is off screen.
     */
    final class Tile {
        final JSONObject camera;
        /**
         * Field initializers run before the constructor body, so the card layout uses the mode in
         * force when the tile is created.
         */
        final boolean grid = mosaic;
        final LinearLayout card;
        final ImageView photo;
        final TextView lastImage;
        final TextView title, stateText, battery;
        final ImageButton more;
        private Session session;
        private State state = State.CONNECTING;
        /**
         * hasPicture stays true after the first frame, so later failures show the last frame
         * dimmed. paused mirrors the camera's monitoring flag.
         */
        private boolean hasPicture, paused;
        /**
         * -1 means no valid battery level is known, which hides the battery text.
         */
        private int level = -1;
        private boolean charging, internet;
        private String trial = "";
        /**
         * elapsedRealtime of the last frame shown; Session.tick uses it to detect a stalled
         * stream.
         */
        private long presented;

        /**
         * Builds the card. Grid tiles stack a 16:9 preview above the details with the options
         * button over the preview; list tiles put an 88 by 50 dp thumbnail, the details and the
         * options button in one row.
         */
        Tile(JSONObject source) {
            camera = source;
            card = grid ? column() : row();
            card.setBackground(app.surface(
                    app.card, app.edge, 16));
            card.setForeground(new RippleDrawable(
                    ColorStateList.valueOf(app.ripple), null,
                    app.surface(Color.WHITE, 0, 16)));
            card.setClipToOutline(true);
            card.setPadding(d(1), d(1), d(1), d(1));
            // Tapping opens this camera's live view, and a long press opens its management.
            card.setOnClickListener(view -> {
                app.selected = camera;
                app.showLive();
            });
            card.setOnLongClickListener(view -> {
                app.manage(camera);
                return true;
            });
            // Expose the complete state instead of color alone.
            card.setFocusable(true);
            card.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            FrameLayout preview = grid ? new AspectFrame() : new FrameLayout(app);
            preview.setBackgroundColor(app.getColor(R.color.video_surface));
            if (grid) {
                card.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                preview.setBackground(app.surface(
                        app.getColor(R.color.video_surface), 0, 9));
                preview.setClipToOutline(true);
                LinearLayout.LayoutParams previewLayout = new LinearLayout.LayoutParams(d(88), d(50));
                previewLayout.setMargins(d(8), d(10), 0, d(10));
                card.addView(preview, previewLayout);
            }
            // Starts as a centered placeholder glyph; frame() switches to FIT_CENTER when a real
            // picture arrives.
            photo = new CameraThumbnail(camera.optString("id"), grid);
            photo.setScaleType(ImageView.ScaleType.CENTER);
            photo.setImageDrawable(app.glyph(R.drawable.camera,
                    app.getColor(R.color.video_placeholder), grid ? 26 : 20));
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            preview.addView(photo, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            lastImage = app.text(
                    t("Última imagen", "Darrera imatge", "Last frame"), 11, true);
            lastImage.setTextColor(app.getColor(R.color.video_text));
            lastImage.setBackground(app.surface(
                    app.getColor(R.color.video_overlay), 0, 6));
            lastImage.setPadding(d(6), d(3), d(6), d(3));
            // The card already announces the complete state of the tile, so the
            // image badge stays out of the accessibility tree.
            lastImage.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.BOTTOM);
            statusLayout.setMargins(d(7), 0, d(4), d(6));
            preview.addView(lastImage, statusLayout);
            lastImage.setVisibility(View.GONE);

            LinearLayout details = column();
            // The details stay out of the accessibility tree because the card description built in
            // render carries name, state and battery.
            details.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            details.setPadding(d(grid ? 10 : 12), d(grid ? 10 : 5),
                    d(grid ? 8 : 0), d(grid ? 10 : 5));
            card.addView(details, grid ? matchWrap() : grow());
            title = app.text(name(camera), grid ? 16 : 17, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(title, matchWrap());

            LinearLayout status = row();
            status.setPadding(0, d(5), 0, 0);
            details.addView(status, matchWrap());
            stateText = app.text("", 12, false);
            status.addView(stateText, grow());
            battery = app.text("", 12, false);
            battery.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            battery.setTextColor(app.sub);
            status.addView(battery, -2, -2);

            more = icon(
                    R.drawable.dash_more,
                    t("Opciones de ", "Opcions de ", "Options for ") + name(camera),
                    grid ? app.getColor(R.color.video_text) : app.sub,
                    app.card, null);
            more.setOnClickListener(view -> options(more));
            if (grid) {
                // Overlay controls need a scrim that works over every bright or
                // dark frame.
                RippleDrawable background = app.pressable(
                        app.getColor(R.color.video_overlay), 0, 14);
                more.setBackground(new InsetDrawable(background, d(10)));
                more.setPadding(d(15), d(15), d(15), d(15));
                preview.addView(more, new FrameLayout.LayoutParams(
                        d(48), d(48), Gravity.END | Gravity.TOP));
            } else {
                // In list mode the overflow control sits at the end of the card row.
                card.addView(more, d(48), d(48));
            }
            // Fills the texts for the initial CONNECTING state before the card is placed on a
            // page.
            render();
            Rooms.selectable((Main) card.getContext(), this);
        }

        /**
         * Builds the menu on each tap, so entries reflect the current watermark and
         * device-settings checks. The details entry reads state, battery, relay and trial fields
         * when clicked.
         */
        private void options(View anchor) {
            PopupMenu menu = new PopupMenu(app, anchor);
            if (CameraWatermark.required(app, camera.optString("id"))) {
                menu.getMenu()
                        .add(t("Quitar marca de agua", "Treu la marca d’aigua",
                                "Remove watermark"))
                        .setOnMenuItemClickListener(item -> {
                            app.openSettings("premium");
                            return true;
                        });
            }
            if (app.canOpenDeviceSettings(camera)) {
                menu.getMenu()
                        .add(app.deviceSettingsTitle())
                        .setOnMenuItemClickListener(item -> {
                            app.openDeviceSettings(camera);
                            return true;
                        });
            }
            String description = t("Información de la cámara",
                    "Informació de la càmera", "Camera details");
            menu.getMenu().add(description)
                    .setOnMenuItemClickListener(item -> {
                        StringBuilder details = new StringBuilder(stateLabel());
                        if (level >= 0) details.append("\n").append(batteryLabel());
                        if (internet) {
                            details.append("\n").append(t("Cámara conectada al enlace de internet",
                                    "Càmera connectada a l’enllaç d’internet",
                                    "Camera connected to the internet relay"));
                        }
                        if (!trial.isEmpty()) details.append("\n\n").append(trial);
                        app.dialog().setTitle(name(camera))
                                .setMessage(details.toString())
                                .setPositiveButton(t("Cerrar", "Tanca", "Close"), null)
                                .show();
                        return true;
                    });
            menu.getMenu().add(t("Administrar cámara", "Gestiona la càmera",
                            "Manage camera"))
                    .setOnMenuItemClickListener(item -> {
                        app.manage(camera);
                        return true;
                    });
            menu.show();
        }

        /**
         * Called when the tile comes on screen without a session; the new session reads status on
         * NETWORK straight away.
         */
        void start() {
            updateState(State.CONNECTING);
            session = new Session(this);
            session.begin();
        }

        /**
         * Cancels and drops the session, then resets the state so a later restart shows connecting
         * instead of a stale live label.
         */
        void stop() {
            if (session != null) {
                session.cancel();
                session = null;
                updateState(State.CONNECTING);
            }
        }

        private String stateLabel() {
            switch (state) {
                case LIVE: return t("En directo", "En directe", "Live");
                case ONLINE: return t("En línea", "En línia", "Online");
                case PAUSED: return t("En pausa", "En pausa", "Paused");
                case OFFLINE: return t("Sin conexión", "Sense connexió", "Offline");
                case NO_IMAGE: return t("Sin imagen", "Sense imatge", "No picture");
                default: return t("Conectando", "Connectant", "Connecting");
            }
        }

        private String batteryLabel() {
            String label = t("Batería", "Bateria", "Battery");
            if (charging) label = t("Cargando", "S'està carregant", "Charging");
            else if (lowBattery()) label = t("Batería baja", "Bateria baixa",
                    "Low battery");
            return label + " " + level + " %";
        }

        /**
         * Low means not charging with a known level at or below the "threshold" preference, 20 by
         * default; so 20 % counts as low and 21 % does not.
         */
        private boolean lowBattery() {
            return !charging && level >= 0
                    && level <= app.p().getInt("threshold", 20);
        }

        /**
         * Rebuilds every visible status detail from the fields; callers change fields first and
         * then call this. LIVE and ONLINE colour the text and dot with the accent.
         */
        private void render() {
            boolean active = state == State.LIVE || state == State.ONLINE;
            int color = active ? app.accent : app.sub;
            stateText.setText(stateLabel());
            stateText.setTextColor(color);
            Drawable dot = app.surface(active ? app.accent : app.sub, 0,
                    4);
            dot.setBounds(0, 0, d(6), d(6));
            stateText.setCompoundDrawablesRelative(dot, null, null, null);
            stateText.setCompoundDrawablePadding(d(4));
            // Hide the battery level while the camera is offline.
            boolean showBattery = level >= 0 && state != State.OFFLINE;
            battery.setVisibility(showBattery ? View.VISIBLE : View.GONE);
            if (showBattery) {
                color = lowBattery() ? app.warning : app.sub;
                battery.setTextColor(color);
                battery.setText(level + t(" %", " %", "%"));
                battery.setPadding(d(4), 0, 0, 0);
                battery.setCompoundDrawablesRelative(
                        app.glyph(charging ? R.drawable.dash_charge : R.drawable.dash_battery,
                                color, 13), null, null, null);
                battery.setCompoundDrawablePadding(d(2));
            }
            // The last picture stays but at alpha 128 whenever the tile has one and is neither
            // live nor online; only grid tiles show the badge.
            boolean showImage = hasPicture && !active;
            photo.setImageAlpha(showImage ? 128 : 255);
            lastImage.setVisibility(showImage && grid ? View.VISIBLE : View.GONE);
            String accessibleState = name(camera) + ", " + stateLabel();
            if (showImage) accessibleState += ", " + lastImage.getText();
            if (showBattery) accessibleState += ", " + batteryLabel();
            card.setContentDescription(accessibleState);
        }

        /**
         * Applies a status reply on the main thread. After app.learnCameraName, the title and
         * option labels are refreshed only when name(camera) differs from the shown title.
         */
        void metadata(JSONObject status) {
            if (status.has("cameraName")) {
                app.learnCameraName(camera,
                        status.optString("cameraName"));
                String value = name(camera);
                if (!value.contentEquals(title.getText())) {
                    title.setText(value);
                    String description = t("Opciones de ", "Opcions de ",
                            "Options for ") + value;
                    more.setContentDescription(description);
                    more.setTooltipText(description);
                }
            }
            // A missing "monitoring" value counts as active. Pausing forces PAUSED, and resuming
            // from a pause returns to CONNECTING until a frame arrives; other states are kept.
            boolean remotePaused =
                    !status.optBoolean("monitoring", true);
            paused = remotePaused;
            if (remotePaused) state = State.PAUSED;
            else if (state == State.PAUSED) state = State.CONNECTING;
            // Never retain a value supplied by an incompatible or malformed
            // camera.
            int wireLevel = status.optInt("battery", -1);
            // Values outside 0 to 100, such as 150 or -5, become -1 and hide the battery.
            level = wireLevel < 0 || wireLevel > 100 ? -1 : wireLevel;
            charging = status.optBoolean("charge");
            internet = status.optBoolean("internetOnline");
            trial = status.optString("trial");
            render();
        }

        /**
         * Skips render when nothing changed, so repeated ticks cost little.
         */
        void updateState(State value) {
            if (state == value) return;
            state = value;
            render();
        }

        /**
         * Takes ownership of the bitmap. While paused it is recycled and the old picture kept;
         * otherwise presented is updated for stall detection.
         */
        void frame(Bitmap bitmap) {
            if (paused) {
                bitmap.recycle();
                return;
            }
            hasPicture = true;
            presented = SystemClock.elapsedRealtime();
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setImageBitmap(bitmap);
            updateState(grid ? State.LIVE : State.ONLINE);
        }

        /**
         * Refreshes the decode size and runs the same tick the pulse runs; does nothing without a
         * session.
         */
        void roomTick(long now) {
            Session active = session;
            if (active == null) return;
            active.resize();
            active.tick(now);
        }
    }

    /**
     * Connection lifecycle for one visible tile. begin reads status, then streams (grid) or
     * fetches a snapshot (list), and reschedules itself through retry after snapshots, pauses and
     * failures. A cancelled session is never restarted; start() creates a new one.
     */
    private final class Session {
        private final Tile tile;
        /**
         * Dials of exchanges in progress, guarded by the set's own monitor, so cancel can abort
         * them from the main thread.
         */
        private final Set<Core.Dial> connections = new HashSet<>();
        /**
         * The same Runnable is posted every time so cancel can remove it from the handler.
         */
        private final Runnable retry = this::begin;
        /**
         * Volatile because pool threads read cancelled while the main thread sets it, and tick on
         * the main thread reads streaming while the pool thread sets it.
         */
        private volatile boolean cancelled, streaming;
        private Future<?> cameraTask, statusTask;
        /**
         * Consecutive failures passed to DashboardLayout.retryDelay; reset to 0 whenever a frame
         * is shown.
         */
        private int failures;
        private long nextStatus;
        private long lastDecoded;
        /**
         * Written on the main thread by resize and read by the decoding thread.
         */
        private volatile int decodeSize;
        /**
         * True from claiming a decode until the main thread has shown or recycled that bitmap, so
         * at most one decoded frame per session waits in the handler queue.
         */
        private final AtomicBoolean pendingFrame = new AtomicBoolean();

        /**
         * The first periodic status read is due one interval after creation, because begin already
         * reads status.
         */
        Session(Tile tile) {
            this.tile = tile;
            resize();
            nextStatus = SystemClock.elapsedRealtime() + STATUS_INTERVAL;
        }

        /**
         * For example a 320 by 180 px photo decodes toward 320 px, an unmeasured 0 by 0 view uses
         * 100, and anything above 640 is capped.
         */
        void resize() {
            // Decode close to the visible tile size instead of at native size.
            decodeSize = Math.max(100, Math.min(640, Math.max(tile.photo.getWidth(),
                    tile.photo.getHeight())));
        }

        /**
         * A session acts only while it is not cancelled, the dashboard is open, and it is still
         * the tile's current session.
         */
        private boolean attached() {
            return !cancelled && !closed && tile.session == this;
        }

        /**
         * Drops work once cancelled, and checks again on the main thread because cancel may happen
         * between posting and running.
         */
        private void post(Runnable work) {
            if (!cancelled) ui.post(() -> {
                if (attached()) work.run();
            });
        }

        /**
         * Registers the Dial before connecting so cancel can abort a connect or read in progress.
         * cancel sets the flag before copying the set under the same lock, so a dial added here is
         * either seen by cancel or refused by this check. The operation name is written as UTF,
         * the link is handed to the reader, and the dial is always unregistered.
         */
        private <T> T exchange(String operation, Exchange<T> exchange) throws Exception {
            Core.Dial dial = new Core.Dial();
            synchronized (connections) {
                if (cancelled) throw new InterruptedIOException();
                connections.add(dial);
            }
            try (Core.Link link = new Core.Link(tile.camera, false, dial)) {
                if (cancelled) throw new InterruptedIOException();
                link.out.writeUTF(operation);
                link.out.flush();
                return exchange.read(link);
            } finally {
                synchronized (connections) {
                    connections.remove(dial);
                }
            }
        }

        /**
         * Returns the status even after a cancel, but learns it and posts it to the tile only
         * while not cancelled.
         */
        private JSONObject readStatus() throws Exception {
            JSONObject[] loaded = new JSONObject[1];
            exchange("status", link -> {
                JSONObject status = new JSONObject(link.in.readUTF());
                loaded[0] = status;
                return status;
            });
            JSONObject status = loaded[0];
            if (!cancelled) {
                Remote.learn(app, tile.camera, status);
                post(() -> tile.metadata(status));
            }
            return status;
        }

        /**
         * Runs the whole exchange on one NETWORK worker. A paused camera is retried in 6 seconds
         * without asking for pictures. requested becomes true only after a status read succeeds,
         * so a later NoPicture or timeout means the camera answered but has no image.
         */
        void begin() {
            if (!attached()) return;
            cameraTask = NETWORK.submit(() -> {
                boolean requested = false, unavailable = false;
                try {
                    JSONObject status = readStatus();
                    if (!status.optBoolean("monitoring", true)) {
                        // Posting the delayed retry through post drops it if the session was
                        // cancelled in the meantime.
                        post(() -> ui.postDelayed(retry, 6_000));
                        return;
                    }
                    requested = true;
                    if (tile.grid) {
                        // Grid asks for "preview" when the status advertises it and "live"
                        // otherwise; list mode asks for one snapshot.
                        String operation = status.optBoolean("preview", false) ? "preview" : "live";
                        exchange(operation, link -> {
                            streaming = true;
                            try {
                                readFrames(link, true);
                            } finally {
                                streaming = false;
                            }
                            return null;
                        });
                    } else {
                        exchange("snapshot", link -> {
                            readFrames(link, false);
                            return null;
                        });
                        // After a snapshot has been read the next one follows in
                        // SNAPSHOT_INTERVAL; errors take the backoff path in the catch instead.
                        post(() -> ui.postDelayed(retry, SNAPSHOT_INTERVAL));
                    }
                } catch (Exception exception) {
                    // Errors caused by cancel, such as interrupts or aborted dials, end the task
                    // silently.
                    if (cancelled) return;
                    unavailable = requested
                            && (exception instanceof NoPicture
                            || exception instanceof SocketTimeoutException);
                    // A failed status read gives OFFLINE; NoPicture or a timeout after the request
                    // gives NO_IMAGE, or PAUSED if the tile is paused. failures is incremented
                    // before the delay is computed, so the first retry uses retryDelay(1).
                    boolean noImage = unavailable;
                    post(() -> {
                        tile.updateState(noImage
                                ? (tile.paused ? State.PAUSED : State.NO_IMAGE)
                                : State.OFFLINE);
                        ui.postDelayed(retry, DashboardLayout.retryDelay(++failures));
                    });
                }
            });
        }

        /**
         * Each frame is a rotation int, a length int and that many JPEG bytes. Streaming loops
         * until cancelled or until the stream fails; snapshot mode reads exactly one frame.
         */
        private void readFrames(Core.Link reader, boolean keepOpen) throws Exception {
            byte[] jpeg = new byte[0];
            do {
                int rotation = reader.in.readInt();
                int size = reader.in.readInt();
                // A zero length means the camera had nothing to send.
                if (size == 0) throw new NoPicture();
                // A malformed or compromised network participant must not be
                // able to allocate an arbitrary amount of device memory.
                if (size < 0 || size > MAX_JPEG)
                    throw new IOException("Invalid preview length");
                // The buffer only grows: frames of 40 KB then 60 KB reallocate once to 60 KB, and
                // later smaller frames reuse it.
                if (jpeg.length < size) jpeg = new byte[size];
                // Read every frame to keep the stream in step, even when an
                // earlier frame is still queued.
                reader.in.readFully(jpeg, 0, size);
                if (cancelled) return;
                long receivedAt = SystemClock.elapsedRealtime();
                // While streaming, decode at most one frame every 400 ms and only
                // when no decoded frame is still waiting for the UI.
                boolean decodeDue = !keepOpen || lastDecoded <= 0
                        || receivedAt - lastDecoded >= 400;
                // compareAndSet claims the single pending slot; when a frame still waits for the
                // UI, this one is read and dropped. lastDecoded of 0 lets the first frame through.
                if (decodeDue && pendingFrame.compareAndSet(false, true)) {
                    Bitmap bitmap;
                    try {
                        bitmap = decode(jpeg, size, rotation, decodeSize);
                        lastDecoded = receivedAt;
                    } catch (IOException | RuntimeException exception) {
                        // Releases the slot so a failed decode does not block later frames, then
                        // rethrows, which ends the exchange.
                        pendingFrame.set(false);
                        throw exception;
                    }
                    if (cancelled) {
                        bitmap.recycle();
                        return;
                    }
                    // The main-thread runnable either shows the bitmap or recycles it, and always
                    // frees the slot in finally.
                    ui.post(() -> {
                        try {
                            if (attached()) {
                                tile.frame(bitmap);
                                failures = 0;
                            } else bitmap.recycle();
                        } finally {
                            pendingFrame.set(false);
                        }
                    });
                }
            }
            while (keepOpen && !cancelled);
        }

        /**
         * Runs on the main thread for streaming grid sessions only. A LIVE tile with no frame for
         * over 5.5 seconds becomes NO_IMAGE until frame() sets LIVE again. Status is read again
         * each STATUS_INTERVAL when no earlier read is still running.
         */
        void tick(long now) {
            if (!attached() || !tile.grid || !streaming) return;
            if (tile.state == State.LIVE && now - tile.presented > 5_500)
                tile.updateState(State.NO_IMAGE);
            if (now >= nextStatus && (statusTask == null || statusTask.isDone())) {
                nextStatus = now + STATUS_INTERVAL;
                statusTask = NETWORK.submit(() -> {
                    // A failed periodic status read changes nothing on the tile.
                    try { readStatus(); } catch (Exception ignored) {}
                });
            }
        }

        /**
         * The flag is set first so running exchanges and readFrames see it. Then the pending retry
         * and both tasks are cancelled, interrupting their threads, and the dials are copied under
         * the lock and cancelled on CLOSER. purge drops cancelled tasks still waiting in the pool
         * queue.
         */
        void cancel() {
            cancelled = true;
            ui.removeCallbacks(retry);
            if (cameraTask != null) cameraTask.cancel(true);
            if (statusTask != null) statusTask.cancel(true);
            final List<Core.Dial> active;
            synchronized (connections) {
                active = new ArrayList<>(connections);
            }
            if (!active.isEmpty()) CLOSER.execute(() -> {
                for (Core.Dial dial : active) dial.cancel();
            });
            NETWORK.purge();
        }
    }

    /**
     * Reads the bounds first and rejects empty images or images over 16 million pixels, then
     * decodes with power-of-two subsampling in RGB_565, which uses 2 bytes per pixel.
     */
    private static Bitmap decode(byte[] jpeg, int length, int rotation, int target) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 16_000_000L)
            throw new NoPicture();
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // inSampleSize doubles while the largest side divided by twice the current sample still
        // reaches the target. For 1920 px and target 320: 960 and 480 pass, 240 fails, so the
        // sample is 4 and the bitmap is 480 px wide.
        while (largest / (bounds.inSampleSize * 2) >= target)
            bounds.inSampleSize *= 2;
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, length, bounds);
        if (decoded == null) throw new NoPicture();
        // Rotations that are multiples of 360 return the decoded bitmap as is. Others are rotated
        // with filtering, and the source is recycled only when createBitmap returned a different
        // bitmap.
        if (rotation % 360 == 0) return decoded;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                decoded.getHeight(), matrix, true);
        if (oriented != decoded) decoded.recycle();
        return oriented;
    }

    /**
     * Builds a 22 dp glyph button with 11 dp padding, a pressable background, and the description
     * also used as its tooltip. action may be null when the caller sets its own listener.
     */
    private ImageButton icon(int resource, String description, int tint,
                             int color, Runnable action) {
        ImageButton button = new ImageButton(app);
        button.setImageDrawable(app.glyph(resource, tint, 22));
        button.setPadding(d(11), d(11), d(11), d(11));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(app.pressable(color, 0, 14));
        button.setContentDescription(description);
        button.setTooltipText(description);
        if (action != null) button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Only sets the field without saving it, so it affects views built afterwards, such as those
     * built by show().
     */
    void useRoomGrid() { mosaic = true; }
}
