/*
 * Fetches the update feed and downloads, checks and caches the update package that the feed names.
 * latest reads a small JSON body over HTTPS and turns it into an UpdateManifest. prepare takes
 * that manifest and makes sure the cache directory from UpdatePackage.root holds a file named
 * after the manifest's digest. It reuses a cached file if the file still passes every check, and
 * otherwise downloads into a temp file, following redirects by hand. Before the temp file is
 * renamed into place, its size, SHA-256 digest, package name, version and signer must all match
 * the manifest and the installed app.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

final class UpdateDownload {
    static final String FEED = "https://app-vendor.pages.example/updates/camery.json";
    /**
     * 256 MiB (268,435,456 bytes). This limit is checked against the declared Content-Length and
     * against the bytes actually read.
     */
    private static final long MAX_PACKAGE = 256L << 20;

    static UpdateManifest latest() throws Exception {
        HttpsURLConnection connection = connect(new URI(FEED));
        try {
            // connect turns off automatic redirects, so a redirect from the feed lands here and
            // fails.
            if (connection.getResponseCode() != 200) throw new IOException("Update feed unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The feed is capped at 64 KiB and is not hashed; an empty body throws "Empty
                // update".
                transfer(input, output, 64 << 10, null);
                return UpdateManifest.parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
    private static HttpsURLConnection connect(URI location) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) location.toURL().openConnection();
        // Redirects are turned off so that prepare can vet each hop with allowedRedirect before
        // following it.
        connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
        // Asks for an uncompressed body, so the declared length and the counted, hashed bytes
        // describe the same data.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }
    static void prepare(Context context, UpdateManifest update) throws Exception {
        File root = UpdatePackage.root(context);
        // The second isDirectory check covers mkdirs failing because the directory appeared in the
        // meantime.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) throw new IOException("No update cache");
        // The name is the lowercase digest, which is the key UpdatePackage.selected uses to find
        // the file.
        File archive = new File(root, update.sha256 + ".apk");
        File[] old = root.listFiles();
        // The cutoff is three days (259,200,000 ms). Any other file older than that is removed,
        // including archives for other digests and leftover temp files.
        if (old != null) { long cutoff = System.currentTimeMillis() - 3 * 86_400_000L;
            for (File file : old) if (!file.equals(archive) && file.lastModified() < cutoff) file.delete(); }
        // A cached archive is checked again in full. An IOException from either check deletes it
        // and falls through to a fresh download. An interruption, or a failed delete, is rethrown
        // instead.
        if (archive.isFile()) {
            try (InputStream input = new FileInputStream(archive)) {
                verifyBytes(input, null, update); verifyArchive(context, archive, update); return;
            } catch (IOException cached) {
                if (cached instanceof InterruptedIOException || !archive.delete()) throw cached;
            }
        }
        // The temp file sits in the same directory so renameTo stays within one filesystem. After
        // a successful rename, the delete in finally finds no file.
        File partial = File.createTempFile("update-", ".apk", root);
        try {
            URI location = new URI(update.url);
            // This allows six requests: the first one plus up to five redirects.
            for (int redirect = 0; redirect <= 5; redirect++) {
                HttpsURLConnection connection = connect(location);
                try {
                    int code = connection.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String header = connection.getHeaderField("Location");
                        if (header == null) throw new IOException("Missing download");
                        // A relative Location is resolved against the current URL before it is
                        // checked.
                        URI next = location.resolve(header);
                        if (!allowedRedirect(location, next, update.version)) throw new IOException("Invalid download redirect");
                        location = next;
                        continue;
                    }
                    // A missing length reads as -1 and passes; the streaming limit in transfer
                    // still applies.
                    if (code != 200 || connection.getContentLengthLong() > MAX_PACKAGE) throw new IOException("Download unavailable");
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                        // The body is written and hashed in a single pass.
                        verifyBytes(input, output, update);
                    }
                    // Checks run before the rename, so a failing download never takes the
                    // archive's name.
                    verifyArchive(context, partial, update);
                    if (!partial.renameTo(archive)) throw new IOException("Cannot save update");
                    return;
                } finally { connection.disconnect(); }
            }
            throw new IOException("Too many download redirects");
        } finally { partial.delete(); }
    }
    // A GitHub release page (or an asset host) may only hand off to a GitHub asset host.
    static boolean allowedRedirect(URI current, URI next, String expected) {
        // A hop straight to an accepted download URL is allowed from any current URL.
        if (UpdateManifest.validDownload(next, expected)) return true;
        if (!UpdateManifest.https(next) || !UpdateManifest.https(current)) return false;
        // Example: the current URL is the github.com release path for this version and the next
        // one is on an asset host, so this returns true. An asset host may also hand off to
        // another asset host.
        boolean github = "github.com".equalsIgnoreCase(current.getHost()) && UpdateManifest.validDownload(current, expected);
        return (github || githubAssets(current)) && githubAssets(next);
    }
    private static boolean githubAssets(URI location) {
        String host = location.getHost();
        return "release-assets.githubusercontent.com".equalsIgnoreCase(host)
                || "objects.githubusercontent.com".equalsIgnoreCase(host)
                || "github-releases.githubusercontent.com".equalsIgnoreCase(host);
    }
    /**
     * Streams the whole package through SHA-256, optionally copying it to output. The size check
     * is skipped when sizeBytes is -1, which means absent.
     */
    static void verifyBytes(InputStream input, OutputStream output, UpdateManifest update) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = transfer(input, output, MAX_PACKAGE, digest);
        if (update.sizeBytes > 0 && size != update.sizeBytes) throw new IOException("Package size mismatch");
        // The computed digest is compared as a string with the manifest's lowercased digest.
        if (!Core.hex(digest.digest()).equals(update.sha256)) throw new IOException("Package digest mismatch");
    }
    /**
     * Copies in 32 KiB chunks and returns the byte count. The limit is checked before a chunk is
     * written, so no chunk that passes the limit reaches output.
     */
    private static long transfer(InputStream input, OutputStream output, long limit, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[32 << 10]; long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The thread is checked once per chunk. The InterruptedIOException stops prepare from
            // deleting and retrying.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += read;
            if (total > limit) throw new IOException("Update exceeds size limit");
            if (digest != null) digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
        }
        if (total == 0) throw new IOException("Empty update");
        return total;
    }
    /**
     * From API 28 the long version code is used; older releases only have the int field.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }
    /**
     * Compares the downloaded APK with the installed app. Package name, versionName and version
     * code must match the manifest, and the manifest code must be above the installed code.
     */
    static void verifyArchive(Context context, File archive, UpdateManifest update) throws Exception {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo downloaded = manager.getPackageArchiveInfo(archive.getAbsolutePath(), flags);
        if (downloaded == null || !installed.packageName.equals(downloaded.packageName)
                || !update.version.equals(downloaded.versionName) || update.code != code(downloaded)
                || !update.newerThan(code(installed))) throw new IOException("The package does not match the update");
        // Before API 28 the plain signature arrays are compared. From API 28 the current signers
        // are compared, along with the download's signing certificate history.
        boolean valid = Build.VERSION.SDK_INT < 28
                ? validSigner(installed.signatures, downloaded.signatures, null)
                : installed.signingInfo != null && downloaded.signingInfo != null
                && validSigner(installed.signingInfo.getApkContentsSigners(),
                downloaded.signingInfo.getApkContentsSigners(),
                downloaded.signingInfo.getSigningCertificateHistory());
        if (!valid) throw new IOException("The package signer does not match Camery");
    }
    // Same signer set, or a single rotated signer whose history contains the installed one.
    static boolean validSigner(Signature[] installed, Signature[] downloaded, Signature[] history) {
        if (installed == null || downloaded == null || installed.length == 0 || downloaded.length == 0) return false;
        HashSet<Signature> installedSigners = new HashSet<>(Arrays.asList(installed));
        HashSet<Signature> downloadedSigners = new HashSet<>(Arrays.asList(downloaded));
        // The sets ignore order and duplicates; a null entry rejects the whole comparison.
        if (installedSigners.contains(null) || downloadedSigners.contains(null)) return false;
        // Example: installed {A} and downloaded {B} with history [A, B] passes. Installed {A, B}
        // and downloaded {B} fails.
        return downloadedSigners.equals(installedSigners) || installed.length == 1 && downloaded.length == 1
                && history != null && Arrays.asList(history).contains(installed[0]);
    }
}
