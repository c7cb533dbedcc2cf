/*
 * Serves short-lived, read-only copies of recordings through a content provider whose files live
 * in per-share folders under the app cache. prepare and stamped each call fresh, which deletes
 * folders older than LIFETIME and makes a new random folder, then fill that folder by hard link,
 * byte copy or watermarking. uri turns the file into a two-segment content URI, and file reverses
 * it, rejecting any URI of the wrong shape or whose folder has expired. openFile and query both go
 * through file, and discard and erase delete the file and its folder.
 */
package com.quadanex.camery;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Exposes temporary read-only copies of recordings selected in Camery to other apps;
 * each copy disappears after 24 hours. */
public final class ClipShare extends ContentProvider {
    /**
     * Twenty-four hours in milliseconds, measured from a share folder's last-modified time; fresh
     * purges by it and file refuses to serve past it.
     */
    private static final long LIFETIME = 86_400_000L;

    /**
     * Every share folder sits under this one cache subfolder, so fresh can list and purge them all
     * together.
     */
    private static File root(Context context) {
        return new File(context.getCacheDir(), "shared-clips");
    }

    static void send(Main main, Uri uri) {
        // The URI goes in both EXTRA_STREAM and the ClipData, so FLAG_GRANT_READ_URI_PERMISSION
        // grants the chosen app read access to it.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Camery", uri));
        main.startActivity(Intent.createChooser(intent,
            main.t("Compartir grabación", "Comparteix la gravació", "Share recording")));
    }

    /** Removes old copies and prepares a fresh isolated folder for one recording. */
    private static File fresh(Context context, String name) throws IOException {
        File root = root(context);
        File[] old = root.listFiles();
        if (old != null) {
            // For example, with now at T, any folder last modified before T minus 86,400,000 ms is
            // removed.
            long cutoff = System.currentTimeMillis() - LIFETIME;
            for (File token : old) {
                if (token.lastModified() < cutoff) {
                    File[] files = token.listFiles();
                    // A directory's own delete fails while it still holds files, so its direct
                    // children are deleted first.
                    if (files != null) for (File file : files) file.delete();
                    token.delete();
                }
            }
        }
        File holder = new File(root, Core.random(16));
        // A false mkdirs aborts the share rather than writing into a folder that already exists or
        // could not be made.
        if (!holder.mkdirs()) throw new IOException("Camery");
        return new File(holder, name);
    }

    private static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".clips")
            .appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }

    /** Links or copies a selected recording into the temporary provider and returns a content URI. */
    static Uri prepare(Context context, File source, String name) throws IOException {
        // Fails before fresh runs, so a missing source leaves no empty folder behind.
        if (source == null || !source.isFile()) throw new FileNotFoundException();
        // The name is kept only when ClipPage.timeOf gives a positive time, otherwise Camery.mp4;
        // file() accepts only a 13-digit name or Camery.
        File file = fresh(context, ClipPage.timeOf(name) > 0L ? name : "Camery.mp4");
        try {
            try {
                // Hard-linking avoids rewriting the recording; Watch.copy is the
                // fallback when the link cannot be made.
                Os.link(source.getAbsolutePath(), file.getAbsolutePath());
            } catch (ErrnoException ignored) {}
            // This single check covers both a failed link, whose exception is swallowed, and any
            // other case where no file appeared.
            if (!file.isFile()) {
                try (InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(file)) {
                    Watch.copy(in, out);
                }
            }
            return uri(context, file);
        } catch (IOException | RuntimeException e) {
            // Removes any partial file and its folder, then rethrows the same exception to the
            // caller.
            erase(file);
            throw e;
        }
    }

    /** Writes a watermarked copy of a shared clip and returns its content URI. */
    static Uri stamped(Context context, Uri original, BooleanSupplier marked) throws IOException {
        // The original must still pass file's shape and expiry checks, and the stamped copy keeps
        // its name in a new folder.
        File source = file(context, original);
        File copy = fresh(context, source.getName());
        try {
            MarkedClip.write(source, copy, marked);
            return uri(context, copy);
        } catch (IOException | RuntimeException e) {
            erase(copy);
            throw e;
        }
    }

    static void discard(Context context, Uri uri) {
        // Null, malformed or expired URIs are left alone here; expired folders go at the next
        // purge in fresh.
        if (uri == null) return;
        try { erase(file(context, uri)); } catch (FileNotFoundException ignored) {}
    }

    private static void erase(File file) {
        // The file goes first because deleting the folder only succeeds once it is empty.
        file.delete();
        file.getParentFile().delete();
    }

    static File file(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null) throw new FileNotFoundException();
        List<String> parts = uri.getPathSegments();
        // Both segments are matched against strict patterns before any File is built, so the path
        // can only name a direct child of root.
        if (!"content".equals(uri.getScheme())
            || !(context.getPackageName() + ".clips").equals(uri.getAuthority())
            || parts.size() != 2 || !parts.get(0).matches("[a-f0-9]{32}")
            || !parts.get(1).matches("(?:[0-9]{13}|Camery)\\.mp4"))
            throw new FileNotFoundException();
        File folder = new File(root(context), parts.get(0));
        File file = new File(folder, parts.get(1));
        // Expiry uses the folder's timestamp, not the file's, matching the purge rule in fresh.
        if (!file.isFile() || System.currentTimeMillis() - folder.lastModified() > LIFETIME)
            throw new FileNotFoundException();
        return file;
    }

    /**
     * All state lives on disk, so there is nothing to set up.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "video/mp4"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and the rest throw.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(getContext(), uri),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] args, String order) {
        // A null projection yields the name and size columns.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = file(getContext(), uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                String column = projection[i];
                // Columns other than name and size stay null in the row.
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(column)) row[i] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }

    /**
     * Clients cannot insert, delete or update through this provider.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
