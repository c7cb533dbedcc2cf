/*
 * Publishes an update of the app for the update stand-in (OutsideServers), as the vendor would:
 *   stubs/publish VERSION_NAME VERSION_CODE [other]
 * The package is signed with the stand-in release key that PhonePackageManager gives the installed
 * app (release.p12 beside the outside servers' trust store, made at its first use and kept out of
 * git), or with another key when "other" is given.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;

public final class UpdatePublisher {
    private UpdatePublisher() {}

    /** The stand-in release key, made at its first use. */
    static synchronized KeyStore.PrivateKeyEntry releaseKey() throws Exception {
        File folder = new File(System.getProperty("standin.tls", "target/outside-servers/tls"));
        File file = new File(folder, "release.p12");
        if (!file.isFile()) {
            folder.mkdirs();
            KeyStore.PrivateKeyEntry made = newKey();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setEntry("release", made, new KeyStore.PasswordProtection(OutsideServers.PASSWORD.toCharArray()));
            File partial = File.createTempFile("release", ".p12", folder);
            try (OutputStream out = new FileOutputStream(partial)) {
                store.store(out, OutsideServers.PASSWORD.toCharArray());
            }
            // Another phone that made one first keeps its key.
            try {
                Files.move(partial.toPath(), file.toPath());
            } catch (java.nio.file.FileAlreadyExistsException e) {
                partial.delete();
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, OutsideServers.PASSWORD.toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry("release",
                new KeyStore.PasswordProtection(OutsideServers.PASSWORD.toCharArray()));
    }

    private static KeyStore.PrivateKeyEntry newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{
            OutsideServers.certificate("CN=Camery release key stand-in", pair, null)});
    }

    /**
     * Publishes an update in the update stand-in's folder: the app's manifest and resources packed
     * by aapt with that version, signed with the release key (or with another key, when other),
     * as descargas/camery/Camery-NAME.apk, and the feed updates/camery.json that tells of it.
     */
    public static File publish(File updates, String name, long code, boolean other) throws Exception {
        File folder = new File(updates, "descargas/camery");
        folder.mkdirs();
        File unsigned = File.createTempFile("unsigned", ".apk");
        File apk = new File(folder, "Camery-" + name + ".apk");
        try {
            // The package holds the manifest and resources alone, with no classes.dex, so it
            // carries a version but none of the app's code.
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                    "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "--version-code", String.valueOf(code), "--version-name", name, "--replace-version",
                    "-F", unsigned.getPath()).inheritIO().start();
            if (aapt.waitFor() != 0) throw new IOException("aapt failed");
            // JarSigner gives only a JAR (v1) signature, without the APK Signature Scheme v2 block
            // that apksigner adds, and the output is not zipaligned.
            JarSigner signer = new JarSigner.Builder(other ? newKey() : releaseKey())
                    .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build();
            try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) {
                signer.sign(zip, out);
            }
        } finally {
            unsigned.delete();
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha256 = java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        File feed = new File(updates, "updates/camery.json");
        feed.getParentFile().mkdirs();
        Files.write(feed.toPath(), new JSONObject().put("schemaVersion", 1).put("app", "camery")
                .put("status", "published").put("versionCode", code).put("versionName", name)
                .put("downloadUrl", "https://app-vendor.pages.example/descargas/camery/" + apk.getName())
                .put("sha256", sha256).put("sizeBytes", bytes.length)
                .put("changelog", new JSONObject().put("en", "Camery " + name + (other ? ", signed with another key." : ".")))
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return apk;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("stubs/publish VERSION_NAME VERSION_CODE [other]");
            System.exit(2);
        }
        File apk = publish(new File("target/outside-servers/updates"), args[0], Long.parseLong(args[1]),
                args.length > 2 && args[2].equals("other"));
        System.out.println("Published " + apk + " (" + apk.length() + " bytes) and its feed updates/camery.json");
    }
}
