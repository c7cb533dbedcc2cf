/*
 * Stand-in for the outside servers whose addresses are fixed in the app: one HTTPS program on
 * 127.0.0.1:443 that tells them apart by host name. The phones reach it through the host mapping
 * in stubs/hosts (-Djdk.net.hosts.file) and trust it through the trust store it makes at its first
 * start (-Djavax.net.ssl.trustStore), so no address or check in the app changes. Its parts:
 *   relay.example                      the internet relay (InternetRelay)        RelayServer
 *   www.googleapis.com                 Google Drive v3 (Drive)                   DriveServer
 *   recordings.example                 the CloudDrive destination (CloudDrive)   DriveServer
 *   checkout.example                   the premium checkout (PremiumClient)      below
 *   app-vendor hosts, github.com       update files (UpdateDownload)             below
 *   auth.openai.com, api.openai.com    ChatGPT sign-in and vision                OpenAiServer
 * State lives in memory and in the data folder given at start. Start it with stubs/servers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutsideServers implements Closeable {
    /** Every name the app reaches; stubs/hosts maps each to 127.0.0.1. */
    static final String[] NAMES = {"relay.example", "www.googleapis.com", "recordings.example",
        "script.googleusercontent.com", "checkout.example", "app-vendor.pages.example", "app-vendor.example",
        "www.app-vendor.example", "github.com", "release-assets.githubusercontent.com",
        "objects.githubusercontent.com", "github-releases.githubusercontent.com", "auth.openai.com",
        "api.openai.com", "localhost"};
    static final String PASSWORD = "standin";
    static final SecureRandom RANDOM = new SecureRandom();

    final File data;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "outside server");
        thread.setDaemon(true);
        return thread;
    });
    final RelayServer relay = new RelayServer();
    final DriveServer drive;
    final OpenAiServer openai;
    /** The checkout's answer for every install; only a test's own call changes it. */
    private volatile String checkoutState = "free";

    private OutsideServers(File data) throws Exception {
        this.data = data;
        drive = new DriveServer(drive());
        openai = new OpenAiServer();
        // The JVM's own trust store names the certificate to serve, when it was given one.
        File tls = tls(System.getProperty("standin.tls") != null ? new File(System.getProperty("standin.tls"))
                : new File(data, "tls"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tls, "server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts all the parts; the data folder keeps the certificate, files and update folder. */
    public static OutsideServers start(File data) throws Exception {
        data.mkdirs();
        OutsideServers servers = new OutsideServers(data);
        servers.server.start();
        return servers;
    }

    @Override public void close() {
        server.stop(0);
        relay.close();
        pool.shutdownNow();
    }

    /** Where the Drive part keeps each account's folders and files. */
    public File drive() {
        return new File(data, "drive");
    }

    /** The folder whose files the update hosts serve (updates/camery.json, descargas/camery/...). */
    public File updates() {
        return new File(data, "updates");
    }

    /** A test may set what the checkout answers (never "premium": no licence is ever issued). */
    public void checkoutState(String state) {
        if ("premium".equals(state)) throw new IllegalArgumentException("The stand-in never sells Premium");
        checkoutState = state;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "target/outside-servers").getAbsoluteFile();
        start(data);
        System.out.println("Outside servers on https://127.0.0.1:443, data in " + data);
        System.out.println("Update files go in " + new File(data, "updates") + "; stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    /**
     * The folder with the servers' key and certificate (server.p12) and the trust store the phones
     * use (truststore.p12), made at the first start.
     */
    public static synchronized File tls(File folder) throws Exception {
        File trust = new File(folder, "truststore.p12");
        if (trust.isFile()) return folder;
        folder.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        GeneralName[] names = new GeneralName[NAMES.length + 1];
        for (int i = 0; i < NAMES.length; i++) names[i] = new GeneralName(GeneralName.dNSName, NAMES[i]);
        names[NAMES.length] = new GeneralName(GeneralName.iPAddress, "127.0.0.1");
        Certificate certificate = certificate("CN=Camery outside servers stand-in", pair, new GeneralNames(names));
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, null);
        server.setKeyEntry("server", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate});
        try (OutputStream out = new FileOutputStream(new File(folder, "server.p12"))) {
            server.store(out, PASSWORD.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("outside-servers", certificate);
        File partial = new File(folder, "truststore.p12.tmp");
        try (OutputStream out = new FileOutputStream(partial)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        Files.move(partial.toPath(), trust.toPath());
        return folder;
    }

    /** A self-signed certificate for 20 years, with the host names it serves when names is not null. */
    static Certificate certificate(String subject, KeyPair pair, GeneralNames names) throws Exception {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 20L * 365 * 86_400_000L), name, pair.getPublic());
        if (names != null) builder.addExtension(Extension.subjectAlternativeName, false, names);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getRawPath();
            switch (host) {
                case "relay.example": relay.handle(exchange, path); break;
                case "www.googleapis.com": drive.google(exchange, path); break;
                case "recordings.example": case "script.googleusercontent.com": drive.destination(exchange, path); break;
                case "checkout.example": checkout(exchange, path); break;
                case "auth.openai.com": openai.auth(exchange, path); break;
                case "api.openai.com": openai.api(exchange, path); break;
                case "app-vendor.pages.example": case "app-vendor.example": case "www.app-vendor.example":
                case "github.com": case "release-assets.githubusercontent.com": case "objects.githubusercontent.com":
                case "github-releases.githubusercontent.com":
                    // GitHub answers a release download on github.com with a redirect to a
                    // githubusercontent host. Here, every one of these hosts serves the file
                    // directly from the same updates folder, with no redirect.
                    updates(exchange, path);
                    break;
                default: send(exchange, 404, "text/plain", "No such site".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The checkout: device/start gives a checkout page address, whose page says that payments are
     * not taken here; device/status answers the current state, "free" unless a test set another,
     * and never a licence.
     */
    private void checkout(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/camery/premium-real/")) {
            page(exchange, 200, "Camery Premium", "<p>This is the stand-in of the checkout: payments are not"
                    + " taken here, and no subscription can be bought.</p>");
            return;
        }
        String bearer = bearer(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !bearer.matches("cp_[A-Za-z0-9_-]{43}")) {
            json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
        if (request.optInt("licenseFormat") != 3) {
            json(exchange, 426, new JSONObject().put("error", "update"));
        } else if (path.equals("/api/camery/live/device/start")) {
            String lang = request.optString("lang", "en");
            json(exchange, 200, new JSONObject().put("url", "https://checkout.example/camery/premium-real/?lang="
                    + (lang.matches("es|ca|en") ? lang : "en") + "#" + token(32)));
        } else if (path.equals("/api/camery/live/device/status")) {
            json(exchange, 200, new JSONObject().put("state", checkoutState).put("environment", "live")
                    .put("license", JSONObject.NULL).put("renewing", false));
        } else {
            json(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /**
     * A static host over the updates folder. With no feed file in it, the feed address answers
     * that no release is published, as the vendor's feed does between releases.
     */
    private void updates(HttpExchange exchange, String path) throws Exception {
        File root = updates().getCanonicalFile();
        File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            if (path.equals("/updates/camery.json")) {
                json(exchange, 200, new JSONObject().put("schemaVersion", 1).put("app", "camery")
                        .put("status", "unpublished"));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        send(exchange, 200, path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive",
                Files.readAllBytes(file.toPath()));
    }

    // Shared helpers ---------------------------------------------------------------------------

    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            values.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        return form(exchange.getRequestURI().getRawQuery());
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        send(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void page(HttpExchange exchange, int status, String title, String html) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset='utf-8'><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject object(byte[] body) throws IOException {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Not JSON", e);
        }
    }
}
