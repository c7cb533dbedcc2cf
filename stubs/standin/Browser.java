/*
 * Stand-in for the phone's web browser: it fetches a page (GET, following redirects, through the
 * same host mapping and trust store as the app) on its own thread, as a browser app runs beside
 * the app, and tells its text and links; a camery:// link goes to the app as Android hands it over.
 */
package standin;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Browser {
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Browser() {}

    static void open(Phone phone, String address) {
        Thread browser = new Thread(() -> show(phone, address), "browser");
        browser.setDaemon(true);
        browser.start();
    }

    private static void show(Phone phone, String address) {
        if (address.startsWith("camery:")) {
            phone.events.add("Browser: opens the app with " + address);
            new Handler(Looper.getMainLooper()).post(() -> phone.toMain(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE)));
            return;
        }
        phone.events.add("Browser: " + address);
        phone.links.clear();
        try {
            String page = fetch(address, 0, phone);
            if (page == null) return;
            Matcher links = LINK.matcher(page);
            // Scripts and styles are only cut out of the text, never run, and forms are not shown;
            // a phone browser would run the page's JavaScript.
            StringBuilder text = new StringBuilder(page.replaceAll("(?is)<(script|style).*?</\\1>", " "));
            while (links.find()) {
                phone.links.add(URI.create(address).resolve(links.group(1).replace("&amp;", "&")).toString());
            }
            String plain = text.toString().replaceAll("(?s)<[^>]*>", " ").replace("&amp;", "&")
                    .replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
            if (!plain.isEmpty()) phone.events.add("  " + plain.replace("\n", "\n  "));
            for (int i = 0; i < phone.links.size(); i++) phone.events.add("  link " + (i + 1) + ": " + phone.links.get(i));
        } catch (IOException e) {
            phone.events.add("  the page could not be loaded: " + e.getMessage());
        }
    }

    private static String fetch(String address, int hops, Phone phone) throws IOException {
        if (address.startsWith("camery:")) {
            show(phone, address);
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        int status = connection.getResponseCode();
        String next = connection.getHeaderField("Location");
        // After eight redirects the body of the last redirect reply is shown as the page, where a
        // browser stops with a too-many-redirects error.
        if (status / 100 == 3 && next != null && hops < 8) {
            return fetch(URI.create(address).resolve(next).toString(), hops + 1, phone);
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        if (status >= 400) phone.events.add("  HTTP " + status);
        return body.toString(StandardCharsets.UTF_8);
    }
}
