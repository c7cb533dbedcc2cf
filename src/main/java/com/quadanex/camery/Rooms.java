/*
 * Manages saved monitoring rooms: named lists of camera ids kept as a JSON array in preferences
 * under STORE, with one instance per Main created by of(). The toolbar opens a library dialog, and
 * edit() switches the dashboard into a selection mode where selectable() puts a checkbox on each
 * tile. nameDialog() saves the selection with store() and open() shows it through a RoomWall. The
 * room, focus, page and edit state are shared with RoomWall, and back(), save() and restore()
 * carry them through back presses and activity recreation. stop() and resume() tear the wall down
 * and rebuild it.
 */
package com.quadanex.camery;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Rooms {
    static final String STORE = "viewer.rooms.v1";
    final Main main;
    RoomWall wall;
    /**
     * editing is null outside selection mode, empty while a new room is being created, and
     * otherwise the id of the room being edited; focus is empty when no camera is zoomed.
     */
    String room, editing, focus = "";
    /**
     * Ids of the cameras ticked in selection mode, kept in the order they were ticked; this is the
     * order used when the room is saved.
     */
    final LinkedHashSet<String> chosen = new LinkedHashSet<>();
    TextView selectionCount;
    int page;

    Rooms(Main main) {
        this.main = main;
    }

    /**
     * Lazily creates the single Rooms object kept on Main.
     */
    static Rooms of(Main main) {
        if (main.rooms == null) main.rooms = new Rooms(main);
        return main.rooms;
    }

    String translate(String es, String ca, String en) {
        return main.t(es, ca, en);
    }

    /**
     * Reparses the stored array on each call, so callers always see the latest saved state;
     * corrupt JSON is rethrown as IllegalStateException.
     */
    JSONArray rooms() {
        try { return new JSONArray(main.p().getString(STORE, "[]")); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns null for an unknown id, including a null roomId.
     */
    JSONObject find(String roomId) {
        JSONArray items = rooms();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("id").equals(roomId)) return item;
        }
        return null;
    }

    String title() {
        return translate("Salas de vigilancia", "Sales de vigilància", "Monitoring rooms");
    }

    TextView control(String text, boolean primary, Runnable action) {
        TextView view = new TextView(main);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(primary ? main.accent : main.fg);
        view.setBackground(main.surface(main.soft, main.edge, 12));
        view.setPadding(main.dp(10), 0, main.dp(10), 0);
        view.setMinHeight(main.dp(48));
        view.setFocusable(true);
        view.setOnClickListener(item -> action.run());
        return view;
    }

    static void toolbar(Main main, LinearLayout root) {
        Rooms rooms = of(main);
        LinearLayout bar = new LinearLayout(main);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(-1, -2);
        margins.topMargin = main.dp(8);
        // Inserts the bar as the second child of root, or as the first when root is empty.
        root.addView(bar, Math.min(1, root.getChildCount()), margins);
        // Outside selection mode the bar is one full-width button to the library; in selection
        // mode it holds Cancel and a Save button that shows the count.
        if (rooms.editing == null) {
            bar.addView(rooms.control(rooms.title(), false, rooms::library),
                    new LinearLayout.LayoutParams(-1, -2));
        } else {
            bar.addView(rooms.control(main.cancelLabel(), false, rooms::cancel));
            rooms.selectionCount = rooms.control("", true, rooms::nameDialog);
            rooms.count();
            LinearLayout.LayoutParams save = new LinearLayout.LayoutParams(0, -2, 1);
            save.setMarginStart(main.dp(8));
            bar.addView(rooms.selectionCount, save);
        }
    }

    /**
     * Save is disabled and faded while nothing is ticked, so nameDialog is not reached from an
     * empty selection.
     */
    void count() {
        if (selectionCount == null) return;
        selectionCount.setText(translate("Guardar sala", "Desa la sala", "Save room")
                + " · " + chosen.size());
        selectionCount.setEnabled(!chosen.isEmpty());
        selectionCount.setAlpha(chosen.isEmpty() ? .55f : 1f);
    }

    static boolean selecting(Main main) {
        return main.rooms != null && main.rooms.editing != null;
    }

    /**
     * Only does anything in selection mode, where it swaps the tile's more control for a checkbox
     * at the same index with the same layout parameters.
     */
    static void selectable(Main main, Dashboard.Tile tile) {
        if (!selecting(main)) return;
        Rooms rooms = of(main);
        String id = tile.camera.optString("id");
        CheckBox chooser = new CheckBox(main);
        chooser.setChecked(rooms.chosen.contains(id));
        chooser.setContentDescription(tile.title.getText());
        ViewGroup parent = (ViewGroup) tile.more.getParent();
        int index = parent.indexOfChild(tile.more);
        ViewGroup.LayoutParams params = tile.more.getLayoutParams();
        parent.removeView(tile.more);
        parent.addView(chooser, index, params);
        chooser.setOnCheckedChangeListener((view, checked) -> {
            if (checked) rooms.chosen.add(id); else rooms.chosen.remove(id);
            rooms.count();
        });
        // In selection mode, tapping the card toggles the checkbox and long-press is turned off.
        tile.card.setOnClickListener(item -> chooser.toggle());
        tile.card.setOnLongClickListener(null);
    }

    void library() {
        JSONArray saved = rooms();
        // With no saved rooms, the dialog is skipped and room creation starts at once.
        if (saved.length() == 0) { edit(null); return; }
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(main.dp(12), 0, main.dp(12), 0);
        ScrollView scroll = new ScrollView(main);
        scroll.addView(layout);
        // A one-element array lets the row lambdas dismiss a dialog that is created before they
        // run.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = main.dialog().setTitle(title()).setView(scroll)
                .setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(translate("Crear sala", "Crea una sala", "Create room"),
                        (view, which) -> edit(null)).create();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item == null) continue;
            LinearLayout row = new LinearLayout(main);
            layout.addView(row);
            String name = item.optString("name");
            row.addView(control(name, false, () -> {
                        dialog[0].dismiss();
                        open(item.optString("id"));
                    }),
                    new LinearLayout.LayoutParams(0, -2, 1));
            String edit = translate("Editar", "Edita", "Edit");
            TextView button = control(edit, true, () -> {
                dialog[0].dismiss();
                edit(item);
            });
            button.setContentDescription(edit + " " + name);
            row.addView(button);
        }
        dialog[0].show();
    }

    /**
     * Needs at least one camera. It keeps only the stored ids that still resolve, then rebuilds
     * the dashboard so that selectable() adds the checkboxes.
     */
    void edit(JSONObject item) {
        JSONArray cameras = Core.cams(main);
        if (cameras.length() == 0) {
            main.toast(translate("Añade una cámara primero", "Afegeix primer una càmera",
                    "Add a camera first"));
            return;
        }
        editing = item == null ? "" : item.optString("id");
        chosen.clear();
        JSONArray ids = item == null ? null : item.optJSONArray("cameras");
        if (ids != null) for (int i = 0; i < ids.length(); i++)
            if (main.findCamera(ids.optString(i)) != null)
                chosen.add(ids.optString(i));
        main.dashboard();
        main.toast(translate("Toca las cámaras que quieres incluir",
                "Toca les càmeres que vols incloure", "Tap the cameras to include"));
    }

    /**
     * Leaves selection mode; clearing selectionCount stops count() from updating a button that is
     * gone.
     */
    void cancel() {
        editing = null;
        chosen.clear();
        selectionCount = null;
        main.dashboard();
    }

    /**
     * Editing an existing room pre-fills and selects its name and adds a Delete button.
     */
    void nameDialog() {
        if (chosen.isEmpty()) return;
        JSONObject saved = find(editing);
        EditText field = new EditText(main);
        field.setSingleLine(true);
        field.setTextColor(main.fg);
        field.setHint(translate("Nombre de la sala", "Nom de la sala", "Room name"));
        if (saved != null) {
            field.setText(saved.optString("name"));
            field.selectAll();
        }
        FrameLayout holder = new FrameLayout(main);
        holder.setPadding(main.dp(22), main.dp(8), main.dp(22), 0);
        holder.addView(field);
        AlertDialog.Builder builder = main.dialog()
                .setTitle(translate("Guardar sala", "Desa la sala", "Save room"))
                .setView(holder).setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(translate("Guardar y abrir", "Desa i obre", "Save and open"), null);
        if (saved != null) builder.setNeutralButton(
                translate("Eliminar", "Elimina", "Delete"),
                (view, which) -> confirmDelete(saved));
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = builder.create();
        dialog[0].show();
        // The listener is set on the button after show() so that a blank name leaves the dialog
        // open with an error instead of closing it.
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = field.getText().toString().trim();
            if (name.isEmpty()) { field.setError(field.getHint()); return; }
            // A new room gets a random UUID; an edited room keeps its id, so store() replaces it
            // in place.
            String id = editing.isEmpty() ? UUID.randomUUID().toString() : editing;
            try {
                JSONObject item = new JSONObject().put("id", id)
                        .put("name", name).put("cameras", new JSONArray(chosen));
                store(id, item);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            editing = null;
            chosen.clear();
            selectionCount = null;
            dialog[0].dismiss();
            open(id);
        });
    }

    /**
     * Replaces the room with a matching id, or removes it when replacement is null, and saves
     * once; apply() writes in the background.
     */
    void store(String id, JSONObject replacement) throws JSONException {
        JSONArray rooms = rooms();
        for (int i = 0; i < rooms.length(); i++)
            if (id.equals(rooms.getJSONObject(i).optString("id"))) {
                if (replacement == null) rooms.remove(i); else rooms.put(i, replacement);
                main.p().edit().putString(STORE, rooms.toString()).apply();
                return;
            }
        // An unknown id is appended as a new room; a delete of an unknown id changes nothing.
        if (replacement != null) {
            rooms.put(replacement);
            main.p().edit().putString(STORE, rooms.toString()).apply();
        }
    }

    void confirmDelete(JSONObject saved) {
        main.dialog().setTitle(translate("¿Eliminar esta sala?", "Vols eliminar aquesta sala?",
                        "Delete this room?"))
                .setMessage(saved.optString("name"))
                .setNegativeButton(main.cancelLabel(), null)
                .setPositiveButton(translate("Eliminar", "Elimina", "Delete"), (view, which) -> {
                    try { store(saved.optString("id"), null); }
                    catch (JSONException e) { throw new IllegalStateException(e); }
                    // After deleting, selection mode is left and the dashboard is shown again.
                    cancel();
                }).show();
    }

    /**
     * Opening a room always starts unzoomed on the first page.
     */
    void open(String id) {
        room = id;
        focus = "";
        page = 0;
        show();
    }

    void show() {
        JSONObject saved = find(room);
        // A room deleted since it was chosen sends the user back to the dashboard.
        if (saved == null) { room = null; main.dashboard(); return; }
        main.screen("room", saved.optString("name"));
        wall = new RoomWall(this, saved);
        wall.attach();
    }

    /**
     * Rebuilds the wall after stop() when the activity is still on the room page.
     */
    static void resume(Main main) {
        if (main.rooms != null && "room".equals(main.page) && main.rooms.wall == null)
            main.rooms.show();
    }

    /**
     * Stops the wall and drops it, so that resume() knows to create a new one.
     */
    static void stop(Main main) {
        if (main.rooms != null && main.rooms.wall != null) {
            main.rooms.wall.stop();
            main.rooms.wall = null;
        }
    }

    /**
     * Returns true when the back press was handled here: unzoom first, then leave the room; in
     * selection mode, cancel it.
     */
    static boolean back(Main main) {
        Rooms rooms = main.rooms;
        if (rooms == null) return false;
        if ("room".equals(main.page)) {
            if (!rooms.focus.isEmpty() && rooms.wall != null) {
                rooms.focus = "";
                rooms.wall.render();
            } else {
                rooms.room = null;
                main.dashboard();
            }
            return true;
        }
        if ("dashboard".equals(main.page) && rooms.editing != null) {
            rooms.cancel();
            return true;
        }
        return false;
    }

    /**
     * Only one state is saved: the open room with its focus and page, or the selection in
     * progress.
     */
    static void save(Main main, Bundle out) {
        Rooms rooms = main.rooms;
        if (rooms == null) return;
        if ("room".equals(main.page)) {
            out.putString("rooms.current", rooms.room);
            out.putString("rooms.focus", rooms.focus);
            out.putInt("rooms.page", rooms.page);
        } else if ("dashboard".equals(main.page) && rooms.editing != null) {
            out.putString("rooms.edit", rooms.editing);
            out.putStringArrayList("rooms.chosen", new ArrayList<>(rooms.chosen));
        }
    }

    static boolean restore(Main main, Bundle saved) {
        // Restores nothing unless the stored role is "viewer".
        if (!"viewer".equals(main.p().getString("role", ""))) return false;
        // An edit in progress takes priority over an open room; the rebuilt dashboard shows the
        // restored ticks.
        if (saved.containsKey("rooms.edit")) {
            Rooms rooms = of(main);
            rooms.editing = saved.getString("rooms.edit");
            ArrayList<String> ids = saved.getStringArrayList("rooms.chosen");
            if (ids != null) rooms.chosen.addAll(ids);
            main.dashboard();
            return true;
        }
        if (!saved.containsKey("rooms.current")) return false;
        Rooms rooms = of(main);
        rooms.room = saved.getString("rooms.current");
        // A missing focus becomes empty, and a missing page becomes 0 by getInt's default.
        rooms.focus = saved.getString("rooms.focus", "");
        rooms.page = saved.getInt("rooms.page");
        rooms.show();
        return true;
    }
}
