/*
 * The system's part of one phone under Robolectric, shared by the phone stand-in program and the
 * tests: it starts the app's launcher activity (again once it has closed), keeps Robolectric's
 * clock following the real one from the real time, runs the services the app starts and stops,
 * answers permission requests, hands results to the pickers that the jobs use, takes the intents
 * the app sends out (links, shares, installs, settings screens) as the system and other apps
 * would, with the app stopped while another app is in front, and turns the screen off and on.
 */
package standin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    /** The phone's Google account, whose auth tokens the Drive stand-in accepts. */
    public static final String ACCOUNT = "camera.owner@example.com";
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    public final Application app;
    public final File data;
    public ActivityController<? extends Activity> main;
    /** Lines for the person using the phone: what the system did with the app's intents. */
    public final List<String> events = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The next permission request is refused. */
    public boolean deny;
    /** The other app in front of this one (browser, share sheet, installer, settings), or null. */
    public volatile String away;
    /** The last web page the stand-in browser showed: its links, for "go N". */
    public final List<String> links = java.util.Collections.synchronizedList(new ArrayList<>());
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final java.util.Set<Intent> taken = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private long real = System.nanoTime();

    private Phone(File data) {
        app = RuntimeEnvironment.getApplication();
        this.data = data;
        // The framework's wall clock is the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/drive.file", token(ACCOUNT));
        battery(80, false);
        // On Wi-Fi with internet, as the phones of this machine are.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        installTor();
    }

    /** The app's native library: a launcher of the Tor stand-in, as the package installer puts libtor.so. */
    private void installTor() {
        try {
            File library = new File(app.getFilesDir().getParentFile(), "lib");
            library.mkdirs();
            File tor = new File(library, "libtor.so");
            String launcher = new File(System.getProperty("java.home"), "bin/java").getPath();
            java.nio.file.Files.write(tor.toPath(), ("#!/bin/sh\nexec '" + launcher + "' -cp '"
                    + System.getProperty("java.class.path") + "' standin.TorStandIn \"$@\"\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            tor.setExecutable(true);
            app.getApplicationInfo().nativeLibraryDir = library.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Drive stand-in's bearer token for a Google account of this machine's phones. */
    public static String token(String account) {
        // The token is a fixed string built from the account name, unlike the tokens Google issues
        // through AccountManager.
        return "standin-google-" + account;
    }

    /** Starts the app as the launcher does, with its data folder for documents and received files. */
    public static Phone start(File data) {
        Phone phone = new Phone(data);
        phone.launch();
        phone.tick();
        return phone;
    }

    /** The launcher's tap: starts the app when it is closed, or brings it to the front. */
    public void launch() {
        toMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** True once the app's activity has finished (back on its first page), until it starts again. */
    public boolean closed() {
        return main != null && activity().isDestroyed();
    }

    /** Hands an intent to the app's activity as the system does: starting it, or to the front. */
    public void toMain(Intent intent) {
        if (main == null || closed()) {
            main = Robolectric.buildActivity(activityClass(intent), intent).setup();
        } else if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (away != null) main.restart();
            main.newIntent(intent);
            if (away != null) main.resume();
            away = null;
        } else {
            back();
        }
    }

    /** Another app comes to the front: the app's activity is paused and stopped. */
    private void leave(String other) {
        if (away == null && !closed()) main.pause().stop();
        away = other;
        events.add(other + " in front; back returns to the app");
    }

    /** Back from the other app in front: the app's activity starts and resumes again. */
    public void back() {
        if (away == null) return;
        away = null;
        main.restart().resume();
    }

    /** Turns the screen off or on, as the power button does. */
    public void screen(boolean on) {
        shadowOf(app.getSystemService(android.os.PowerManager.class)).turnScreenOn(on);
        events.add("Screen " + (on ? "on" : "off"));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true,
                    app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity activity() {
        return main.get();
    }

    public void battery(int percent, boolean charging) {
        BatteryManager manager = app.getSystemService(BatteryManager.class);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
        shadowOf(manager).setIsCharging(charging);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** One turn of the system: the clock catches up with real time and due work runs. */
    public void tick() {
        long now = System.nanoTime();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(now - real);
        if (elapsed > 0) {
            real += TimeUnit.MILLISECONDS.toNanos(elapsed);
            ShadowLooper.idleMainLooper(elapsed, TimeUnit.MILLISECONDS);
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        services();
        activities();
        if (main != null && activity().isFinishing() && !activity().isDestroyed()) {
            main.pause().stop().destroy();
            events.add("The app is closed; launch starts it again");
        }
    }

    /** Lets time run until the condition holds; false when the time is up first. */
    public boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            tick();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs work on its own thread, as the app's workers do, while time runs; its result. */
    public <T> T await(java.util.concurrent.Callable<T> work, long timeoutMillis) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        Thread thread = new Thread(task, "phone worker");
        thread.start();
        if (!until(task::isDone, timeoutMillis)) {
            thread.interrupt();
            throw new java.util.concurrent.TimeoutException("Still running after " + timeoutMillis + " ms");
        }
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Lets time run for that long. */
    public void run(long millis) {
        until(() -> false, millis);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private void services() {
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> running = services.remove(stop.getComponent().getClassName());
            if (running != null) running.destroy();
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null) {
                running = Robolectric.buildService(serviceClass(name), start).create();
                services.put(name, running);
            }
            // The start id is always 1 here, whereas Android gives each start of a service a new,
            // increasing start id.
            running.withIntent(start).startCommand(0, 1);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The permission dialog answers the request as the system does: with the activity's result. */
    private void permissions(Intent intent) {
        String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) {
            // Every permission in one request gets the same answer, while Android's dialog asks
            // the user about each one.
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (!deny) shadowOf(app).grantPermissions(asked[i]);
        }
        events.add((deny ? "Permission refused: " : "Permission allowed: ") + String.join(", ", asked));
        deny = false;
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void activities() {
        // Robolectric lists an activity's starts in both lists; each is taken once.
        for (ShadowActivity.IntentForResult asked;
             (asked = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            taken.add(asked.intent);
            if (asked.requestCode >= 0) picker(asked.intent);
            else started(asked.intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!taken.remove(intent)) started(intent);
        }
    }

    /** The pickers the jobs use answer as the user would pick. */
    private void picker(Intent intent) {
        if (PERMISSIONS.equals(intent.getAction())) {
            permissions(intent);
            return;
        }
        Intent result = null;
        if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            File folder = new File(data, "documents");
            folder.mkdirs();
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            File file = new File(folder, title == null ? "document" : title);
            // The answer is a file URI in the data folder, whereas Android's document picker
            // answers with a content URI from a documents provider.
            result = new Intent().setData(Uri.fromFile(file));
            events.add("Documents: new file " + file);
        } else if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity")
                || intent.hasExtra("allowableAccountTypes")) {
            // The account is chosen at once and is always ACCOUNT, whatever types or accounts the
            // intent allows, where Android shows the user a chooser of the accounts on the phone.
            result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
            events.add("Accounts: chose " + ACCOUNT);
        }
        if (result == null) {
            // Any other request for a result is answered as cancelled, where Android would open
            // the app that handles it or throw ActivityNotFoundException from the start call.
            events.add("No app answers " + intent);
            shadowOf(activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, result);
        }
    }

    private void started(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        String action = intent.getAction();
        Uri uri = intent.getData();
        if (PERMISSIONS.equals(action)) return;
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
                || uri != null && "camery".equals(uri.getScheme())) {
            toMain(intent);
        } else if (Intent.ACTION_SEND.equals(action)) {
            // The shared stream is copied into the received folder without a choice of target app,
            // unlike Android's share sheet, where the user picks which app receives it.
            receive(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            leave("Share sheet");
        } else if (Intent.ACTION_VIEW.equals(action) && uri != null && "content".equals(uri.getScheme())) {
            // Nothing is installed: the package is only read for its name and version and then
            // deleted, so the phone's packages stay as they were.
            install(uri);
            leave("Package installer");
        } else if (Intent.ACTION_VIEW.equals(action) && uri != null
                && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            leave("Browser");
            Browser.open(this, uri.toString());
        } else if (action != null && action.startsWith("android.settings.")) {
            events.add("Settings screen: " + action.substring("android.settings.".length())
                    + " (\"allow install\" or \"allow notifications\" there)");
            leave("Settings");
        } else {
            // An intent that no case here handles is only logged; on Android, starting an activity
            // that no app handles throws ActivityNotFoundException.
            events.add("No app answers " + intent);
        }
    }

    /** Follows link n (from 1) of the page the browser shows. */
    public void go(int n) {
        if (!"Browser".equals(away)) leave("Browser");
        Browser.open(this, links.get(n - 1));
    }

    /** The user allows unknown sources or notifications in the settings screen. */
    public void allow(String what) {
        if (what.startsWith("install")) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            events.add("Settings: installs from this app allowed");
        } else if (what.startsWith("notification")) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            events.add("Settings: notifications allowed");
        }
    }

    private void receive(Uri uri) {
        try {
            String name = displayName(uri);
            File folder = new File(data, "received");
            folder.mkdirs();
            File file = new File(folder, name);
            long size = copy(uri, file);
            events.add("Shared with another app: " + name + ", " + size + " bytes, saved in " + file);
        } catch (IOException | RuntimeException e) {
            events.add("Share failed: " + e);
        }
    }

    /** As the package installer: reads the package the app offers and tells what it is. */
    private void install(Uri uri) {
        try {
            File file = File.createTempFile("install", ".apk", data);
            long size = copy(uri, file);
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            events.add("Package installer: " + (info == null ? "not a package" : info.packageName + " "
                    + info.versionName + " (" + info.getLongVersionCode() + ")") + ", " + size + " bytes");
            file.delete();
        } catch (IOException | RuntimeException e) {
            events.add("Package installer failed: " + e);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }

    private long copy(Uri uri, File file) throws IOException {
        ContentResolver resolver = app.getContentResolver();
        long size = 0;
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; size += n) out.write(buffer, 0, n);
        }
        return size;
    }

    /** Ends the app as the system does when the phone is turned off. */
    public void quit() {
        for (ServiceController<? extends Service> running : services.values()) running.destroy();
        services.clear();
        if (closed()) return;
        if (away == null) main.pause().stop();
        main.destroy();
    }
}
