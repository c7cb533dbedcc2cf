/*
 * Keeps the event index for recorded clips in one shared SQLite database with three tables. motion
 * gives event clips an increasing seq, catalog holds each reserved file's kind and upload flag,
 * and event_photos holds at most one JPEG per file. A clip name is chosen with nextClipTime,
 * registered with reserve, and added to motion by record unless its kind is continuous. Photos
 * attach only to cataloged motion or person files, stay inside a window from seven days back to
 * one minute ahead, and are read through motion by photo and after.
 */
package com.quadanex.camery;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Events extends SQLiteOpenHelper {
    static final long PHOTO_AGE = 7L * 24 * 60 * 60 * 1000;
    static final int MAX_PHOTOS = 64;
    /**
     * Created lazily under the class lock by get, which passes the application context to the
     * helper.
     */
    private static Events singleton;
    private final Context app;
    /**
     * Time of the last throttled cleanup; the Long.MIN_VALUE start fails the > 0 test, so the
     * first cleanPhotos call always runs.
     */
    private long lastPhotoCleanup = Long.MIN_VALUE;

    private Events(Context app) { super(app, "motion.db", null, 3); this.app = app; }

    static synchronized Events get(Context c) {
        if (singleton == null) singleton = new Events(c.getApplicationContext());
        return singleton;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE motion(seq INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT UNIQUE NOT NULL)");
        createCatalog(db);
        createPhotos(db);
        File[] files = Core.files(app);
        // Registers clips already on disk, walking the array from the last element to the first so
        // seq numbers follow that order.
        for (int i = files.length - 1; i >= 0; i--) insertEvent(db, files[i].getName());
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database gains both catalog and event_photos; a version-2 one gains only
        // event_photos.
        if (oldVersion < 2) createCatalog(db);
        if (oldVersion < 3) createPhotos(db);
    }

    private static void createCatalog(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE catalog(file TEXT PRIMARY KEY NOT NULL, " +
                "kind TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)");
    }

    private static void createPhotos(SQLiteDatabase db) {
        // The CHECK repeats the size range of EventPhoto.valid at the storage level.
        db.execSQL("CREATE TABLE event_photos(file TEXT PRIMARY KEY NOT NULL, " +
                "captured INTEGER NOT NULL, rotation INTEGER NOT NULL, jpeg BLOB NOT NULL " +
                "CHECK(length(jpeg) BETWEEN 4 AND " + EventPhoto.MAX_BYTES + "))");
    }

    void savePhoto(String file, long capturedAt, int rotation, byte[] jpeg) {
        if (!EventPhoto.filename(file) || !EventPhoto.valid(jpeg, rotation)) return;
        long now = System.currentTimeMillis();
        // Drops photos dated seven days or more in the past or more than a minute in the future,
        // the same window that trimExpired enforces.
        if (capturedAt <= now - PHOTO_AGE || capturedAt > now + 60_000) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            trimExpired(db, now);
            // Inserts only if the file is cataloged as motion or person; OR IGNORE keeps an
            // existing photo for the file instead of replacing it.
            db.execSQL("INSERT OR IGNORE INTO event_photos(file,captured,rotation,jpeg) " +
                            "SELECT file,?,?,? FROM catalog WHERE file=? " +
                            "AND kind IN ('motion','person')",
                    new Object[]{capturedAt, rotation, jpeg, file});
            // Keep only the newest MAX_PHOTOS rows by rowid.
            db.execSQL("DELETE FROM event_photos WHERE rowid IN (" +
                    "SELECT rowid FROM event_photos ORDER BY rowid DESC LIMIT -1 OFFSET " +
                    MAX_PHOTOS + ")");
            // The trim, the insert and the cap commit or roll back as one unit.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void trimExpired(SQLiteDatabase db, long now) {
        // Deletes outside the window (now - PHOTO_AGE, now + 60000]; the read queries select the
        // complementary range.
        db.delete("event_photos", "captured<=? OR captured>?", timeBounds(now));
    }

    /**
     * With PHOTO_AGE at 604800000 ms, the first bound is now minus seven days and the second is
     * now plus one minute, both as query argument strings.
     */
    private static String[] timeBounds(long now) {
        return new String[]{
                Long.toString(now - PHOTO_AGE), Long.toString(now + 60_000)};
    }

    synchronized void cleanPhotos() {
        long now = System.currentTimeMillis();
        // Skips when the last cleanup is under an hour old; a clock that moved backwards fails now
        // >= lastPhotoCleanup and forces a run.
        if (lastPhotoCleanup > 0 && now >= lastPhotoCleanup &&
                now - lastPhotoCleanup < 60L * 60 * 1000) return;
        trimExpired(getWritableDatabase(), now);
        lastPhotoCleanup = now;
    }

    /** Total retained JPEG bytes. */
    long photoBytes() {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COALESCE(SUM(length(jpeg)),0) FROM event_photos", null);
    }

    /** First timestamp from requested on whose clip name is not yet used on disk or in the database. */
    long nextClipTime(File dir, long requested) {
        SQLiteDatabase db = getReadableDatabase();
        while (true) {
            String name = requested + ".mp4";
            // A name is free only if neither the .part nor the .mp4 file exists and neither motion
            // nor catalog lists it; otherwise the timestamp moves up by one, so a taken 1000
            // yields 1001.
            if (!new File(dir, requested + ".part").exists() && !new File(dir, name).exists() &&
                    DatabaseUtils.longForQuery(db,
                            "SELECT EXISTS(SELECT 1 FROM motion WHERE file=? " +
                                    "UNION ALL SELECT 1 FROM catalog WHERE file=?)",
                            new String[]{name, name}) == 0) return requested;
            requested++;
        }
    }

    /** Returns only event-linked JPEG bytes that are still inside the retention window. */
    EventPhoto photo(long seq, String file) {
        if (seq <= 0 || !EventPhoto.filename(file)) return null;
        // cleanPhotos may skip for up to an hour, so the query below repeats the window filter.
        cleanPhotos();
        String[] bounds = timeBounds(System.currentTimeMillis());
        // Both seq and file must match the same motion row before its photo is joined.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT p.captured,p.rotation,p.jpeg FROM motion m " +
                        "JOIN event_photos p ON p.file=m.file " +
                        "WHERE m.seq=? AND m.file=? AND p.captured>? AND p.captured<=?",
                new String[]{Long.toString(seq), file, bounds[0], bounds[1]})) {
            if (!c.moveToFirst()) return null;
            byte[] jpeg = c.getBlob(2);
            int rotation = c.getInt(1);
            // Stored bytes are checked again before being returned, and a row that fails gives
            // null.
            return EventPhoto.valid(jpeg, rotation)
                    ? new EventPhoto(c.getLong(0), rotation, jpeg) : null;
        }
    }

    private static void insertEvent(SQLiteDatabase db, String file) {
        // The NOT EXISTS guard turns a repeated file into a no-op instead of a violation of the
        // UNIQUE column.
        db.execSQL("INSERT INTO motion(file) SELECT ? WHERE NOT EXISTS " +
                "(SELECT 1 FROM motion WHERE file=?)", new Object[]{file, file});
    }

    void reserve(String file, String kind) {
        // REPLACE rebuilds the row, so reserving the same file again also resets uploaded to 0.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO catalog(file,kind) VALUES (?,?)",
                new Object[]{file, kind});
    }

    void record(File clip, String kind) {
        // Continuous clips get no motion row here, so they receive no seq through this path.
        if (!"continuous".equals(kind)) insertEvent(getWritableDatabase(), clip.getName());
    }

    void uploaded(String file) {
        getWritableDatabase().execSQL("UPDATE catalog SET uploaded=1 WHERE file=?",
                new Object[]{file});
    }

    void forget(String file) {
        // A catalog row survives once uploaded or while the file has a motion row; its photo
        // survives only while a motion row exists.
        getWritableDatabase().execSQL("DELETE FROM catalog WHERE file=? AND uploaded=0 AND " +
                "NOT EXISTS (SELECT 1 FROM motion WHERE file=?)", new Object[]{file, file});
        getWritableDatabase().execSQL(
                "DELETE FROM event_photos WHERE file=? AND NOT EXISTS " +
                        "(SELECT 1 FROM motion WHERE file=?)",
                new Object[]{file, file});
    }

    String kind(String file) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT kind FROM catalog WHERE file=?", new String[]{file})) {
            // A file with no catalog row is treated as motion.
            return c.moveToFirst() ? c.getString(0) : "motion";
        }
    }

    String lastFile() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT file FROM motion ORDER BY seq DESC LIMIT 1", null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    void recover() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            File[] files = Core.files(app);
            for (int i = files.length - 1; i >= 0; i--) {
                String name = files[i].getName();
                // Restores motion rows for files on disk unless they are cataloged as continuous.
                if (!"continuous".equals(kind(name))) insertEvent(db, name);
            }
            trimExpired(db, System.currentTimeMillis());
            // A photo with no motion row is kept while its clip still exists as .part or .mp4 and
            // is deleted otherwise.
            try (Cursor orphan = db.rawQuery(
                    "SELECT p.file FROM event_photos p " +
                            "LEFT JOIN motion m ON m.file=p.file WHERE m.seq IS NULL", null)) {
                while (orphan.moveToNext()) {
                    String name = orphan.getString(0);
                    File clips = Core.clips(app);
                    if (!new File(clips, name.replace(".mp4", ".part")).exists() &&
                            !new File(clips, name).exists()) {
                        db.delete("event_photos", "file=?", new String[]{name});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    long index(String file) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT seq FROM motion WHERE file=?", new String[]{file})) {
            // A result of 0 means the file has no motion row; AUTOINCREMENT seq values start at 1.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    long latest() {
        // Returns 0 when the table is empty.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COALESCE(MAX(seq),0) FROM motion", null);
    }

    /**
     * Passing the largest seq from the previous result pages through the table.
     */
    JSONArray after(long last) throws JSONException {
        JSONArray out = new JSONArray();
        cleanPhotos();
        String[] bounds = timeBounds(System.currentTimeMillis());
        // The retention window sits in the join condition, so an expired photo gives photo false
        // instead of hiding the event; at most 64 rows come back, lowest seq first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT seq,m.file,COALESCE(c.kind,'motion'),p.captured FROM motion m " +
                        "LEFT JOIN catalog c ON m.file=c.file " +
                        "LEFT JOIN event_photos p ON p.file=m.file " +
                        "AND p.captured>? AND p.captured<=? " +
                        "WHERE seq>? ORDER BY seq LIMIT 64",
                new String[]{bounds[0], bounds[1], Long.toString(last)})) {
            while (c.moveToNext()) {
                String file = c.getString(1);
                // available checks the clips directory at call time, separately from the database
                // rows.
                out.put(new JSONObject().put("seq", c.getLong(0)).put("file", file)
                        .put("kind", c.getString(2))
                        .put("available", new File(Core.clips(app), file).isFile())
                        .put("photo", !c.isNull(3))
                        .put("photoAt", c.isNull(3) ? null : c.getLong(3)));
            }
        }
        return out;
    }
}
