package com.quadanex.camery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The viewer's motion-alert inbox: one job per camera event, from its arrival (stage 0) through
 * analysis (stage 1) to a decided alert (stage 2), kept afterwards as the clip's history entry.
 * Its own database; Events' motion.db belongs to the camera side.
 */
final class MotionInbox extends SQLiteOpenHelper {
    private static MotionInbox singleton;
    private final Context app;

    private MotionInbox(Context app) { super(app, "motion_inbox.db", null, 1); this.app = app; }

    static synchronized MotionInbox get(Context c) {
        if (singleton == null) singleton = new MotionInbox(c.getApplicationContext());
        return singleton;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE jobs(binding TEXT NOT NULL, seq INTEGER NOT NULL, camera TEXT NOT NULL, " +
                "file TEXT NOT NULL, kind TEXT NOT NULL, occurred INTEGER NOT NULL, photo_at INTEGER NOT NULL, " +
                "received INTEGER NOT NULL, generation INTEGER NOT NULL, due INTEGER NOT NULL, " +
                "stage INTEGER NOT NULL, attempts INTEGER NOT NULL, rotation INTEGER NOT NULL, " +
                "has_photo INTEGER NOT NULL, stored INTEGER NOT NULL, selectable INTEGER NOT NULL, " +
                "policy TEXT, result TEXT, changed INTEGER NOT NULL DEFAULT 0, " +
                "silenced INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0, " +
                "original BLOB, annotated BLOB, PRIMARY KEY(binding, seq))");
        db.execSQL("CREATE INDEX jobs_file ON jobs(binding, file)");
        db.execSQL("CREATE TABLE subjects(binding TEXT PRIMARY KEY NOT NULL, signature TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /** One key per pairing: any change of id, fingerprint or token gives another binding. */
    static String binding(JSONObject cam) {
        return Access.digest("motion-inbox", cam.optString("id"), cam.optString("fp"),
                cam.optString("token"));
    }

    static JSONObject linked(Context c, String cameraId, String binding) {
        JSONArray all = Core.cams(c);
        for (int i = 0; i < all.length(); i++) {
            JSONObject cam = all.optJSONObject(i);
            if (cam != null && cam.optString("id").equals(cameraId) && binding(cam).equals(binding)) return cam;
        }
        return null;
    }

    /** Alerts' own motion.* preference keys stay, so polling resumes after the last event. */
    static void forget(Context c, JSONObject cam) {
        String binding = binding(cam);
        get(c).forget(binding);
        MotionNotice.forget(c, binding, cam.optString("id"));
    }

    static Entry history(Context c, JSONObject cam, String file) {
        try (Cursor row = get(c).getReadableDatabase().rawQuery("SELECT result, changed, silenced FROM jobs " +
                "WHERE binding=? AND file=? AND result IS NOT NULL ORDER BY seq DESC LIMIT 1",
                new String[]{binding(cam), file})) {
            if (!row.moveToFirst()) return null;
            Entry entry = new Entry();
            entry.result = result(row.getString(0));
            entry.changed = row.getInt(1) != 0;
            entry.silenced = row.getInt(2) != 0;
            return entry;
        }
    }

    static Bitmap picture(Context c, JSONObject cam, String file) {
        try (Cursor row = get(c).getReadableDatabase().rawQuery("SELECT annotated FROM jobs " +
                "WHERE binding=? AND file=? AND annotated IS NOT NULL ORDER BY seq DESC LIMIT 1",
                new String[]{binding(cam), file})) {
            if (!row.moveToFirst()) return null;
            byte[] jpeg = row.getBlob(0);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
    }

    void receive(JSONObject cam, long seq, String file, String kind, boolean selectable, long photoAt,
                 boolean hasPhoto, MotionRules.Policy policy, long generation, long now) {
        Job job = new Job();
        job.camera = cam.optString("id");
        job.binding = binding(cam);
        job.seq = seq;
        job.file = file;
        job.kind = kind;
        job.selectable = selectable;
        job.photoAt = photoAt;
        job.hasPhoto = hasPhoto;
        job.policy = policy;
        job.generation = generation;
        job.occurred = ClipPage.timeOf(file);
        job.received = now;
        job.due = now;
        // Events from before detection was turned off, from a camera with detection off, and
        // continuous clips raise no alert.
        if (!CameryFix.allowed(app, job)) return;
        ContentValues values = new ContentValues();
        values.put("binding", job.binding);
        values.put("seq", seq);
        values.put("camera", job.camera);
        values.put("file", file);
        values.put("kind", kind);
        values.put("occurred", job.occurred);
        values.put("photo_at", photoAt);
        values.put("received", now);
        values.put("generation", generation);
        values.put("due", now);
        values.put("stage", 0);
        values.put("attempts", 0);
        values.put("rotation", 0);
        values.put("has_photo", hasPhoto ? 1 : 0);
        values.put("stored", 0);
        values.put("selectable", selectable ? 1 : 0);
        values.put("policy", policy == null ? null : policy.toJson().toString());
        getWritableDatabase().insertWithOnConflict("jobs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The oldest job not yet delivered whose due time has come. */
    Job next(long now) {
        return one("delivered=0 AND due<=? ORDER BY received, seq LIMIT 1", String.valueOf(now));
    }

    Job reload(Job job) {
        return one("binding=? AND seq=?", job.binding, String.valueOf(job.seq));
    }

    synchronized void forget(String binding) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("jobs", "binding=?", new String[]{binding});
        db.delete("subjects", "binding=?", new String[]{binding});
    }

    boolean contains(String binding) {
        try (Cursor row = getReadableDatabase().rawQuery("SELECT 1 FROM jobs WHERE binding=? LIMIT 1",
                new String[]{binding})) {
            return row.moveToFirst();
        }
    }

    /** From now on a plain motion alert: no policy, result, picture or stored photo. */
    synchronized void ordinary(Job job) {
        ContentValues values = new ContentValues();
        values.putNull("policy");
        values.putNull("result");
        values.putNull("annotated");
        values.putNull("original");
        values.put("stored", 0);
        values.put("changed", 0);
        values.put("silenced", 0);
        values.put("stage", 2);
        update(job, values);
        job.policy = null;
        job.result = null;
        job.stored = false;
        job.changed = false;
        job.silenced = false;
        job.stage = 2;
    }

    /**
     * Moves a job still held at stage 0 to stage 1 while its policy holds. A held job whose
     * policy lapsed becomes an ordinary alert, so it does not stay due at stage 0.
     */
    synchronized boolean submitting(Job job) {
        Job held = reload(job);
        if (held == null || held.stage != 0) return false;
        if (!MotionRules.current(app, job.policy)) {
            ordinary(job);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("stage", 1);
        update(job, values);
        job.stage = 1;
        return true;
    }

    synchronized void saveOriginal(Job job, byte[] jpeg, int rotation) {
        ContentValues values = new ContentValues();
        values.put("original", jpeg);
        values.put("stored", 1);
        values.put("rotation", rotation);
        update(job, values);
        job.stored = true;
        job.rotation = rotation;
    }

    byte[] original(Job job) {
        return blob("original", job);
    }

    synchronized void postpone(Job job, long due) {
        ContentValues values = new ContentValues();
        values.put("attempts", job.attempts + 1);
        values.put("due", due);
        update(job, values);
        job.attempts++;
        job.due = due;
    }

    synchronized void decide(Job job, MotionClassifier.Result result, byte[] annotatedJpeg) {
        SQLiteDatabase db = getWritableDatabase();
        String previous = null;
        try (Cursor row = db.rawQuery("SELECT signature FROM subjects WHERE binding=?",
                new String[]{job.binding})) {
            if (row.moveToFirst()) previous = row.getString(0);
        }
        boolean changed = job.policy != null && job.policy.notifyChanges && result.subjectsChanged(previous);
        boolean silenced = job.policy != null && !result.shouldNotify(job.policy, previous);
        db.beginTransaction();
        try {
            String signature = result.subjectSignature();
            if (!signature.isEmpty()) {
                ContentValues subject = new ContentValues();
                subject.put("binding", job.binding);
                subject.put("signature", signature);
                db.insertWithOnConflict("subjects", null, subject, SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues values = new ContentValues();
            values.put("result", result.toJson().toString());
            values.put("annotated", annotatedJpeg);
            values.put("changed", changed ? 1 : 0);
            values.put("silenced", silenced ? 1 : 0);
            values.put("stage", 2);
            values.putNull("original");
            values.put("stored", 0);
            update(job, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        job.result = result;
        job.changed = changed;
        job.silenced = silenced;
        job.stage = 2;
        job.stored = false;
    }

    byte[] annotated(Job job) {
        return blob("annotated", job);
    }

    synchronized void delivered(Job job) {
        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        update(job, values);
    }

    /** Drops entries past seven days, jobs of unpaired cameras and photos of finished jobs. */
    synchronized void prune(long now) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("jobs", "occurred<?", new String[]{String.valueOf(now - Events.PHOTO_AGE)});
        Set<String> paired = new HashSet<>();
        JSONArray all = Core.cams(app);
        for (int i = 0; i < all.length(); i++) {
            JSONObject cam = all.optJSONObject(i);
            if (cam != null) paired.add(binding(cam));
        }
        for (String binding : bindings(db)) if (!paired.contains(binding)) forget(binding);
        ContentValues values = new ContentValues();
        values.putNull("original");
        values.put("stored", 0);
        db.update("jobs", values, "stored=1 AND (stage=2 OR delivered=1)", null);
    }

    /** Undelivered jobs whose policy no longer holds lose their stored photo. */
    synchronized void consentChanged() {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor rows = db.rawQuery("SELECT * FROM jobs WHERE delivered=0 AND stored=1 AND policy IS NOT NULL",
                null)) {
            while (rows.moveToNext()) {
                Job job = job(rows);
                if (MotionRules.current(app, job.policy)) continue;
                ContentValues values = new ContentValues();
                values.putNull("original");
                values.put("stored", 0);
                update(job, values);
            }
        }
    }

    private static Set<String> bindings(SQLiteDatabase db) {
        Set<String> found = new HashSet<>();
        try (Cursor rows = db.rawQuery("SELECT DISTINCT binding FROM jobs UNION SELECT binding FROM subjects",
                null)) {
            while (rows.moveToNext()) found.add(rows.getString(0));
        }
        return found;
    }

    private void update(Job job, ContentValues values) {
        getWritableDatabase().update("jobs", values, "binding=? AND seq=?",
                new String[]{job.binding, String.valueOf(job.seq)});
    }

    private byte[] blob(String column, Job job) {
        try (Cursor row = getReadableDatabase().rawQuery("SELECT " + column + " FROM jobs WHERE binding=? AND seq=?",
                new String[]{job.binding, String.valueOf(job.seq)})) {
            return row.moveToFirst() ? row.getBlob(0) : null;
        }
    }

    private Job one(String where, String... args) {
        try (Cursor row = getReadableDatabase().rawQuery("SELECT * FROM jobs WHERE " + where, args)) {
            return row.moveToFirst() ? job(row) : null;
        }
    }

    private static Job job(Cursor row) {
        Job job = new Job();
        job.binding = text(row, "binding");
        job.seq = number(row, "seq");
        job.camera = text(row, "camera");
        job.file = text(row, "file");
        job.kind = text(row, "kind");
        job.occurred = number(row, "occurred");
        job.photoAt = number(row, "photo_at");
        job.received = number(row, "received");
        job.generation = number(row, "generation");
        job.due = number(row, "due");
        job.stage = (int) number(row, "stage");
        job.attempts = (int) number(row, "attempts");
        job.rotation = (int) number(row, "rotation");
        job.hasPhoto = number(row, "has_photo") != 0;
        job.stored = number(row, "stored") != 0;
        job.selectable = number(row, "selectable") != 0;
        job.changed = number(row, "changed") != 0;
        job.silenced = number(row, "silenced") != 0;
        String policy = text(row, "policy");
        try {
            job.policy = policy == null ? null : MotionRules.Policy.fromJson(new JSONObject(policy));
        } catch (JSONException e) {
            job.policy = MotionRules.Policy.fromJson(null);
        }
        String result = text(row, "result");
        job.result = result == null ? null : result(result);
        return job;
    }

    private static MotionClassifier.Result result(String stored) {
        try {
            return MotionClassifier.Result.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            return MotionClassifier.Result.unconfirmed("invalidResponse");
        }
    }

    private static String text(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor row, String column) {
        return row.getLong(row.getColumnIndexOrThrow(column));
    }

    static final class Job {
        String camera, binding, file, kind;
        long seq, occurred, photoAt, received, generation, due;
        int stage, attempts, rotation;
        boolean hasPhoto, stored, selectable, changed, silenced;
        MotionRules.Policy policy;
        MotionClassifier.Result result;
    }

    static final class Entry {
        MotionClassifier.Result result;
        boolean changed, silenced;
    }
}
