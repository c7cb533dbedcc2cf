/*
 * Shows a saved room as a full-screen grid of live camera cells, with a top bar for back, paging
 * and a clock. attach() builds the views and starts a 1.5-second pulse that ticks every feed.
 * render() picks the cameras for the current page, or only the focused one, and reuses Feed
 * objects that stay on screen. It stops the feeds that leave the screen and starts the visible
 * ones after layout. The page and focus live in the shared Rooms object, so they survive each
 * render and are read by Rooms when navigating. stop() ends the pulse and all feeds, and every
 * later callback then does nothing.
 */
package com.quadanex.camery;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A fixed monitoring wall. */
final class RoomWall {
    final Rooms rooms;
    final Main main;
    final JSONObject config;
    /**
     * Separate Dashboard that serves as the outer instance for each Feed's Tile; it is closed in
     * stop().
     */
    final Dashboard owner;
    /**
     * Camera objects resolved from the room config, in the stored order; ids that main.findCamera
     * cannot resolve are left out.
     */
    final ArrayList<JSONObject> cameras = new ArrayList<>();
    /**
     * Feeds keyed by camera id, kept across renders so that a camera still on screen is not
     * restarted.
     */
    final Map<String, Feed> feeds = new LinkedHashMap<>();
    final Handler timer = new Handler(Looper.getMainLooper());
    LinearLayout root, bar, grid;
    TextView position, prev, next;
    int width, height;
    /**
     * Cleared by stop(); the pulse, the layout listener and posted renders all check it and return
     * once the wall is gone.
     */
    boolean active = true;
    /**
     * Re-posts itself every 1500 ms on the main looper until active is false or stop() removes the
     * callbacks.
     */
    final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (!active) return;
            for (Feed feed : feeds.values()) feed.tick();
            timer.postDelayed(this, 1500);
        }
    };

    /**
     * Inside this constructor, owner is the Rooms parameter, so the focus check below reads and
     * clears Rooms.focus, while the new Dashboard is assigned through this.owner.
     */
    RoomWall(Rooms owner, JSONObject config) {
        rooms = owner;
        main = owner.main;
        this.config = config;
        this.owner = new Dashboard(main);
        this.owner.useRoomGrid();
        JSONArray ids = config.optJSONArray("cameras");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            JSONObject item = main.findCamera(ids.optString(i));
            if (item != null) cameras.add(item);
        }
        // A focus on a camera that is no longer in the room is dropped.
        if (!owner.focus.isEmpty() && cameras.stream().noneMatch(item ->
                owner.focus.equals(item.optString("id")))) owner.focus = "";
    }

    int dp(int value) { return main.dp(value); }

    TextView label(String text, int sp, boolean bold) {
        TextView view = new TextView(main);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sp);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Appends an arrow button to bar, so it can only be called once attach() has created bar; the
     * 48 dp width and MATCH_PARENT height give a square touch target.
     */
    TextView nav(String arrow, String description, Runnable action) {
        TextView view = label(arrow, 22, false);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setOnClickListener(item -> action.run());
        bar.addView(view, dp(48), -1);
        return view;
    }

    void attach() {
        root = new LinearLayout(main);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff090b10);
        root.setKeepScreenOn(true);
        bar = new LinearLayout(main);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xff151820);
        root.addView(bar, -1, dp(48));
        // The back arrow uses the same Rooms.back path as the system back key, so a zoomed camera
        // is unzoomed before the room is left.
        nav("‹", rooms.translate("Volver", "Enrere", "Back"), () -> Rooms.back(main));
        TextView name = label(config.optString("name"), 15, true);
        bar.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // Paging only moves rooms.page; render() clamps it into range, so going past either end is
        // harmless.
        prev = nav("‹", rooms.translate("Página anterior", "Pàgina anterior", "Previous page"), () -> {
            rooms.page--;
            render();
        });
        position = label("", 12, false);
        bar.addView(position);
        next = nav("›", rooms.translate("Página siguiente", "Pàgina següent", "Next page"), () -> {
            rooms.page++;
            render();
        });
        TextClock clock = new TextClock(main);
        clock.setFormat24Hour("HH:mm:ss");
        clock.setFormat12Hour("h:mm:ss a");
        clock.setTextColor(0xffdbe0ef);
        clock.setTextSize(15);
        clock.setTypeface(Typeface.MONOSPACE);
        clock.setPadding(dp(8), 0, dp(12), 0);
        bar.addView(clock);
        grid = new LinearLayout(main);
        grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        main.setContentView(root);
        main.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // render depends on the grid's measured size, so it runs again only when that size really
        // changes to a non-zero value, not on every layout pass.
        grid.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, or, ob) -> {
            if (!active || right - left <= 0 || bottom - top <= 0
                    || (width == right - left && height == bottom - top)) return;
            width = right - left;
            height = bottom - top;
            // Posted so that views are rebuilt after the current layout pass rather than inside
            // the layout callback.
            grid.post(() -> { if (active) render(); });
        });
        // First tick runs at once, then every 1.5 seconds.
        timer.post(pulse);
    }

    /** Balances tile shape and the small squarification advantage of extra cameras. */
    static int columns(int count, int width, int height) {
        // Tries 1 to 4 columns and keeps the one with the largest tile area for a 16:9 tile.
        // Example: 4 cameras on 1600x900 gives 400 for one column, 800 for two, 533 for three and
        // 400 for four, so the result is 2. A score must be strictly greater to win, so on a tie
        // the smaller column count is kept.
        double best = 0;
        int result = 1;
        for (int c = 1; c <= Math.min(count, 4); c++) {
            int r = (count + c - 1) / c;
            double tile = Math.min(width / (double) c, (height / (double) r) * 16 / 9);
            // Multiplies the area by 0.99 plus 0.01 times the filled share of the r*c cells, so a
            // layout with empty cells loses a near tie.
            double score = tile * tile * (.99 + .01 * count / (r * c));
            if (score > best) { best = score; result = c; }
        }
        return result;
    }

    void render() {
        if (!active || grid == null) return;
        // Screens whose smallest width is at least 600 dp show 6 cells per page, smaller ones show
        // 4.
        int perPage = main.getResources().getConfiguration().smallestScreenWidthDp
                >= 600 ? 6 : 4;
        // Ceiling division with a minimum of one page. Example: 9 cameras at 4 per page gives 3
        // pages, and page 2 shows only cameras[8].
        int pages = Math.max(1, (cameras.size() + perPage - 1) / perPage);
        // Clamps the shared page after the camera count or the screen size has changed.
        rooms.page = Math.min(pages - 1, Math.max(0, rooms.page));
        // While a camera is focused, only that camera is shown and the pager controls are hidden.
        boolean zoomed = !rooms.focus.isEmpty();
        int pagerVisibility = pages > 1 && !zoomed ? View.VISIBLE : View.GONE;
        prev.setVisibility(pagerVisibility);
        next.setVisibility(pagerVisibility);
        position.setVisibility(pagerVisibility);
        prev.setEnabled(rooms.page > 0);
        next.setEnabled(rooms.page + 1 < pages);
        prev.setAlpha(prev.isEnabled() ? 1f : .3f);
        next.setAlpha(next.isEnabled() ? 1f : .3f);
        position.setText((rooms.page + 1) + "/" + pages);
        List<JSONObject> visible = new ArrayList<>();
        if (zoomed) {
            for (JSONObject item : cameras)
                if (rooms.focus.equals(item.optString("id"))) visible.add(item);
        } else visible.addAll(cameras.subList(rooms.page * perPage,
                Math.min(cameras.size(), (rooms.page + 1) * perPage)));
        Set<String> ids = new HashSet<>();
        for (JSONObject item : visible) ids.add(item.optString("id"));
        // Iterates over a copy because entries are removed from the map during the loop; feeds
        // that went off screen are stopped as they are removed.
        for (String id : new ArrayList<>(feeds.keySet())) if (!ids.contains(id))
            feeds.remove(id).stop();
        grid.removeAllViews();
        if (visible.isEmpty()) {
            TextView empty = label(rooms.translate("Las cámaras de esta sala ya no están vinculadas",
                    "Les càmeres d’aquesta sala ja no estan vinculades",
                    "The cameras in this room are no longer paired"), 16, false);
            empty.setSingleLine(false);
            empty.setGravity(Gravity.CENTER);
            grid.addView(empty, -1, -1);
            return;
        }
        // Width and height are at least 1 before the first layout.
        int perRow = columns(visible.size(), Math.max(1, width), Math.max(1, height));
        LinearLayout row = null;
        for (int i = 0; i < visible.size(); i++) {
            // Starts a new weighted row every perRow cells, and each row takes an equal share of
            // the grid height.
            if (i % perRow == 0) {
                row = new LinearLayout(main);
                grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            JSONObject camera = visible.get(i);
            String id = camera.optString("id");
            Feed feed = feeds.get(id);
            if (feed == null) {
                feed = new Feed(camera);
                feeds.put(id, feed);
            }
            // A view can have only one parent, so a reused feed box is taken out of its old row
            // before it is added again.
            detach(feed.box);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1);
            cell.setMargins(dp(1), dp(1), dp(1), dp(1));
            row.addView(feed.box, cell);
        }
        // Fills the last row with blank views so that its cells keep the same width as full rows.
        // Example: 5 cameras with 3 per row get 2 feeds and 1 blank in the second row.
        if (row != null) while (row.getChildCount() < perRow)
            row.addView(new View(main), new LinearLayout.LayoutParams(0, -1, 1));
        // Feeds start after layout, and only while the activity is visible; start() is idempotent
        // for feeds that are already running.
        grid.post(() -> {
            if (!active || !main.visible) return;
            for (Feed feed : feeds.values()) feed.start();
        });
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    void stop() {
        active = false;
        // A null token removes every pending pulse and any other runnable on this handler.
        timer.removeCallbacksAndMessages(null);
        for (Feed feed : feeds.values()) feed.stop();
        feeds.clear();
        owner.close();
        root.setKeepScreenOn(false);
    }

    /** One camera cell of the wall, backed by a Dashboard tile. */
    final class Feed {
        /**
         * tile supplies the photo view and the state text; box is the cell placed in the grid;
         * status shows the state text unless the camera is live.
         */
        final Dashboard.Tile tile;
        final FrameLayout box;
        final TextView status;
        boolean running;

        Feed(JSONObject camera) {
            String id = camera.optString("id");
            tile = owner.new Tile(camera);
            box = new FrameLayout(main);
            box.setBackgroundColor(0xff101318);
            // The tile's photo is moved out of the tile's own layout into this cell.
            detach(tile.photo);
            box.addView(tile.photo, -1, -1);
            status = label("", 13, false);
            status.setGravity(Gravity.CENTER);
            box.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            TextView title = label(tile.title.getText().toString(), 14, true);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(dp(10), dp(4), dp(10), dp(4));
            title.setBackgroundColor(0xb90a0d13);
            box.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            box.setContentDescription(title.getText());
            box.setFocusable(true);
            // Tapping a cell toggles it as the focus: an unfocused camera zooms in, and the
            // focused one zooms back out to the page.
            box.setOnClickListener(item -> {
                rooms.focus = id.equals(rooms.focus) ? "" : id;
                render();
            });
        }

        /**
         * The running flag makes sure tile.start() is called once per run, even though render
         * calls start() on every visible feed each time.
         */
        void start() {
            if (!running) {
                running = true;
                tile.start();
            }
            tick();
        }

        void tick() {
            if (!running) return;
            tile.roomTick(SystemClock.elapsedRealtime());
            String label = tile.stateText.getText().toString();
            // The overlay is hidden only when the tile's state text equals the translated "live"
            // label, so it stays up for any other state.
            boolean live = label.equals(rooms.translate("En directo", "En directe", "Live"));
            status.setVisibility(live ? View.GONE : View.VISIBLE);
            status.setText(label);
            status.setShadowLayer(4, 0, 1, 0xff000000);
        }

        void stop() {
            running = false;
            tile.stop();
        }
    }
}
