/*
 * Serves cached update packages read-only through content URIs of the form
 * <package>.updates/<sha256>/Camery-<version>.apk, so another app can open a file that
 * UpdateDownload prepared. The digest segment selects the file. The version segment is only
 * checked for form and supplies the display name. Insert, delete and update are refused.
 */
package com.quadanex.camery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class UpdatePackage extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";
    /**
     * This is the same directory that UpdateDownload.prepare writes to.
     */
    static File root(Context context) { return new File(context.getCacheDir(), "camery-updates"); }
    /**
     * The URI's form must pass the checks in selected, so the manifest's lowercase digest and
     * valid version are required.
     */
    static Uri uri(Context context, UpdateManifest update) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath(update.sha256).appendPath("Camery-" + update.version + ".apk").build();
    }
    private File selected(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Rejects a wrong scheme or authority, any segment count other than two, and any digest
        // that is not 64 lowercase hex digits.
        if (!"content".equals(uri.getScheme())
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
                || segments.size() != 2 || !segments.get(0).matches("[0-9a-f]{64}"))
            throw new FileNotFoundException();
        String fileName = segments.get(1);
        // The version lies between the 7-character prefix and the 4-character suffix;
        // Camery-1.2.3.apk gives 1.2.3. Names under 12 characters would have an empty version.
        if (!fileName.startsWith("Camery-") || !fileName.endsWith(".apk") || fileName.length() < 12
                || !UpdateManifest.validVersion(fileName.substring(7, fileName.length() - 4)))
            throw new FileNotFoundException();
        // The file is found by digest alone; the version segment plays no part.
        File selected = new File(root(getContext()), segments.get(0) + ".apk");
        if (!selected.isFile()) throw new FileNotFoundException();
        return selected;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return TYPE; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(selected(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String ignoredSelection,
                        String[] ignoredArgs, String ignoredSort) {
        // A null projection defaults to display name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File selected = selected(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The display name comes from the URI, not from the file on disk; unknown columns
                // stay null.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = uri.getLastPathSegment();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = selected.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException failed) { return cursor; }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; each write method throws.
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
