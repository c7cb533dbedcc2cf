/*
 * Parses and checks the update feed's JSON, and holds the resulting release record in final
 * fields. An "unpublished" status gives a placeholder with code 0 and empty strings. A published
 * release must carry a positive integral code, a well-formed version, an accepted download URL and
 * a 64-digit hex digest. Its static checks are also used by UpdateDownload for redirects and by
 * UpdatePackage for file names.
 */
package com.quadanex.camery;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateManifest {
    /**
     * sizeBytes is -1 when the feed omits it; changelog may be null.
     */
    final long code; final String version, url, sha256; final long sizeBytes; final JSONObject changelog;
    private UpdateManifest(long code, String version, String url, String sha256, long sizeBytes, JSONObject changelog) {
        this.code = code; this.version = version; this.url = url; this.sha256 = sha256;
        this.sizeBytes = sizeBytes; this.changelog = changelog;
    }
    static UpdateManifest parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        // equals compares types, so schemaVersion must parse as the Integer 1; a string "1" fails.
        if (!Integer.valueOf(1).equals(json.opt("schemaVersion")) || !"camery".equals(json.opt("app")))
            throw new IOException("Unexpected update feed");
        if ("unpublished".equals(json.opt("status")))
            return new UpdateManifest(0, "", "", "", -1, null);
        Object rawCode = json.opt("versionCode");
        String version = json.optString("versionName", "");
        String download = json.optString("downloadUrl", "");
        String digest = json.optString("sha256", "");
        // Only Integer or Long pass, so a fractional versionCode is rejected.
        if (!"published".equals(json.opt("status")) || !(rawCode instanceof Integer || rawCode instanceof Long)
                || ((Number) rawCode).longValue() <= 0 || !validVersion(version)
                || !validDownload(new URI(download), version) || !digest.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Invalid update release");
        Object rawSize = json.opt("sizeBytes");
        // sizeBytes is optional, but when present it must be a positive integral number.
        if (json.has("sizeBytes") && (!(rawSize instanceof Integer || rawSize instanceof Long)
                || ((Number) rawSize).longValue() <= 0)) throw new IOException("Invalid package size");
        // The digest is lowercased to match UpdatePackage's [0-9a-f] pattern and the computed hex
        // string.
        return new UpdateManifest(((Number) rawCode).longValue(), version, download, digest.toLowerCase(Locale.ROOT),
                rawSize == null ? -1 : ((Number) rawSize).longValue(), json.optJSONObject("changelog"));
    }
    static boolean validVersion(String value) {
        // "2.4.1" and "1.2-beta.1" pass, while "2" and "1.2.3.4.5" fail. The ".." check rejects
        // suffixes such as "1.2-a..b" that the pattern alone would allow.
        return value != null && value.length() <= 64 && !value.contains("..")
                && value.matches("[0-9]+(?:[.][0-9]+){1,3}(?:-[A-Za-z0-9][A-Za-z0-9.-]*)?");
    }
    static boolean https(URI uri) {
        // The port must be absent or 443, with no user info and no fragment.
        return "https".equals(uri.getScheme()) && uri.getHost() != null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null;
    }
    static boolean validDownload(URI uri, String version) {
        if (!https(uri) || uri.getRawQuery() != null || !validVersion(version)) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        // For version 1.2.3 the file name is Camery-1.2.3.apk.
        String fileName = "Camery-" + version + ".apk";
        if (host.equals("github.com")) {
            // On github.com the path must be the exact release-download path for tag
            // camery-<version>.
            return ("/app-vendor/app-vendor/releases/download/camery-" + version + "/" + fileName).equals(path);
        }
        // The other accepted hosts need the fixed /descargas/camery/ path with the same file name.
        return (host.equals("app-vendor.pages.example") || host.equals("app-vendor.example") || host.equals("www.app-vendor.example"))
                && ("/descargas/camery/" + fileName).equals(path);
    }
    boolean newerThan(long installed) { return code > installed; }
    String notes(String language) {
        if (changelog == null) return "";
        // Falls back to "en", then to an empty string, and trims the result.
        String value = changelog.optString(language, changelog.optString("en", "")).trim();
        // A value over 1500 characters keeps its first 1499 plus an ellipsis, 1500 in all.
        return value.length() > 1500 ? value.substring(0, 1499) + "…" : value;
    }
}
