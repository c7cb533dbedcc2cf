/*
 * Builds every screen of the app inside one Activity, entirely from code: the role choice, the
 * camera-phone status and pairing screens, and the viewer's dashboard, live view, recordings,
 * playback, per-camera management, remote device settings and the grouped settings pages. Each
 * screen starts with screen(), which bumps gen, closes the previous screen's streams and rebuilds
 * the view tree; helpers such as line, btn, panel and settingRow then append to body. Delayed and
 * background callbacks capture gen and give up once it has moved on. Navigation state lives in
 * plain fields that are saved to and restored from the instance Bundle. Preference changes mark
 * localDirty and post one refreshLocal, which waits while any dialog from dialog() is still open.
 * The stored camera list is read and rewritten through findCamera, persistCam, saveCamField and
 * updateCam, which match entries by id and token.
 */
package com.quadanex.camery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
  /**
   * Returns the preferences object from Core.prefs; role, language, theme, per-camera keys and
   * every option on these pages are read and written through it.
   */
  SharedPreferences p() {
    return Core.prefs(this);
  }
  /**
   * Forwards the three text variants to Core.tr. Every call site passes them in the order Spanish,
   * Catalan, English.
   */
  String t(String e, String c, String s) {
    return Core.tr(this, e, c, s);
  }
  /**
   * Converts density-independent units to pixels, rounding to nearest by adding 0.5 before the int
   * cast. At density 2.625, 10 gives 26.25 + 0.5 = 26.75, which becomes 26.
   */
  int dp(float value) {
    return (int) (value * getResources().getDisplayMetrics().density + .5f);
  }
  /**
   * Returns the accepted, normalised text or throws CameraControl.Problem; editChecked keeps its
   * dialog open and shows the error text when it throws.
   */
  interface FieldValidator {
    String validate(String raw) throws CameraControl.Problem;
  }

  /**
   * page names the screen currently drawn and is empty before the first draw; restorePage,
   * refreshLocal, onResume and onBackPressed all switch on it. permissionAction holds the action
   * waiting for a permission result so permitted() knows what to continue.
   */
  String page = "", permissionAction = "";
  /**
   * settingsGroup is empty for the top-level settings list. The three origin fields remember which
   * page opened settings, manage or device settings, so Back and leaveSettings return there.
   */
  String settingsGroup = "", settingsOrigin = "", manageOrigin = "", deviceOrigin = "";
  /**
   * renderedRole is the stored role at the time of the last screen() call; comparing it with the
   * current preference shows that the role changed under an already drawn screen.
   */
  String deviceSection = "", renderedRole = "";
  /**
   * expanded is the advanced-options state shared by all settings groups, manageExpanded the same
   * for the manage page, and deviceAdvanced a copy kept while remoteDevice is absent.
   */
  boolean expanded, manageExpanded, deviceAdvanced;
  /**
   * firstPair is set when the camera role is newly taken, and cameraPage consumes it once to jump
   * straight to pairing. dark is recomputed by theme() on every screen.
   */
  boolean firstPair, dark, pendingCameraStart;
  /**
   * Set in onResume and cleared in onPause; the repeating timers stop re-posting while it is
   * false, and onResume redraws the pages that own them.
   */
  volatile boolean visible;
  /**
   * Theme colours resolved by theme() for the current light or dark mode; every helper below reads
   * them when it builds a view.
   */
  int bg, fg, sub, accent, card, soft, edge, danger, onAccent, ripple, warning;
  // Generation whose local UI still has to be redrawn, or -1 when up to date.
  int localDirty = -1;
  /**
   * Dialogs built through dialog() that are currently attached to a window; while it is non-empty,
   * refreshLocal postpones redraws of the local pages.
   */
  final Set<AlertDialog> localDialogs = new HashSet<>();
  /**
   * One shared Runnable instance, so the handler queue and the dialog-close path post the same
   * refresh and localDirty decides whether it still has work to do.
   */
  final Runnable updateLocal = this::refreshLocal;
  /**
   * Kept in a field so onDestroy can unregister the exact instance that onCreate registered.
   */
  final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanges =
      (prefs, key) -> localPreferenceChanged(key);
  /**
   * Recording name shown on the play page; it is saved so restore and leaveSettings can reopen the
   * same clip.
   */
  String viewingFile = "";
  /**
   * Camera JSON in focus for the live, records, play, manage and device settings pages. It is
   * saved only by id and looked up again on restore.
   */
  JSONObject selected;
  /**
   * Remote settings view for the device settings page; screen() copies its section and advanced
   * flag into the fields above before dropping it.
   */
  RemoteDeviceSettings remoteDevice;
  /**
   * Per-screen workers: stopStreams closes board and liveView and nulls them, so onResume must
   * rebuild the pages that use them.
   */
  Dashboard board;
  LiveView liveView;
  RecordingBrowser recordBrowser;
  ScanView scanner;
  /**
   * settingsCard is the card that consecutive settingRow calls share; any other helper that adds
   * to body sets it to null so the next row starts a new card.
   */
  LinearLayout root, body, settingsCard;
  ScrollView scroll;
  ImageView qr;
  TextView cameraStatus;
  File playing;
  Dialog full;
  Rooms rooms;

  /**
   * Main-thread handler for every delayed task here; onDestroy removes all of its callbacks.
   */
  Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Runs network and service calls off the main thread; results come back through ui.post and are
   * checked against gen. onDestroy shuts it down with interrupts.
   */
  ExecutorService pool = Executors.newCachedThreadPool();
  // Bumped on every screen change so stale callbacks can tell they are outdated.
  volatile int gen;
  /**
   * Dial of the pairing attempt in flight; stopStreams cancels it when the screen changes, and
   * learnOnPairing cancels it after a timeout.
   */
  Core.Dial pairingDiscovery;
  InternetCheck internetCheck;
  QuadaNexUpdater updater;

  /**
   * theme() runs before super.onCreate so setTheme takes effect before the window is created. The
   * intent handlers are tried in order and the first that consumes the intent wins; only if none
   * does is the saved page restored, and route() runs when there is no Bundle or restore declines.
   */
  @Override public void onCreate(Bundle s) {
    theme();
    super.onCreate(s);
    updater = new QuadaNexUpdater(this);
    p().registerOnSharedPreferenceChangeListener(preferenceChanges);
    if (!returnToAiSettings(getIntent())
        && !CameraPermissionRequest.fromIntent(this, getIntent())
        && !DriveSettings.consumeNotification(this, getIntent())
        && (s == null || !restorePage(s))) route();
  }

  /**
   * Writes the keys restorePage reads. The device section and advanced flag come from the live
   * remoteDevice when one exists, because the fields are only updated when screen() replaces it.
   */
  @Override protected void onSaveInstanceState(Bundle s) {
    super.onSaveInstanceState(s); Rooms.save(this, s);
    s.putString("page", page);
    s.putString("group", settingsGroup);
    if ("settings".equals(page) && "ai".equals(settingsGroup))
      ViewerAiSettings.save(this, s);
    s.putString("settingsOrigin", settingsOrigin);
    s.putString("manageOrigin", manageOrigin);
    s.putString("deviceOrigin", deviceOrigin);
    s.putString("deviceSection",
        remoteDevice == null ? deviceSection : remoteDevice.section());
    s.putBoolean("deviceAdvanced",
        remoteDevice == null ? deviceAdvanced : remoteDevice.advanced());
    // The role the page was drawn for; restorePage refuses a Bundle whose role no longer matches
    // the stored one.
    s.putString("pageRole", renderedRole);
    s.putBoolean("advanced", expanded);
    s.putBoolean("manageExpanded", manageExpanded);
    // Only the id is stored; restore finds the camera again in the current list, so a camera
    // removed meanwhile restores as null and the page checks below fall back to route().
    s.putString("selected", selected == null ? "" : selected.optString("id"));
    s.putString("viewingFile", viewingFile);
    if (recordBrowser != null && recordBrowser.matches(selected))
      recordBrowser.saveState(s);
    // Only the temporary file's name is kept; RecordingBrowser.cached resolves it again on
    // restore.
    if (playing != null) s.putString("playbackTemp", playing.getName());
    s.putString("permission", permissionAction);
    s.putBoolean("firstPair", firstPair);
  }

  /**
   * Linear search of the stored list that returns the first entry whose id matches. Null or empty
   * ids and entries that are not objects never match, and a miss returns null.
   */
  JSONObject findCamera(String id) {
    if (id == null || id.isEmpty()) return null;
    JSONArray cams = Core.cams(this);
    for (int i = 0; i < cams.length(); i++) {
      JSONObject c = cams.optJSONObject(i);
      if (c != null && id.equals(c.optString("id"))) return c;
    }
    return null;
  }

  /**
   * Returns true only after it has drawn a page, and false tells onCreate to route() instead.
   * Rooms gets the first chance. Each page case rechecks its preconditions against the current
   * state, because the Bundle may outlive them: scan needs the viewer role and a camera permission
   * that is still granted, pair needs a live Watch session whose code has not expired, and the
   * camera pages need a selected camera that still exists.
   */
  boolean restorePage(Bundle s) {
    if (Rooms.restore(this, s)) return true;
    if (s.containsKey("pageRole")
        && !s.getString("pageRole", "").equals(p().getString("role", "")))
      return false;
    selected = findCamera(s.getString("selected", ""));
    viewingFile = s.getString("viewingFile", "");
    playing = RecordingBrowser.cached(this, s.getString("playbackTemp", ""));
    // The browser state is restored only when the Bundle's historyCam id matches the selected
    // camera; otherwise recordings() builds a fresh browser later.
    if (selected != null && selected.optString("id").equals(s.getString("historyCam", ""))) {
      recordBrowser = new RecordingBrowser(this, selected);
      recordBrowser.restoreState(s);
    }
    settingsGroup = s.getString("group", "");
    settingsOrigin = s.getString("settingsOrigin", "");
    manageOrigin = s.getString("manageOrigin", "");
    // Unlike the other origins, a missing device origin defaults to the dashboard, which
    // onBackPressed also uses as its fallback.
    deviceOrigin = s.getString("deviceOrigin", "dashboard");
    deviceSection = s.getString("deviceSection", "");
    deviceAdvanced = s.getBoolean("deviceAdvanced");
    expanded = s.getBoolean("advanced");
    manageExpanded = s.getBoolean("manageExpanded");
    permissionAction = s.getString("permission", "");
    firstPair = s.getBoolean("firstPair");
    String role = p().getString("role", "");
    switch (s.getString("page", "")) {
      case "settings": drawSettings();
        if ("ai".equals(settingsGroup)) ViewerAiSettings.restore(this, s);
        return true;
      case "scan":
        if (!role.equals("viewer") || checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return false;
        scan();
        return true;
      // Both names restore to the add page; a pairing attempt that was in flight is not resumed.
      case "add": case "connecting":
        if (!role.equals("viewer")) return false;
        add();
        return true;
      case "pair":
        if (!role.equals("camera") || Watch.current == null
            || Watch.current.expires < SystemClock.elapsedRealtime()) return false;
        pairScreen();
        return true;
      case "live":
        if (selected == null || !role.equals("viewer")) return false;
        showLive();
        return true;
      case "records":
        if (selected == null || !role.equals("viewer")) return false;
        recordings();
        return true;
      case "play":
        if (selected == null || !role.equals("viewer")) return false;
        play(viewingFile);
        return true;
      case "manage":
        if (selected == null || !role.equals("viewer")) return false;
        renderManage(selected);
        return true;
      case "deviceSettings":
        if (selected == null || !role.equals("viewer")) return false;
        renderDeviceSettings(selected, deviceSection, deviceAdvanced);
        return true;
    }
    return false;
  }

  /**
   * Picks the screen from the intent and the stored role. An "id" extra, such as one from a
   * notification, opens that camera's playback, history or live view when the viewer role can
   * resolve it; otherwise the viewer gets the dashboard, the camera role the camera page, and no
   * role the home chooser.
   */
  void route() {
    if (CameraPermissionRequest.fromIntent(this, getIntent())) return;
    if (DriveSettings.consumeNotification(this, getIntent())) return;
    String role = p().getString("role", "");
    String bound = getIntent().getStringExtra("id");
    if (bound != null) {
      // Camera-role devices never resolve a bound id, so they fall through to their own page.
      selected = "viewer".equals(role) ? findCamera(bound) : null;
      if (getIntent().hasExtra("motionBinding")) {
        String binding =
            getIntent().getStringExtra("motionBinding");
        // A motion notification opens the camera only if its binding still matches
        // MotionInbox.binding and the viewer holds the "events" right; a mismatch clears selected
        // and the normal role page is shown.
        if (selected != null && MotionInbox.binding(selected).equals(binding)
            && Access.allowViewer(this, selected, "events"))
          MotionNotice.opened(this, getIntent());
        else selected = null;
        // Both extras are removed so later route() calls, for example after a role change, do not
        // reopen the same camera.
        getIntent().removeExtra("motionBinding");
      }
      getIntent().removeExtra("id");
      if (selected != null) {
        String requestedFile = getIntent().getStringExtra("file");
        // A named file wins over the history flag, which wins over live view; play() itself falls
        // back to recordings or live view when the clip is not allowed or its name has no time.
        if (requestedFile != null && !requestedFile.isEmpty()) play(requestedFile);
        else if (getIntent().getBooleanExtra("history", false)) recordings();
        else showLive();
        return;
      }
    }
    if (role.equals("viewer")) dashboard(); else if (role.equals("camera")) cameraPage();
    else home();
  }

  /**
   * setIntent comes first so route() reads the new extras. Without an "id" extra, and if no
   * handler consumes the intent, the current screen stays.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent);
    if (returnToAiSettings(intent)
        || CameraPermissionRequest.fromIntent(this, intent)
        || DriveSettings.consumeNotification(this, intent)) return;
    if (intent.hasExtra("id")) route();
  }

  /**
   * Handles only a VIEW intent with the exact return URI, and only for the viewer role. The data
   * is cleared so the same intent is not handled again. With nothing drawn yet it draws the AI
   * group with the dashboard as origin; if that group is already shown it is redrawn; otherwise
   * openSettings records the current page as origin.
   */
  private boolean returnToAiSettings(Intent intent) {
    if (!Intent.ACTION_VIEW.equals(intent.getAction())
        || !"camery://account/return".equals(intent.getDataString())
        || !"viewer".equals(p().getString("role", ""))) return false;
    intent.setData(null);
    if (page.isEmpty()) {
      settingsOrigin = "dashboard";
      settingsGroup = "ai";
      drawSettings();
    } else if (page.equals("settings") && settingsGroup.equals("ai")) {
      drawSettings();
    } else {
      openSettings("ai");
    }
    return true;
  }

  /**
   * gen is captured before refreshLocal, which may route or redraw; if it changed, a new screen
   * already exists and the per-page resume below is skipped.
   */
  @Override protected void onResume() {
    super.onResume(); visible = true;
    updater.resume();
    PremiumScreen.resume(this);
    refreshWatchPermissions();
    ViewerAiSettings.resume(this);
    CameraPermissionRequest.refresh(this);
    int gen = this.gen;
    // A role changed while paused forces refreshLocal to act even if no preference event was seen.
    if (!renderedRole.equals(p().getString("role", ""))) localDirty = this.gen;
    refreshLocal();
    if (this.gen != gen) return;
    // With a dialog open on a local page, the redraw is only marked so the dialog survives; the
    // dialog's detach listener posts it after the last one closes.
    if (!localDialogs.isEmpty()
        && (page.equals("camera") || page.equals("settings") || page.equals("pair"))) {
      localPreferenceChanged("deviceUiRevision");
    } else if (page.equals("deviceSettings") && remoteDevice != null) {
      remoteDevice.show();
    } else if (page.equals("live")) showLive();
    else if (page.equals("dashboard")) dashboard();
    else if (page.equals("camera")) cameraPage();
    else if (page.equals("pair")) {
      Watch pairing = Watch.current;
      if (pairing != null && !pairing.code.isEmpty()
          && pairing.expires >= SystemClock.elapsedRealtime()) pairScreen();
      else cameraPage();
    }
    else if (page.equals("settings") && (settingsGroup.equals("access") || settingsGroup.equals("cloud"))) drawSettings();
    else if ((page.equals("records") || page.equals("play")) && recordBrowser != null)
      recordBrowser.resume();
    else if (page.equals("scan") && scanner != null) scanner.resume();
  }

  /**
   * Closes the dashboard, live view, checks and discovery and pauses the scanner; onResume
   * rebuilds or resumes them.
   */
  @Override protected void onPause() {
    super.onPause(); visible = false;
    updater.pause();
    stopStreams();
    if (scanner != null) scanner.pause();
  }

  /**
   * Unregisters the preference listener. gen++ makes every captured owner check fail, removing the
   * handler callbacks stops the repeating timers, and shutdownNow interrupts pool tasks before
   * CameraStartup is told the activity is gone.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    p().unregisterOnSharedPreferenceChangeListener(preferenceChanges);
    gen++; ui.removeCallbacksAndMessages(null); stopStreams();
    pool.shutdownNow(); CameraStartup.destroyed(this);
  }

  /**
   * Closes whatever the current screen started. board and liveView are nulled, remoteDevice is
   * closed but left for screen() to read, and the record browser only cancels pending work so
   * recordings() and play() can reuse it.
   */
  void stopStreams() {
    Rooms.stop(this);
    if (remoteDevice != null) remoteDevice.close();
    if (pairingDiscovery != null) { pairingDiscovery.cancel(); pairingDiscovery = null; }
    if (internetCheck != null) {
      InternetCheck check = internetCheck; internetCheck = null; check.close();
    }
    if (board != null) { board.close(); board = null; }
    if (liveView != null) { liveView.close(); liveView = null; }
    if (recordBrowser != null) recordBrowser.cancelPending();
  }

  /**
   * Only role, lang and theme always count; deviceUiRevision and name count only while a
   * camera-role device shows its camera, settings or pair page. The first relevant key in a
   * generation sets localDirty to gen and posts the refresh, so a language change followed by a
   * theme change yields one redraw.
   */
  void localPreferenceChanged(String key) {
    if (key == null || isDestroyed()) return;
    boolean roleChanged = key.equals("role");
    boolean appearanceChanged = key.equals("lang") || key.equals("theme");
    boolean cameraUiChanged = renderedRole.equals("camera")
        && (page.equals("camera") || page.equals("settings") || page.equals("pair"))
        && (key.equals("deviceUiRevision") || key.equals("name"));
    if (!roleChanged && !appearanceChanged && !cameraUiChanged) return;
    if (localDirty == gen) return;
    localDirty = gen; ui.post(updateLocal);
  }

  /**
   * Runs only while visible and still dirty for the current generation. A role change dismisses
   * tracked dialogs, resets firstPair and expanded, and routes to the new role's page. Otherwise
   * only the settings, camera and pair pages are redrawn here; other pages keep their old text
   * until their next screen() call.
   */
  void refreshLocal() {
    if (!visible || localDirty != gen || isFinishing() || isDestroyed()) return;
    if (!renderedRole.equals(p().getString("role", ""))) {
      firstPair = false;
      expanded = false;
      for (AlertDialog d : new ArrayList<>(localDialogs)) d.dismiss();
      route();
      return;
    }
    // Open dialogs postpone the redraw until the last one is closed.
    if (!localDialogs.isEmpty()) return;
    // Cleared before drawing, because screen() also sets it to -1 and the page builders may call
    // localPreferenceChanged again for a later change.
    localDirty = -1;
    int top = scroll == null ? 0 : scroll.getScrollY();
    switch (page) {
      case "settings": drawSettings(); break;
      case "camera": cameraPage(); break;
      case "pair": pairScreen(); break;
      default: return;
    }
    // The scroll offset is reapplied after layout, and only if no newer screen has replaced this
    // ScrollView in the meantime.
    if (scroll != null) {
      ScrollView current = scroll;
      current.post(() -> {
        if (scroll == current) current.scrollTo(0, top);
      });
    }
  }

  /**
   * "auto" follows the system night-mode bit, while "dark" and "light" override it; each colour
   * field is chosen from its paired light or dark resource, and the matching activity style is
   * applied.
   */
  void theme() {
    String mode = p().getString("theme", "auto");
    int night = getResources().getConfiguration().uiMode &
        Configuration.UI_MODE_NIGHT_MASK;
    dark = mode.equals("dark") || (mode.equals("auto")
        && night == Configuration.UI_MODE_NIGHT_YES);
    bg = getColor(dark ? R.color.canvas_dark : R.color.canvas_light);
    fg = getColor(dark ? R.color.text_dark : R.color.text_light);
    sub = getColor(dark ? R.color.secondary_dark : R.color.secondary_light);
    accent = getColor(dark ? R.color.accent_dark : R.color.accent_light);
    card = getColor(dark ? R.color.card_dark : R.color.card_light);
    soft = getColor(dark ? R.color.soft_dark : R.color.soft_light);
    edge = getColor(dark ? R.color.edge_dark : R.color.edge_light);
    danger = getColor(dark ? R.color.danger_dark : R.color.danger_light);
    onAccent = getColor(dark ? R.color.on_accent_dark : R.color.on_accent_light);
    ripple = getColor(dark ? R.color.ripple_dark : R.color.ripple_light);
    warning = getColor(dark ? R.color.warning_dark : R.color.warning_light);
    setTheme(dark ? R.style.CameryDark : R.style.CameryLight);
  }
  /**
   * Starts every page. The remote device's section is saved before it is dropped, gen++
   * invalidates callbacks from the previous page, streams and the scanner are stopped,
   * renderedRole is updated, and the whole view tree is rebuilt with the current theme colours.
   */
  void screen(String newPage, String title) {
    if (full != null) full.dismiss(); if (remoteDevice != null) {
      deviceSection = remoteDevice.section(); deviceAdvanced = remoteDevice.advanced();
    }
    gen++; stopStreams(); remoteDevice = null; stopScan(); page = newPage;
    renderedRole = p().getString("role", ""); localDirty = -1; settingsCard = null;
    theme();
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(bg);
    // From API 35 the window draws behind the system bars, so root pads itself by the bar and
    // cutout insets.
    if (Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener((v, i) -> {
      Insets s = i.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      v.setPadding(s.left, s.top, s.right, s.bottom);
      return i;
    });
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    // The | binds tighter than ?:, so light mode sets both light-bar flags together and dark mode
    // clears them.
    getWindow().getDecorView().setSystemUiVisibility(
        dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    setContentView(root);
    // The dashboard and live pages get a 1200 dp content cap, and every other page 680 dp.
    boolean wide = newPage.equals("dashboard") || newPage.equals("live");
    // Caps the content width on large screens.
    LinearLayout shell = new LinearLayout(this) {
      @Override protected void onMeasure(int ws, int hs) {
        // The shell takes the smaller of the offered width and the cap. On a 1280 dp wide tablet
        // at density 2, 2560 px are offered and a settings page is forced to exactly 1360 px.
        int w = Math.min(MeasureSpec.getSize(ws), dp(wide ? 1200 : 680));
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
      }
    };
    shell.setOrientation(LinearLayout.VERTICAL); root.addView(shell, -1, -1);

    // Wider side padding of 30 dp from 600 dp screen width, otherwise 20 dp.
    int padding = dp(getResources().getConfiguration().screenWidthDp >= 600 ? 30 : 20);
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(padding, dp(4), padding, dp(2)); shell.addView(top, -1, -2);
    // Top-level pages show the app mark where the others show a Back button that calls
    // onBackPressed.
    boolean home = newPage.equals("dashboard") || newPage.equals("camera")
        || newPage.equals("home");
    if (home) {
      ImageView mark = new ImageView(this);
      mark.setImageResource(R.drawable.icon);
      mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      top.addView(mark, dp(30), dp(30));
    }
    else iconButton(top, R.drawable.nav_back, t("Volver", "Torna", "Back"), this::onBackPressed);
    StudioCredits.header(this, top, home);
    // Settings and device settings get no settings shortcut in their own top bar.
    if (!newPage.equals("settings") && !newPage.equals("deviceSettings")) iconButton(top, R.drawable.nav_settings,
        t("Ajustes", "Ajustos", "Settings"), this::settings);
    top.setMinimumHeight(dp(56));

    scroll = new ScrollView(this);
    scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
    // Height 0 with weight 1 lets the scroll area fill whatever height the top bar leaves.
    shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(padding, dp(14), padding, dp(28)); scroll.addView(body);
    // Every page starts with its title as a large heading, marked as an accessibility heading from
    // API 28.
    TextView heading = text(title, 32, true);
    heading.setLetterSpacing(-.035f);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    heading.setPadding(0, dp(2), 0, dp(16)); body.addView(heading, -1, -2);
    if (Build.VERSION.SDK_INT >= 28) root.setAccessibilityPaneTitle(title);
  }
  /**
   * Draws the icon tinted in the text colour inside a 48 dp square; the label serves as both
   * spoken description and tooltip.
   */
  void iconButton(LinearLayout parent, int resId, String label, Runnable action) {
    ImageButton button = new ImageButton(this);
    button.setImageDrawable(glyph(resId, fg, 23));
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setBackground(pressable(bg, 0, 16));
    button.setContentDescription(label); button.setTooltipText(label);
    button.setOnClickListener(v -> action.run());
    parent.addView(button, dp(48), dp(48));
  }

  /**
   * Sizes are in sp, the default unit of setTextSize; font padding is removed so the paddings set
   * by callers give the spacing.
   */
  TextView text(String s, int size, boolean bold) {
    TextView v = new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(fg);
    v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); v.setTypeface(Typeface.create("sans-serif", bold
        ? Typeface.BOLD : Typeface.NORMAL)); v.setIncludeFontPadding(false);
    v.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); return v;
  }
  /**
   * Secondary-colour paragraph added to body; it ends the current settings card.
   */
  void line(String s) {
    settingsCard = null;
    TextView v = text(s, 15, false); v.setTextColor(sub);
    v.setLineSpacing(dp(2), 1) ; v.setPadding(dp(2), dp(9), dp(2), dp(9));
    body.addView(v, -1, -2);
  }
  GradientDrawable shape(int color) { return surface(color, 0, 16); }
  /**
   * A stroke colour of 0 means no border; any other value draws a 1 dp border in that colour, and
   * the radius is given in dp.
   */
  GradientDrawable surface(int color, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color); d.setCornerRadius(dp(radius));
    if (stroke != 0) d.setStroke(dp(1), stroke); return d;
  }
  /**
   * Ripple in the theme ripple colour over a surface; with no mask layer the ripple is bounded by
   * that surface.
   */
  RippleDrawable pressable(int color, int stroke, int radius) {
    return new RippleDrawable(ColorStateList.valueOf(ripple),
        surface(color, stroke, radius), null);
  }
  /**
   * Adds a full-width button to body with an 8 dp top gap and returns it so callers can restyle or
   * move it, as homeIcon, liveAction and disclosure do. Primary buttons use the accent fill, the
   * others a bordered card.
   */
  Button btn(String s, boolean primary, Runnable action) {
    settingsCard = null;
    Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setGravity(Gravity.CENTER);
    b.setTextSize(16); b.setLetterSpacing(0);
    b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    b.setTextColor(primary ? onAccent : fg);
    b.setBackground(pressable(primary ? accent : card, primary ? 0 : edge, 14));
    b.setStateListAnimator(null);
    b.setMinHeight(dp(52)); b.setPadding(dp(14), dp(11), dp(14), dp(11));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.topMargin = dp(8); body.addView(b, p);
    b.setOnClickListener(v -> action.run()); return b;
  }
  /**
   * Adds a rounded, bordered card container to body and returns it for callers to fill; it also
   * ends the current settings card.
   */
  LinearLayout panel() {
    settingsCard = null;
    LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(16), dp(15), dp(16), dp(15)); l.setBackground(surface(card, edge, 20));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(6);
    body.addView(l, p); return l;
  }
  /**
   * mutate() keeps the tint from affecting other users of the same drawable resource, and explicit
   * bounds are required by setCompoundDrawables.
   */
  Drawable glyph(int resId, int color, int size) {
    Drawable d = getDrawable(resId).mutate();
    d.setTint(color); d.setBounds(0, 0, dp(size), dp(size));
    return d;
  }

  /**
   * Puts a 28 dp glyph at the start of a button, tinted to stand out on the accent fill or on a
   * card.
   */
  void homeIcon(Button b, int resId, boolean primary) {
    b.setPadding(dp(18), dp(10), dp(18), dp(10));
    b.setCompoundDrawables(glyph(resId, primary ? onAccent : accent, 28), null, null, null);
  }

  /**
   * Moves a button that btn() placed in body into a row as one equal-width share, with a 24 dp
   * icon above its text.
   */
  void liveAction(LinearLayout row, Button b, int resId) {
    body.removeView(b); b.setTextSize(15); b.setMinWidth(0);
    b.setPadding(dp(3), dp(10), dp(3), dp(8)); b.setTextColor(fg);
    b.setBackground(pressable(card, edge, 16));
    b.setCompoundDrawables(null, glyph(resId, accent, 24), null, null);
    b.setCompoundDrawablePadding(dp(6));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
    p.setMargins(dp(3), 0, dp(3), 0); row.addView(b, p);
  }
  void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
  /**
   * Falls back to the exception's class name when it carries no message.
   */
  void error(Exception e) {
    toast(t("No se pudo completar", "No s\u2019ha pogut completar", "Could not complete")
        + ": " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
  }
  /**
   * Dialogs get their own themed context, and a fixed app language is applied as a locale override
   * so system strings such as the OK button match it. The anonymous Builder tracks each dialog it
   * creates in localDialogs while its window is attached.
   */
  AlertDialog.Builder dialog() {
    int theme = dark ? R.style.CameryDialogDark : R.style.CameryDialogLight;
    ContextThemeWrapper base = new ContextThemeWrapper(this, theme);
    String language = p().getString("lang", "auto");
    if (!language.equals("auto")) {
      Configuration configuration = new Configuration();
      configuration.setLocales(new LocaleList(Locale.forLanguageTag(language)));
      base.applyOverrideConfiguration(configuration);
    }
    // Tracks open dialogs so local redraws wait until they are closed.
    return new AlertDialog.Builder(base, theme) {
      @Override public AlertDialog create() {
        AlertDialog result = super.create();
        result.getWindow().getDecorView().addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
              @Override public void onViewAttachedToWindow(View view) {
                localDialogs.add(result);
              }

              @Override public void onViewDetachedFromWindow(View view) {
                localDialogs.remove(result);
                // When the last tracked dialog closes and a redraw is pending for this generation,
                // the deferred refresh is posted now.
                if (localDialogs.isEmpty() && localDirty == gen) ui.post(updateLocal);
              }
            });
        return result;
      }
    };
  }

  String cancelLabel() {
    return t("Cancelar", "Cancel\u00b7la", "Cancel");
  }
  /**
   * Takes the dialog's context so the field picks up the dialog theme and locale.
   */
  EditText input(Context context, String value, String hint) {
    EditText field = new EditText(context); field.setSingleLine(true);
    field.setTextSize(17); field.setTextColor(fg); field.setHintTextColor(sub);
    field.setHint(hint); field.setText(value); field.setMinHeight(dp(48)); return field;
  }
  /**
   * Trimming never throws, so the empty error text is never shown.
   */
  void edit(String title, String value, Consumer<String> done) {
    editChecked(title, value, String::trim, "", done);
  }
  /**
   * DeviceSettingsService.cameraName decides what passes; the error text promises 1 to 80
   * characters.
   */
  void editCameraName(String title, String value, Consumer<String> done) {
    editChecked(title, value, DeviceSettingsService::cameraName,
        t("Usa de 1 a 80 caracteres para el nombre",
            "Fes servir entre 1 i 80 car\u00e0cters per al nom",
            "Use 1 to 80 characters for the name"), done);
  }
  /**
   * DeviceSettingsService.relayHost decides what passes; the error text asks for a host or IP
   * address with no port.
   */
  void editRelay(String title, String value, Consumer<String> done) {
    editChecked(title, value, DeviceSettingsService::relayHost,
        t("Introduce un nombre de servidor o una direcci\u00f3n IP, sin puerto",
            "Introdueix un nom de servidor o una adre\u00e7a IP, sense port",
            "Enter a hostname or IP address without a port"), done);
  }
  private void editChecked(
      String title, String value, FieldValidator validator,
      String errorText, Consumer<String> done) {
    // Records the generation that opened the dialog, so Save does nothing after the page has
    // changed.
    int owner = gen;
    AlertDialog.Builder builder = dialog();
    LinearLayout l = new LinearLayout(builder.getContext()); l.setPadding(dp(24), dp(12), dp(24), 0);
    EditText i = input(builder.getContext(), value, title);
    i.setSelectAllOnFocus(true);
    l.addView(i, -1, -2);
    AlertDialog d = builder.setTitle(title).setView(l)
      .setPositiveButton(t("Guardar", "Desa", "Save"), null)
      .setNegativeButton(cancelLabel(), null).create();
    // Replaces the default click handler so invalid input keeps the dialog open.
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // If the page or the role changed while the dialog was open, it closes without calling done,
      // so results never land on a screen they were not meant for.
      if (gen != owner || !renderedRole.equals(p().getString("role", ""))) {
        d.dismiss();
        return;
      }
      try {
        // done receives the validator's result, not the raw text; a throw leaves the dialog open
        // with the error on the field.
        String accepted = validator.validate(i.getText().toString());
        d.dismiss(); done.accept(accepted);
      } catch (CameraControl.Problem invalid) {
        i.setError(errorText);
        i.requestFocus();
      }
    }));
    d.show();
  }
  /**
   * Reports the index of the tapped item; callers map it back into their own value arrays.
   */
  void choose(String title, String[] values, IntConsumer done) {
    dialog().setTitle(title).setItems(values, (d, which) -> done.accept(which)).show();
  }

  /**
   * First-run chooser. The viewer choice stores the role at once, while the camera choice goes
   * through request("watch"), which stores the role only after camera permission is granted.
   */
  void home() {
    screen("home", t("\u00bfC\u00f3mo usar\u00e1s este m\u00f3vil?",
        "Com far\u00e0s servir aquest m\u00f2bil?", "How will you use this phone?"));
    roleChoice(R.drawable.monitor, t("Ver mis c\u00e1maras", "Veure les meves c\u00e0meres", "View my cameras"),
        t("Ver el directo y las grabaciones.", "Veure el directe i les gravacions.", "Watch live video and recordings."),
        true, () -> { p().edit().putString("role", "viewer").apply(); dashboard(); });
    // The subtitle depends on Remote.enabled: internet viewing when it is on, local network only
    // when it is off.
    roleChoice(R.drawable.camera, t("Usar como c\u00e1mara", "Fer servir com a c\u00e0mera", "Use as camera"),
        Remote.enabled(this) ? t("Vigilar este espacio y verlo por Internet.", "Vigilar aquest espai i veure\u2019l per Internet.", "Monitor this space and view it over the internet.")
            : t("Vigilar este espacio en la red local.", "Vigilar aquest espai a la xarxa local.", "Monitor this space on your local network."),
        false, () -> request("watch"));
  }

  /**
   * Builds a tall tappable card with a badge icon, title, subtitle and chevron. The primary card
   * uses accent colours; the labels are hidden from accessibility so the row speaks title and
   * subtitle as one button.
   */
  void roleChoice(int iconResId, String title, String subtitle, boolean primary, Runnable open) {
    LinearLayout row = new LinearLayout(this);
    int textColor = primary ? onAccent : fg;
    int secondary = primary
        ? getColor(dark ? R.color.on_accent_secondary_dark : R.color.on_accent_secondary_light)
        : sub;
    row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(88));
    row.setPadding(dp(16), dp(15), dp(14), dp(15));
    row.setBackground(pressable(primary ? accent : card, primary ? 0 : edge, 18));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.topMargin = dp(8); body.addView(row, cp);
    ImageView icon = new ImageView(this);
    icon.setImageDrawable(glyph(iconResId, primary ? textColor : accent, 25));
    icon.setScaleType(ImageView.ScaleType.CENTER);
    icon.setBackground(surface(primary ? getColor(dark
        ? R.color.accent_badge_dark : R.color.accent_badge_light) : soft, 0, 13));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(icon, dp(44), dp(44));
    LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
    labels.setPadding(dp(14), 0, dp(4), 0);
    labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    TextView h = text(title, 17, true); h.setTextColor(textColor); labels.addView(h);
    TextView s = text(subtitle, 14, false); s.setTextColor(secondary);
    s.setPadding(0, dp(4), 0, 0); labels.addView(s);
    ImageView chevron = new ImageView(this);
    chevron.setImageDrawable(glyph(R.drawable.nav_forward, primary ? textColor : sub, 16));
    chevron.setScaleType(ImageView.ScaleType.CENTER);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron, dp(21), dp(24));
    accessibleButton(row, title + ". " + subtitle, open);
  }

  /**
   * Makes a plain view act as a focusable button and report the Button class, so screen readers
   * announce it as a button.
   */
  void accessibleButton(View view, String label, Runnable action) {
    view.setContentDescription(label);
    view.setFocusable(true);
    view.setOnClickListener(source -> action.run());
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(
          View source, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(source, info);
        info.setClassName(Button.class.getName());
      }
    });
  }
  /**
   * Builds the permission list for the action and drops those already granted; if nothing is
   * missing, permitted() runs at once, otherwise the system prompt uses request code 2. "watch" on
   * API 33 or later asks for camera, microphone and notifications; "scan" asks only for camera.
   */
  void request(String action) {
    permissionAction = action; ArrayList<String> missing = new ArrayList<>();
    if (action.equals("watch") || action.equals("scan")) missing.add(Manifest.permission.CAMERA);
    if (action.equals("watch") || action.equals("talk")) missing.add(Manifest.permission.RECORD_AUDIO);
    if (Build.VERSION.SDK_INT >= 33 && (action.equals("watch") || action.equals("alerts")))
      missing.add(Manifest.permission.POST_NOTIFICATIONS);
    missing.removeIf(permission -> checkSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED);
    if (missing.isEmpty()) permitted(); else requestPermissions(missing.toArray(
        new String[0]), 2);
  }
  /**
   * permitted() runs whatever the user answered; it rechecks the grants that matter for each
   * action.
   */
  @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    super.onRequestPermissionsResult(code, p, r);
    if (code == 2) permitted();
    refreshWatchPermissions();
  }

  /**
   * Lets a running camera session react to changed grants, but only while this activity is visible
   * and the device is in the camera role.
   */
  private void refreshWatchPermissions() {
    Watch watch = Watch.current;
    if (visible && watch != null && "camera".equals(p().getString("role", "")))
      watch.refreshForegroundPermissions(this);
  }

  /**
   * The action is cleared first so a repeated result cannot continue it twice. Watch and scan stop
   * with a toast if the camera permission is still missing, while the microphone is not required.
   * firstPair is true only when the device was not already a camera, so the first start goes
   * straight to pairing. Alerts are stored as on and the service started only when notifications
   * are allowed or not needed before API 33.
   */
  void permitted() {
    String granted = permissionAction; permissionAction = ""; if (
        granted.equals("watch") || granted.equals("scan")) {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        toast(t("Se necesita permiso de c\u00e1mara", "Cal perm\u00eds de c\u00e0mera", "Camera permission required")); return; }
    }
    if (granted.equals("watch")) {
      firstPair = !p().getString("role", "").equals("camera");
      p().edit().putString("role", "camera").apply();
      CameraStartup.start(this);
      cameraPage();
    }
    else if (granted.equals("scan")) scan();
    else if (granted.equals("talk")) { if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) toast(t("Mant\u00e9n pulsado Hablar", "Mant\u00e9n premut Parla", "Hold Talk")); }
    else if (granted.equals("alerts")) {
      if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) { p().edit().putBoolean("alerts", true).apply(); startForegroundService(new Intent(this, Alerts.class)); if (page.equals("settings")) settings(); }
    }
  }

  /**
   * Viewers are redirected to the dashboard, and a pending firstPair goes to pairing once. The
   * status card shows three states: no Watch session, a session paused, or active monitoring.
   * Which buttons appear depends on them: resume appears only while paused, pause only while
   * active, and start only when there is no session.
   */
  void cameraPage() {
    if ("viewer".equals(p().getString("role", ""))) {
      dashboard();
      return;
    }
    Watch serviceState = Watch.current;
    if (serviceState != null && firstPair) { firstPair = false; pairScreen(); return; }
    screen("camera", Core.cameraName(this));
    boolean monitoring = serviceState != null;
    boolean active = monitoring && serviceState.monitoringActive();
    final Watch watchState = serviceState;
    LinearLayout state = panel(); state.setPadding(dp(20), dp(20), dp(20), dp(18));
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    state.addView(row, -1, -2);
    ImageView badge = new ImageView(this);
    badge.setImageDrawable(glyph(R.drawable.camera, active ? accent : sub, 26));
    badge.setScaleType(ImageView.ScaleType.CENTER);
    badge.setBackground(surface(active ? soft : bg, 0, 15));
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(badge, dp(52), dp(52));
    LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
    labels.setPadding(dp(14), 0, 0, 0);
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    cameraStatus = text(active ? t("Vigilancia activa", "Vigil\u00e0ncia activa", "Monitoring active")
        : monitoring ? t("Vigilancia en pausa", "Vigil\u00e0ncia en pausa", "Monitoring paused")
        : t("Vigilancia detenida", "Vigil\u00e0ncia aturada", "Monitoring stopped"), 20, true);
    labels.addView(cameraStatus);
    if (monitoring) {
      TextView note = text(active
              ? t("Puedes apagar la pantalla", "Pots apagar la pantalla", "You can turn the screen off")
              : t("La c\u00e1mara sigue conectada a tus visores", "La c\u00e0mera continua connectada als teus visors", "The camera stays connected to your viewers"),
          14, false);
      note.setTextColor(sub);
      note.setPadding(0, dp(4), 0, 0);
      labels.addView(note);
    }
    View separator = new View(this);
    separator.setBackgroundColor(edge);
    LinearLayout.LayoutParams so = new LinearLayout.LayoutParams(-1, dp(1));
    so.setMargins(0, dp(18), 0, dp(12)); state.addView(separator, so);
    TextView battery = text("", 15, false);
    battery.setCompoundDrawablesRelative(glyph(R.drawable.nav_battery, sub, 22), null, null, null);
    battery.setCompoundDrawablePadding(dp(9));
    state.addView(battery, -1, -2);
    String failureTitle = t("Problema de vigilancia", "Problema de vigil\u00e0ncia", "Monitoring issue");
    TextView failure = text(failureTitle + " \u00b7 " + t("Ver detalles", "Veure els detalls", "View details"),
        14, true); failure.setTextColor(danger); failure.setMinHeight(dp(48));
    // The failure row opens a dialog with the text in Watch.failure; the timer below hides the row
    // while that text is empty.
    accessibleButton(failure, failure.getText().toString(), () -> dialog().setTitle(failureTitle)
        .setMessage(Watch.failure).setPositiveButton(android.R.string.ok, null).show());
    state.addView(failure, -1, -2);
    InternetAccessView.add(this); DriveSettings.pendingBanner(this);
    CameraPermissionRequest.row(this);
    if (monitoring) {
      if (!active) btn(t("Reanudar vigilancia", "Repr\u00e8n la vigil\u00e0ncia", "Resume monitoring"), true,
          () -> setLocalMonitoring(watchState, true));
      btn(t("Vincular visor", "Vincula un visor", "Pair a viewer"), active, () -> {
      watchState.renew(); pairScreen(); });
      if (active) btn(t("Pausar vigilancia", "Posa la vigil\u00e0ncia en pausa", "Pause monitoring"), false,
          () -> setLocalMonitoring(watchState, false));
      btn(t("Finalizar sesi\u00f3n de c\u00e1mara", "Finalitza la sessi\u00f3 de c\u00e0mera", "End camera session"), false,
          () -> confirmEndCamera(watchState));
    } else btn(t("Iniciar vigilancia", "Inicia la vigil\u00e0ncia", "Start monitoring"), true, () -> request("watch"));
    int owner = gen;
    final boolean rendered = active;
    // Refreshes the battery line; redraws the page once the service state changes.
    new Runnable() { @Override public void run() {
      if (Main.this.gen != owner) return;
      if (serviceState != Watch.current
          || (serviceState != null && rendered != serviceState.monitoringActive())) {
        localPreferenceChanged("deviceUiRevision");
        return;
      }
      int percent = Core.battery(Main.this);
      String level = t("Bater\u00eda", "Bateria", "Battery") + "  "
          + (percent < 0 || percent > 100 ? "\u2014" : percent + " %");
      BatteryManager battManager = getSystemService(BatteryManager.class);
      if (battManager != null && battManager.isCharging())
        level += " \u00b7 " + t("Cargando", "S\u2019est\u00e0 carregant", "Charging");
      battery.setText(level); battery.setTextColor(percent >= 0 && percent <= 20 ? warning : sub);
      failure.setVisibility(Watch.failure.isEmpty()? View.GONE : View.VISIBLE);
      if (visible) ui.postDelayed(this, rendered ? 15_000 : 1_000);
    } }.run();
  }

  /**
   * Ends the session only if the dialog still refers to the current Watch instance. The redraw
   * waits 400 ms so the service can finish stopping, and runs only if the page was not replaced
   * meanwhile.
   */
  private void confirmEndCamera(Watch session) {
    dialog().setTitle(t("\u00bfFinalizar sesi\u00f3n de c\u00e1mara?",
        "Vols finalitzar la sessi\u00f3 de c\u00e0mera?", "End the camera session?"))
        .setMessage(t("Los visores se desconectar\u00e1n. Para volver a conectarlos, inicia la vigilancia en este m\u00f3vil.",
            "Els visors es desconnectaran. Per tornar-los a connectar, inicia la vigil\u00e0ncia en aquest m\u00f2bil.",
            "Your viewers will disconnect. To reconnect them, start monitoring on this phone."))
        .setNegativeButton(cancelLabel(), null)
        .setPositiveButton(t("Finalizar sesi\u00f3n", "Finalitza la sessi\u00f3", "End session"),
            (dialog, which) -> {
              if (Watch.current != session) return;
              stopService(new Intent(this, Watch.class));
              int owner = gen;
              ui.postDelayed(() -> {
                if (gen == owner) localPreferenceChanged("deviceUiRevision");
              }, 400);
            }).show();
  }

  /**
   * The state change runs on the pool and is skipped if the session was replaced. The redraw or
   * error is shown only if the same page is still visible.
   */
  void setLocalMonitoring(Watch session, boolean monitoring) {
    int owner = gen;
    pool.execute(() -> {
      try {
        if (session != Watch.current) return;
        session.setMonitoringActive(monitoring);
        ui.post(() -> {
          if (visible && gen == owner) localPreferenceChanged("deviceUiRevision");
        });
      } catch (Exception failure) {
        ui.post(() -> {
          if (visible && gen == owner) error(failure);
        });
      }
    });
  }

  /**
   * Maps a settings group id to its page title; an unknown or empty id gives the plain settings
   * title.
   */
  String groupName(String group) {
    switch (group) {
      case "camera": return t("C\u00e1mara", "C\u00e0mera", "Camera");
      case "detection": return t("Detecci\u00f3n y horarios", "Detecci\u00f3 i horaris", "Detection and schedules");
      case "recording": return t("Grabaci\u00f3n", "Gravaci\u00f3", "Recording");
      case "cloud": return t("Copia en Google Drive", "C\u00f2pia a Google Drive", "Google Drive backup");
      case "access": return t("Conexi\u00f3n y visores", "Connexi\u00f3 i visors", "Connection and viewers");
      case "appearance": return t("Idioma y apariencia", "Idioma i aparen\u00e7a", "Language and appearance");
      case "alerts": return t("Avisos", "Avisos", "Alerts");
      case "ai": return ViewerAiSettings.title(this);
      case "premium": return PremiumScreen.title(this);
      case "about": return t("Acerca de", "Quant a", "About");
      default: return t("Ajustes", "Ajustos", "Settings");
    }
  }

  /**
   * The origin is recorded only when entering from outside settings, so moving between groups
   * keeps the page that first opened settings. Advanced options start collapsed in each group.
   */
  void openSettings(String group) {
    if (!page.equals("settings")) settingsOrigin = page;
    settingsGroup = group; expanded = false; drawSettings();
  }

  /**
   * Inside a group, Back returns to the top-level list. From the list it returns to the recorded
   * origin when that page can still be drawn; otherwise it routes by role.
   */
  void leaveSettings() {
    if (!settingsGroup.isEmpty()) {
      openSettings(""); return;
    }
    expanded = false;
    switch (settingsOrigin) {
      case "live": if (selected != null) { showLive(); return; } break;
      case "records": if (selected != null) { recordings(); return; } break;
      case "play": if (!viewingFile.isEmpty() && selected != null) { play(viewingFile); return; } break;
      case "manage": if (selected != null) { renderManage(selected); return; } break;
      case "deviceSettings": if (selected != null) {
        renderDeviceSettings(selected, deviceSection, deviceAdvanced);
        return;
      } break;
      case "add": case "connecting": add(); return;
      case "scan": scan(); return;
      case "pair": if (Watch.current != null && !Watch.current.code.isEmpty()
          && Watch.current.expires >= SystemClock.elapsedRealtime()) { pairScreen(); return; } break;
    }
    route();
  }

  void settings() {
    if (!page.equals("settings")) openSettings("");
    else drawSettings();
  }

  /**
   * A settings page drawn for a role that has since changed routes away instead. The AI and
   * premium groups are only for viewers, and any other role falls back to the top-level list.
   */
  void drawSettings() {
    if (page.equals("settings") && !renderedRole.equals(p().getString("role", ""))) {
      route(); return;
    }
    if (("ai".equals(settingsGroup) || "premium".equals(settingsGroup))
        && !"viewer".equals(p().getString("role", ""))) settingsGroup = "";
    screen("settings", groupName(settingsGroup));
    switch (settingsGroup) {
      case "camera": cameraOptions(); break;
      case "detection": detectionOptions(); break;
      case "recording": recordingOptions(); break;
      case "cloud": DriveSettings.rows(this); break;
      case "access": accessOptions(); break;
      case "appearance": appearanceOptions(); break;
      case "alerts": alertOptions(); break;
      case "ai": ViewerAiSettings.rows(this); break;
      case "premium": PremiumScreen.rows(this); break;
      case "about": StudioCredits.rows(this); updater.rows(); break;
      default: controls(); break;
    }
  }

  /**
   * Small heading above a group of rows; it also ends the current settings card.
   */
  void section(String title) {
    settingsCard = null;
    TextView v = text(title, 14, true); v.setTextColor(sub);
    v.setPadding(dp(4), dp(12), dp(4), dp(6));
    if (Build.VERSION.SDK_INT >= 28) v.setAccessibilityHeading(true);
    body.addView(v, -1, -2);
  }

  /**
   * Plain row with no icon and no warning colour.
   */
  void setting(String name, String value, Runnable open) {
    settingRow(name, value, 0, false, open);
  }

  /**
   * Top-level group row whose action opens that group with its icon.
   */
  void group(String id, int resId) {
    settingRow(groupName(id), "", resId, false, () -> openSettings(id));
  }

  // Consecutive rows share one card until another element resets settingsCard.
  void settingRow(
      String name, String value, int iconResId, boolean destructive, Runnable open) {
    // The first row creates a new bordered card in body, and later rows get a 1 dp divider inset
    // further on the start side when they have an icon. The row's ripple uses a white rounded
    // shape only as a mask, so nothing is drawn until the row is pressed. A non-empty value
    // appears as a second line and is spoken after the name.
    final String spoken = name;
    if (settingsCard == null) {
      settingsCard = new LinearLayout(this);
      settingsCard.setOrientation(LinearLayout.VERTICAL);
      settingsCard.setBackground(surface(card, edge, 18));
      settingsCard.setClipToOutline(true); settingsCard.setPadding(dp(1), dp(1), dp(1), dp(1));
      LinearLayout.LayoutParams cardPosition = new LinearLayout.LayoutParams(-1, -2);
      cardPosition.topMargin = dp(3); body.addView(settingsCard, cardPosition);
    } else {
      View separator = new View(this); separator.setBackgroundColor(edge);
      LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(-1, dp(1));
      divider.setMarginStart(dp(iconResId == 0 ? 14 : 54)); divider.setMarginEnd(dp(14));
      settingsCard.addView(separator, divider);
    }
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(new RippleDrawable(
        ColorStateList.valueOf(ripple), null, surface(Color.WHITE, 0, 12)));
    row.setMinimumHeight(dp(54)); row.setPadding(dp(14), dp(12), dp(14), dp(12));
    settingsCard.addView(row, -1, -2);
    if (iconResId != 0) {
      ImageView icon = new ImageView(this);
      icon.setImageDrawable(glyph(iconResId, accent, 20));
      icon.setScaleType(ImageView.ScaleType.CENTER);
      icon.setBackground(surface(soft, 0, 10));
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams iconPosition = new LinearLayout.LayoutParams(dp(34), dp(34));
      iconPosition.setMarginEnd(dp(12)); row.addView(icon, iconPosition);
    }
    LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    TextView label = text(name, 16, false); if (destructive) label.setTextColor(danger);
    labels.addView(label, -1, -2);
    if (!value.isEmpty()) {
      TextView current = text(value, 14, false); current.setTextColor(sub);
      current.setPadding(0, dp(3), 0, 0); labels.addView(current, -1, -2);
    }
    ImageView chevron = new ImageView(this);
    chevron.setImageDrawable(glyph(R.drawable.nav_forward, destructive ? danger : sub, 16));
    chevron.setScaleType(ImageView.ScaleType.CENTER);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron, dp(26), dp(24));
    labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    accessibleButton(row, value.isEmpty() ? spoken : spoken + ", " + value, open);
  }

  /**
   * Advanced-options toggle restyled as a flat text link with an up or down arrow; it ends the
   * current card.
   */
  Button disclosure(boolean open, Runnable toggle) {
    settingsCard = null;
    Button b = btn(t("Opciones avanzadas", "Opcions avan\u00e7ades", "Advanced options"), false, toggle);
    b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); b.setBackground(pressable(bg, 0, 12)); b.setPadding(dp(4),
        dp(10), dp(8), dp(10)); b.setTextColor(accent);
    disclosureState(b, open); return b;
  }

  /**
   * Shows the open or closed arrow and reports the state, as a state description from API 30 or
   * appended to the content description before that. A matching expand or collapse accessibility
   * action is mapped to a click; because the delegate captures open, it is replaced on every
   * toggle.
   */
  void disclosureState(Button button, boolean open) {
    button.setCompoundDrawablesRelative(null, null, glyph(
        open ? R.drawable.nav_up : R.drawable.nav_down, accent, 18), null);
    String state = t(open ? "desplegadas" : "plegadas",
        open ? "desplegades" : "plegades", open ? "expanded" : "collapsed");
    if (Build.VERSION.SDK_INT >= 30) button.setStateDescription(state);
    else button.setContentDescription(button.getText() + ", " + state);
    button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(
          View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.addAction(open ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
            : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
      }

      @Override public boolean performAccessibilityAction(
          View view, int action, Bundle args) {
        if (action == (open ? AccessibilityNodeInfo.ACTION_COLLAPSE
            : AccessibilityNodeInfo.ACTION_EXPAND)) return view.performClick();
        return super.performAccessibilityAction(view, action, args);
      }
    });
  }

  // Rows added by render appear below the toggle and are removed again when it collapses.
  void advanced(Runnable render) {
    Button toggle = disclosure(expanded, () -> {});
    int retained = body.getChildCount();
    toggle.setOnClickListener(v -> {
      expanded = !expanded;
      settingsCard = null;
      if (expanded) render.run();
      else if (body.getChildCount() > retained)
        body.removeViews(retained, body.getChildCount() - retained);
      disclosureState(toggle, expanded);
    });
    if (expanded) render.run();
  }

  /**
   * The camera role lists the monitoring groups and the viewer role the viewer groups, and both
   * get appearance and about. Without a role there are no advanced options.
   */
  void controls() {
    String role = p().getString("role", "");
    if (role.equals("camera")) {
      section(t("Vigilancia", "Vigil\u00e0ncia", "Monitoring"));
      group("camera", R.drawable.camera);
      group("detection", R.drawable.nav_detection);
      group("recording", R.drawable.recordings);
      group("cloud", R.drawable.nav_cloud);
      group("access", R.drawable.nav_access);
    } else if (role.equals("viewer")) {
      section(t("Visor", "Visor", "Viewer"));
      group("alerts", R.drawable.nav_alerts);
      group("ai", R.drawable.nav_ai);
      group("premium", R.drawable.nav_premium);
    }
    section(t("Este dispositivo", "Aquest dispositiu", "This device"));
    group("appearance", R.drawable.nav_appearance);
    group("about", R.drawable.nav_about);
    if (!role.isEmpty()) advanced(() -> {
      if (role.equals("camera")) trialOption();
      setting(t("Cambiar funci\u00f3n del m\u00f3vil", "Canvia la funci\u00f3 del m\u00f2bil", "Change device role"),
        role.equals("camera") ? groupName("camera") : t("Visor", "Visor", "Viewer"), () -> {
          if (role.equals("viewer")) ViewerAiAccount.disconnect(this);
          stopService(new Intent(this, Watch.class));
          stopService(new Intent(this, Alerts.class));
          p().edit().remove("role").putBoolean("alerts", false).apply();
          firstPair = false; expanded = false; home();
        });
    });
  }

  void appearanceOptions() {
    String language = t("Idioma", "Idioma", "Language");
    String[] codes = {"auto", "ca", "es", "en"};
    String[] labels = {t("Del m\u00f3vil", "Del m\u00f2bil", "Device language"), "Catal\u00e0", "Castellano", "English"};
    // An unknown stored code gives indexOf -1, which max turns into 0, so the first label is
    // shown.
    int index = Math.max(0, Arrays.asList(codes).indexOf(p().getString("lang", "auto")));
    setting(language, labels[index], () -> choose(language, labels, selection -> {
      p().edit().putString("lang", codes[selection]).apply(); settings();
    }));
    String theme = t("Apariencia", "Aparen\u00e7a", "Appearance");
    String[] themes = {"auto", "light", "dark"};
    String[] themeLabels = {t("Del m\u00f3vil", "Del m\u00f2bil", "Device theme"), t("Claro", "Clar", "Light"), t("Oscuro", "Fosc", "Dark")};
    int modeIndex = Math.max(0, Arrays.asList(themes).indexOf(p().getString("theme", "auto")));
    setting(theme, themeLabels[modeIndex], () -> choose(theme, themeLabels, selection -> {
      p().edit().putString("theme", themes[selection]).apply(); settings();
    }));
  }

  /**
   * Stored quality is 320, 640 or 1280. Any other value, for example 800, is labelled Balanced. A
   * running session is told to apply a new choice at once.
   */
  void cameraOptions() {
    String name = t("Nombre de la c\u00e1mara", "Nom de la c\u00e0mera", "Camera name");
    setting(name, Core.cameraName(this), () -> editCameraName(name, Core.cameraName(this), value -> {
      p().edit().putString("name", value).apply(); settings();
    }));
    String quality = t("Calidad de v\u00eddeo", "Qualitat de v\u00eddeo", "Video quality");
    int[] values = {320, 640, 1280};
    String[] labels = {t("Ahorro de bater\u00eda", "Estalvi de bateria", "Battery saver"), t("Equilibrada", "Equilibrada", "Balanced"), t("Alta", "Alta", "High")};
    int index = p().getInt("quality", 640) == 320 ? 0 : p().getInt("quality", 640) == 1280 ? 2 : 1;
    setting(quality, labels[index], () -> choose(quality, labels, selection -> {
      p().edit().putInt("quality", values[selection]).apply();
      if (Watch.current != null) Watch.current.setQuality();
      settings();
    }));
  }

  void detectionOptions() {
    CaptureSettings.detection(this);
    advanced(() -> {
      CaptureSettings.detectionAdvanced(this);
      String sensitivity = t("Sensibilidad al movimiento", "Sensibilitat al moviment", "Motion sensitivity");
      int[] values = {75, 35, 15};
      String[] labels = {t("Baja", "Baixa", "Low"), t("Media", "Mitjana", "Medium"), t("Alta", "Alta", "High")};
      // Larger stored values mean lower sensitivity: 50 shows Low, 35 Medium and 20 High, while
      // choosing stores 75, 35 or 15.
      int index = p().getInt("sensitivity", 35) > 35 ? 0 : p().getInt("sensitivity", 35) == 35 ? 1 : 2;
      setting(sensitivity, labels[index], () -> choose(sensitivity, labels, selection -> {
        p().edit().putInt("sensitivity", values[selection]).apply(); settings();
      }));
    });
  }

  void recordingOptions() {
    CaptureSettings.recording(this);
    advanced(() -> {
      String storage = t("Espacio para grabaciones", "Espai per a gravacions", "Recording storage");
      int[] values = {128, 512, 1024, 4096};
      String[] labels = {"128 MiB", "512 MiB", "1 GiB", "4 GiB"};
      int size = p().getInt("storageMiB", 512);
      // Sizes from 1024 MiB are shown in whole GiB by integer division, so 4096 shows "4 GiB" and
      // a stored 1536 would show "1 GiB".
      setting(storage, size >= 1024 ? (size / 1024) + " GiB" : size + " MiB", () -> choose(storage, labels, selection -> {
        p().edit().putInt("storageMiB", values[selection]).apply(); settings();
      }));
    });
  }

  String onOff(boolean enabled) {
    return t(enabled ? "Activado" : "Desactivado", enabled ? "Activat" : "Desactivat", enabled ? "On" : "Off");
  }

  /**
   * Changing the Tor fallback or the legacy relay republishes the remote settings on the pool,
   * passing whether a camera session is running, and redraws the group.
   */
  void accessOptions() {
    InternetAccessView.add(this);
    setting(t("Visores e invitados", "Visors i convidats", "Viewers and guests"),
        "", () -> ViewerAccess.show(this));
    advanced(() -> {
      String fallback = t("Conexi\u00f3n alternativa por Tor", "Connexi\u00f3 alternativa per Tor", "Tor fallback");
      boolean torEnabled = Remote.legacyFallback(this);
      setting(fallback, onOff(torEnabled),
        () -> { p().edit().putBoolean("remoteTorFallback", !torEnabled).apply();
          pool.execute(() -> Remote.publish(this, Watch.current != null)); settings(); });
      String customRelay = t("Servidor propio de versiones anteriores",
          "Servidor propi de versions anteriors", "Legacy custom server");
      String relay = p().getString("relay", "");
      setting(customRelay, relay, () -> editRelay(customRelay, relay, value -> {
          p().edit().putString("relay", value).apply();
          pool.execute(() -> Remote.publish(this, Watch.current != null));
          settings();
       }));
      settingRow(t("Revocar todos los visores", "Revoca tots els visors", "Revoke all viewers"), "",
          0, true, () -> ViewerAccess.revokeAll(this));
    });
  }

  /**
   * If the test is armed or running, the row offers to stop it. Otherwise it needs an active
   * monitoring session before offering to start.
   */
  void trialOption() {
    String title = t("Prueba de autonom\u00eda \u00b7 8 h", "Prova d\u2019autonomia \u00b7 8 h", "Battery test \u00b7 8 h");
    setting(title, BatteryTrial.report(this), () -> {
      if (trialActive()) {
        dialog().setTitle(t("\u00bfDetener la prueba de autonom\u00eda?",
                "Vols aturar la prova d\u2019autonomia?", "Stop the battery test?"))
            .setMessage(BatteryTrial.report(this))
            .setPositiveButton(t("Detener prueba", "Atura la prova", "Stop test"), (d, w) -> {
              BatteryTrial.stop(this); settings(); }).setNegativeButton(cancelLabel(), null).show();
        return;
      }
      final Watch watch = Watch.current;
      if (watch == null || !watch.monitoringActive()) { toast(t("Inicia primero la vigilancia", "Inicia primer la vigil\u00e0ncia", "Start monitoring first")); return; }
      dialog().setTitle(title).setMessage(t("Desconecta el cargador y bloquea la pantalla. Camery medir\u00e1 el consumo durante ocho horas de vigilancia.",
              "Desconnecta el carregador i bloqueja la pantalla. Camery mesurar\u00e0 el consum durant vuit hores de vigil\u00e0ncia.",
              "Unplug and lock the phone. Camery will measure battery use during eight hours of monitoring."))
          .setPositiveButton(t("Iniciar prueba", "Inicia la prova", "Start test"), (d, w) -> {
            // The conditions are checked again when the user confirms, since the session could
            // have stopped or a test started while the dialog was open.
            if (watch == Watch.current && watch.monitoringActive() && !trialActive()) { BatteryTrial.start(this); BatteryTrial.sample(this); } settings(); })
          .setNegativeButton(cancelLabel(), null).show();
    });
  }

  /**
   * A trial counts as active in the "armed" and "running" states only.
   */
  private boolean trialActive() {
    String state = p().getString("trial", "");
    return state.equals("armed") || state.equals("running");
  }

  /**
   * Turning alerts off happens at once, while turning them on goes through the notification
   * permission flow in request("alerts").
   */
  void alertOptions() {
    String alerts = t("Avisos de movimiento y bater\u00eda", "Avisos de moviment i bateria", "Motion and battery alerts");
    boolean enabled = p().getBoolean("alerts", false);
    setting(alerts, onOff(enabled), () -> {
      if (enabled) { p().edit().putBoolean("alerts", false).apply(); stopService(new Intent(this, Alerts.class)); settings(); }
      else request("alerts"); });
    advanced(() -> {
      String threshold = t("Umbral de bater\u00eda baja", "Llindar de bateria baixa", "Low battery threshold");
      String[] values = {"10 %", "20 %", "30 %"};
      setting(threshold, p().getInt("threshold", 20) + " %", () -> choose(threshold, values, selection -> {
        // The threshold is derived from the list position: index 0, 1 and 2 store 10, 20 and 30.
        p().edit().putInt("threshold", (selection + 1) * 10).apply(); settings();
      }));
    });
  }

  /**
   * Stores the remote flag and republishes on the pool; an open pairing screen is redrawn so its
   * code reflects the change.
   */
  void setRemote(boolean enabled) {
    p().edit().putBoolean("remoteEnabled", enabled).apply();
    pool.execute(() -> Remote.publish(this, Watch.current != null)); if (page.equals("pair")) pairScreen();
  }

  /**
   * Closes any previous check first, so only one is ever open.
   */
  void testInternet(JSONObject camera) {
    if (internetCheck != null) internetCheck.close();
    internetCheck = new InternetCheck(this, camera); internetCheck.show();
  }
  void drive() { DriveSettings.drive(this); }

  /**
   * Drive results are handled first. Request code 65 finishes or cancels a clip export depending
   * on whether a destination was chosen.
   */
  @Override protected void onActivityResult(int r, int res, Intent d) {
    super.onActivityResult(r, res, d);
    if (DriveSettings.activityResult(this, r, res, d)) return;
    if (r == 65) {
      if (res == RESULT_OK && d != null && d.getData() != null) {
        ClipTransfer.save(this, d.getData());
      } else {
        ClipTransfer.cancelSave(this);
      }
    }
  }

  /**
   * Builds the JSON that the QR code carries, always with version, local host and one-time code.
   * Bridge, onion and relay entries are added only when remote access is on and the value is not
   * empty, and the session id goes with the bridge or relay entry.
   */
  String pairing(Watch requestedSession) throws Exception {
    JSONObject pairing = new JSONObject().put("v", 1)
        .put("host", Core.local(this)).put("code", requestedSession.code);
    if (Remote.enabled(this)) {
      String bridge = InternetRelay.invitation(this);
      if (!bridge.isEmpty()) {
        pairing.put("bridge", bridge).put("id", requestedSession.id);
      }
      String onion = Remote.address(this);
      if (!onion.isEmpty()) {
        pairing.put("onion", onion);
      }
      String relay = p().getString("relay", "");
      if (!relay.isEmpty()) {
        pairing.put("relay", relay).put("id", requestedSession.id);
      }
    }
    return pairing.toString();
  }

  /**
   * Without a session it shows the camera page. Until the session accepts connections, a waiting
   * line is shown and the screen redraws itself every 500 ms.
   */
  void pairScreen() {
    if ("viewer".equals(p().getString("role", ""))) {
      dashboard();
      return;
    }
    Watch pairingSession = Watch.current;
    if (pairingSession == null) { cameraPage(); return; }
    screen("pair", t("Vincular c\u00e1mara", "Vincula la c\u00e0mera", "Pair camera"));
    if (!pairingSession.accepting) {
      line(t("Preparando conexi\u00f3n segura\u2026", "Preparant la connexi\u00f3 segura\u2026", "Preparing secure connection\u2026"));
      int owner = gen;
      ui.postDelayed(() -> { if (gen == owner && visible) pairScreen(); }, 500);
      return;
    }
    try {
      String codeJson = pairing(pairingSession);
      // The bridge actually encoded in the QR code is remembered, so the countdown can redraw once
      // an invitation becomes available later.
      String presentedBridge = new JSONObject(codeJson).optString("bridge");
      final Bitmap code = PairingQr.encode(this, codeJson);
      LinearLayout codeCard = panel(); codeCard.setGravity(Gravity.CENTER_HORIZONTAL);
      codeCard.setPadding(dp(16), dp(16), dp(16), dp(15));
      qr = new ImageView(this); qr.setImageBitmap(code);
      ((BitmapDrawable) qr.getDrawable()).setFilterBitmap(false);
      qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
      qr.setContentDescription(t("C\u00f3digo de vinculaci\u00f3n", "Codi de vinculaci\u00f3", "Pairing code"));
      // The code is at most 304 dp, otherwise the screen width less 80 dp, and never under 128 dp.
      int edge = Math.min(dp(304), getResources().getDisplayMetrics().widthPixels - dp(80));
      codeCard.addView(qr, -1, Math.max(dp(128), edge));
      TextView hint = text(t("Escan\u00e9alo desde el visor", "Escaneja\u2019l des del visor", "Scan from the viewer"), 15, false);
      hint.setTextColor(sub); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(10), 0, 0);
      codeCard.addView(hint, -1, -2);
      InternetAccessView.add(this); LinearLayout manualCard = panel(); manualCard.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView label = text(t("C\u00f3digo manual", "Codi manual", "Manual code"), 14, false); label.setTextColor(sub);
      label.setGravity(Gravity.CENTER); manualCard.addView(label);
      // Puts a space after every four characters except at the end, so "0123456789abcdef" shows as
      // "0123 4567 89ab cdef".
      TextView oneTime = text(pairingSession.code.replaceAll("(.{4})(?!$)", "$1 "), 20, true);
      oneTime.setGravity(Gravity.CENTER); oneTime.setTypeface(Typeface.MONOSPACE,
          Typeface.BOLD); oneTime.setTextIsSelectable(true);
      oneTime.setPadding(0, dp(5), 0, dp(6)); manualCard.addView(oneTime, -1, -2);
      TextView address = text(Core.local(this), 15, false); address.setTextColor(sub);
      address.setTextIsSelectable(true); address.setGravity(Gravity.CENTER);
      manualCard.addView(address);
      TextView status = text("", 14, false); status.setTextColor(sub);
      status.setGravity(Gravity.CENTER); status.setPadding(0, dp(12), 0, dp(4));
      body.addView(status, -1, -2);
      btn(t("Nuevo c\u00f3digo", "Codi nou", "New code"), false, () -> {
        pairingSession.refreshCode(); pairScreen(); });
      int owner = gen;
      String expires = t("El c\u00f3digo caduca en ", "El codi caduca d\u2019aqu\u00ed a ", "Code expires in ");
      // Counts down the code validity; redraws once an internet invitation becomes available.
      new Runnable() { @Override public void run() {
        if (gen != owner) return; long remaining = pairingSession.expires - SystemClock.elapsedRealtime();
        if (Watch.current != pairingSession || pairingSession.code.isEmpty() || remaining <= 0) { cameraPage(); return; }
        if (visible && Remote.enabled(Main.this)
            && presentedBridge.isEmpty()
            && !InternetRelay.invitation(Main.this).isEmpty()) {
              pairScreen();
              return;
            }
        long seconds = (remaining + 999) / 1000; status.setText(expires + String.format(Locale.ROOT, "%d:%02d",
            seconds / 60, seconds % 60));
        if (visible) ui.postDelayed(this, 1_000);
      } }.run();
    } catch (Exception e) { error(e); }
  }

  /**
   * Starts the alerts service only while visible, with alerts on and at least one paired camera.
   */
  void dashboard() {
    screen("dashboard", t("Mis c\u00e1maras", "Les meves c\u00e0meres", "My cameras"));
    board = new Dashboard(this); board.show();
    if (visible && p().getBoolean("alerts", false) && Core.cams(this).length() > 0)
      startForegroundService(new Intent(this, Alerts.class));
  }

  String deviceSettingsTitle() {
    return t("Ajustes del m\u00f3vil c\u00e1mara",
        "Ajustos del m\u00f2bil c\u00e0mera",
        "Camera phone settings");
  }

  /**
   * Either the device settings right or the camera control right is enough.
   */
  boolean canOpenDeviceSettings(JSONObject camera) {
    return Access.allowViewer(this, camera, "deviceSettings")
        || Access.allowViewer(this, camera, "cameraControl");
  }

  /**
   * Records the page to return to and opens at the default section, collapsed.
   */
  void openDeviceSettings(JSONObject camera) {
    if (camera == null) return;
    deviceOrigin = page;
    renderDeviceSettings(camera, "", false);
  }

  /**
   * Also used by restore and Back, with the section and advanced state saved earlier.
   */
  void renderDeviceSettings(
      JSONObject camera, String section, boolean advanced) {
    selected = camera;
    screen("deviceSettings", deviceSettingsTitle());
    remoteDevice = new RemoteDeviceSettings(this, camera);
    remoteDevice.restore(section, advanced);
    remoteDevice.show();
  }

  /**
   * Leaves for the dashboard only if the released camera is the selected one with the same id and
   * token.
   */
  void releasedDevice(JSONObject owner) {
    if (selected == null || !sameBinding(selected, owner)) return;
    dashboard();
  }

  /**
   * Two entries are the same pairing when both id and token match; missing keys compare as empty
   * strings.
   */
  private boolean sameBinding(JSONObject a, JSONObject b) {
    return a.optString("id").equals(b.optString("id"))
        && a.optString("token").equals(b.optString("token"));
  }

  /**
   * Ignores blank names and cameras no longer stored under the same binding. The stored entry is
   * saved only when CameraNames.learn reports a change, and the names are copied into the caller's
   * object and into selected so the open screens show them.
   */
  void learnCameraName(JSONObject camera, String name) {
    if (name == null || name.trim().isEmpty()) return;
    JSONObject current = findCamera(camera.optString("id"));
    if (current == null || !sameBinding(current, camera)) return;
    try {
      if (CameraNames.learn(current, name)) persistCam(current, false);
      CameraNames.copy(current, camera);
      if (selected != null && sameBinding(current, selected))
        CameraNames.copy(current, selected);
    } catch (JSONException failure) {
      error(failure);
    }
  }

  /**
   * The origin and collapsed state are reset only when entering from another page, so redraws from
   * within manage keep them.
   */
  void manage(JSONObject camera) {
    if (!page.equals("manage")) {
      manageOrigin = page; manageExpanded = false;
    }
    renderManage(camera);
  }

  void renderManage(JSONObject camera) {
    selected = camera; screen("manage", camera.optString("name"));
    if (canOpenDeviceSettings(camera)) {
      settingRow(deviceSettingsTitle(), camera.optString("cameraName"),
          R.drawable.nav_camera_controls, false,
          () -> openDeviceSettings(camera));
    }
    String localName = t("Nombre en este visor", "Nom en aquest visor", "Name on this viewer");
    // Without a cameraName key the stored name itself counts as the local alias; the "use camera
    // name" row appears only when an alias overrides a known camera name.
    String rawAlias = camera.optString("alias", camera.has("cameraName")
        ? "" : camera.optString("name"));
    String followCamera = t("Usar el nombre de la c\u00e1mara", "Utilitza el nom de la c\u00e0mera", "Use the camera name");
    setting(localName, rawAlias.isEmpty() ? followCamera : rawAlias, () -> edit(localName,
      rawAlias, value -> { saveCamField(camera, "alias", value); manage(camera); }));
    if (!rawAlias.isEmpty() && camera.has("cameraName"))
      setting(followCamera, camera.optString("cameraName"), () -> {
        saveCamField(camera, "alias", ""); manage(camera); });
    disclosure(manageExpanded, () -> { manageExpanded = !manageExpanded; manage(camera); });
    // Everything below is shown only while the advanced section is open.
    if (!manageExpanded) return;
    setting(InternetCheck.title(this), "", () -> testInternet(camera));
    String title = t("Direcci\u00f3n de la c\u00e1mara", "Adre\u00e7a de la c\u00e0mera", "Camera address");
    setting(title, camera.optString("host"), () -> edit(title, camera.optString("host"), value -> {
      // An empty address is ignored, so the host is never cleared.
      if (!value.isEmpty()) saveCamField(camera, "host", value);
      manage(camera);
    }));
    String relayTitle = t("Servidor alternativo de este visor", "Servidor alternatiu d\u2019aquest visor", "This viewer\u2019s fallback server");
    String relay = Remote.relayFor(this, camera);
    setting(relayTitle, relay, () -> editRelay(relayTitle, relay, value -> {
      // An invalid override is reported by error() instead of being saved.
      try { Remote.setRelayOverride(this, camera, value); manage(camera); }
      catch (CameraControl.Problem failure) { error(failure); }
    }));
    settingRow(t("Desvincular c\u00e1mara", "Desvincula la c\u00e0mera", "Unpair camera"), "",
        0, true, () -> dialog().setTitle(t("\u00bfQuitar esta c\u00e1mara?", "Vols treure aquesta c\u00e0mera?", "Remove this camera?"))
      .setMessage(camera.optString("name"))
      .setPositiveButton(t("Desvincular", "Desvincula", "Unpair"), (d, w) -> updateCam(camera, true))
      .setNegativeButton(cancelLabel(), null).show());
  }

  /**
   * Changes the stored entry and the caller's object together, but only when the stored camera
   * still has the same binding. Alias and name go through CameraNames, and any other key is
   * written directly.
   */
  void saveCamField(
      JSONObject selectedCamera, String key, String value) {
    JSONObject current = findCamera(selectedCamera.optString("id"));
    if (current == null || !sameBinding(current, selectedCamera)) return;
    try {
      if (key.equals("alias") || key.equals("name")) {
        CameraNames.setAlias(current, value);
        CameraNames.copy(current, selectedCamera);
      } else {
        current.put(key, value); selectedCamera.put(key, value);
      }
      persistCam(current, false);
    } catch (JSONException failure) { error(failure); }
  }

  // Replaces the stored entry with the same id, or drops it when remove is set.
  void persistCam(JSONObject selectedCamera, boolean remove) {
    // The first entry with the same id is replaced, later duplicates are dropped, and the camera
    // is appended if its id is absent. Entries that are not objects are skipped when rewriting.
    JSONArray old = Core.cams(this); JSONArray arr = new JSONArray(); boolean done = false;
    for (int i = 0; i < old.length(); i++) { JSONObject c = old.optJSONObject(i); if (c == null) continue;
      if (c.optString("id").equals(selectedCamera.optString("id"))) { if (!done && !remove) arr.put(selectedCamera); done = true; } else arr.put(c); }
    if (!done && !remove) arr.put(selectedCamera); Core.save(this, arr);
  }
  /**
   * Forgets the old motion inbox when the camera is removed or re-paired with a different token or
   * fingerprint. Drive folder, remote and bridge keys for the id are cleared in every case.
   * Removal also drops the stored rights and relay and clears selected; a new pairing stores its
   * rights masked to Access.FULL, defaulting to LEGACY_FULL. The list is then saved and the
   * dashboard drawn.
   */
  void updateCam(JSONObject selectedCamera, boolean remove) {
    String id = selectedCamera.optString("id");
    JSONObject old = findCamera(id);
    if (old != null && (remove || !sameBinding(old, selectedCamera)
        || !old.optString("fp").equals(selectedCamera.optString("fp")))) {
      MotionInbox.forget(this, old);
    }
    SharedPreferences.Editor editor = p().edit().remove("driveFolder." + id)
        .remove("remote." + id).remove("bridge." + id);
    if (remove) {
      editor.remove("myRights." + id);
      Remote.forgetRelay(editor, selectedCamera);
      selected = null;
    } else {
      try {
        CameraNames.pair(selectedCamera, findCamera(id));
      } catch (JSONException failure) {
        // A failure to merge the names stops here without touching preferences or the stored list.
        error(failure); return;
      }
      editor.putInt("myRights." + id,
          selectedCamera.optInt("rights", Access.LEGACY_FULL) & Access.FULL);
    }
    editor.apply(); persistCam(selectedCamera, remove); dashboard();
  }

  /**
   * Starting point for adding a camera; scanning goes through the camera permission flow in
   * request("scan").
   */
  void add() {
    screen("add", t("A\u00f1adir c\u00e1mara", "Afegeix una c\u00e0mera", "Add camera"));
    line(t("En el m\u00f3vil que hace de c\u00e1mara, abre Vincular visor.",
            "Al m\u00f2bil que fa de c\u00e0mera, obre Vincula un visor.",
            "On the camera phone, open Pair a viewer."));
    homeIcon(btn(t("Escanear c\u00f3digo", "Escaneja el codi", "Scan pairing code"), true, () -> request("scan")),
        R.drawable.nav_scan, true);
    btn(t("Introducir c\u00f3digo manual", "Introdueix el codi manual", "Enter code manually"), false, this::manual);
  }
  /**
   * From the scan page, the add page is drawn first, which stops the scanner before the form
   * opens.
   */
  void manual() { if (page.equals("scan")) add(); PairingForm.show(this); }

  String invalidCode() { return t("C\u00f3digo inv\u00e1lido", "Codi inv\u00e0lid", "Invalid code"); }

  /**
   * Turns the failure into a user message: TLS failures, refused or unreachable connections and
   * timeouts are checked first, then the invalid-code, "EXPIRED" and "Code" messages; anything
   * else is reported as incomplete authorisation. The host with port 48216 and the exception class
   * are appended to help diagnosis.
   */
  String pairingError(Exception e, JSONObject c) {
    String message = e instanceof SSLException ? t(
            "Ha fallado la conexi\u00f3n cifrada. Actualiza Camery en la c\u00e1mara y en el visor.",
            "Ha fallat la connexi\u00f3 xifrada. Actualitza Camery a la c\u00e0mera i al visor.",
            "Secure connection failed. Update both devices.") : e instanceof ConnectException || e instanceof NoRouteToHostException ? t(
            "No se pudo abrir la conexi\u00f3n con la c\u00e1mara.",
            "No s\u2019ha pogut obrir la connexi\u00f3 amb la c\u00e0mera.",
            "Could not open a connection to the camera.") : e instanceof SocketTimeoutException ? t(
            "La conexi\u00f3n ha agotado el tiempo de espera.",
            "S\u2019ha esgotat el temps d\u2019espera.", "The connection timed out.") :
        invalidCode().equals(e.getMessage()) ? e.getMessage() :
        "EXPIRED".equals(e.getMessage()) || "Code".equals(e.getMessage()) ? t(
            "C\u00f3digo caducado o incorrecto. Genera uno nuevo en la c\u00e1mara.",
            "Codi caducat o incorrecte. Genera\u2019n un de nou a la c\u00e0mera.",
            "Expired or incorrect code. Generate a new one on the camera.") : t(
            "No se complet\u00f3 la autorizaci\u00f3n del visor.",
            "No s\u2019ha completat l\u2019autoritzaci\u00f3 del visor.",
            "Viewer authorization did not complete.");
    return message + "\n\n" + c.optString("host") + ":48216"
        + " \u00b7 " + e.getClass().getSimpleName();
  }

  void connect(JSONObject c) {
    screen("connecting", t("Vinculando\u2026", "Vinculant\u2026", "Pairing\u2026"));
    // Only scanned codes carry "v"; they get the "code read" line here and the matching dialog
    // title on failure.
    boolean qr = c.has("v");
    if (qr) line(t("C\u00f3digo le\u00eddo. Conectando con la c\u00e1mara\u2026", "Codi llegit. Connectant amb la c\u00e0mera\u2026", "Code read. Connecting to the camera\u2026"));
    int owner = gen; Core.Dial dial = pairingDiscovery = new Core.Dial();
    pool.execute(() -> { try {
      // Spaces are stripped and letters lowercased, so "ABCD 1234 ..." becomes "abcd1234...";
      // anything but exactly 16 hex digits fails with the invalid-code message. The code is
      // removed from the JSON before Core.pair gets it as a separate argument.
      String code = c.getString("code").replace(" ", "").toLowerCase(Locale.ROOT);
      if (!code.matches("[0-9a-f]{16}")) throw new IOException(invalidCode());
      c.remove("code"); JSONObject paired = Core.pair(c, code);
      JSONObject status = learnOnPairing(paired, dial);
      // On success the role becomes viewer and updateCam stores the camera and shows the
      // dashboard; the status learned from the camera then sets the remote route and name. After
      // the first camera, alerts are offered if not already on.
      ui.post(() -> { if (gen != owner) return; p().edit().putString("role", "viewer").apply(); updateCam(paired, false);
        if (status != null) {
          Remote.learn(this, paired, status);
          learnCameraName(paired, status.optString("cameraName"));
        }
        if (Core.cams(this).length() == 1 && !p().getBoolean("alerts", false)) request("alerts"); });
    } catch (Exception e) { ui.post(() -> { if (gen == owner) {
      add(); dialog().setTitle(qr ? t("C\u00f3digo le\u00eddo", "Codi llegit", "Code read") : "Camery")
        .setMessage(pairingError(e, c)).setPositiveButton(android.R.string.ok, null).show(); } }); } });
  }

  // Asks the freshly paired camera for its status; gives up after a short timeout.
  JSONObject learnOnPairing(JSONObject paired, Core.Dial dial) {
    if (InternetRelay.valid(paired.optString("bridge"))) return null;
    Runnable cancel = dial::cancel;
    ui.postDelayed(cancel, 1_500);
    try (Core.Link link = new Core.Link(paired, false, dial)) {
      return InternetCheck.requestStatus(link);
    } catch (Exception ignored) {
      return null;
    } finally {
      ui.removeCallbacks(cancel);
    }
  }

  /**
   * Pauses the scanner and drops it; screen() calls this on every page change.
   */
  void stopScan() {
    if (scanner != null) { scanner.pause(); scanner = null; }
  }
  /**
   * A scanned code goes straight to connect(), while scanner errors become a toast.
   */
  void scan() {
    screen("scan", t("Escanear c\u00f3digo", "Escaneja el codi", "Scan pairing code"));
    this.scanner = new ScanView(this, new ScanView.Listener() {
      @Override public void found(JSONObject camera) { connect(camera); }
      @Override public void failed(Exception error) { error(error); }
    });
    ScanView scanner = this.scanner;
    scanner.setContentDescription(t("Vista previa. Toca para enfocar.",
        "Previsualitzaci\u00f3. Toca per enfocar.",
        "Scanner preview. Tap to focus."));
    scanner.setFocusable(true);
    scanner.setBackground(surface(getColor(R.color.video_surface), 0, 18));
    scanner.setClipToOutline(true);
    LinearLayout.LayoutParams scannerParams = new LinearLayout.LayoutParams(-1, dp(300));
    scannerParams.gravity = Gravity.CENTER_HORIZONTAL;
    body.addView(scanner, scannerParams);
    // Keeps the preview square and at most 400 dp wide.
    body.addOnLayoutChangeListener((v, a, b, c, d, oa, ob, oc, od) -> {
      int size = Math.min(c - a - body.getPaddingLeft() - body.getPaddingRight(), dp(400));
      if (size > 0 && (scanner.getLayoutParams().width != size
          || scanner.getLayoutParams().height != size)) {
        scanner.getLayoutParams().width = size; scanner.getLayoutParams().height = size; scanner.requestLayout(); } });
    line(t("Centra el c\u00f3digo dentro del marco", "Centra el codi dins del marc", "Center the code inside the frame"));
    btn(t("Introducir c\u00f3digo manual", "Introdueix el codi manual", "Enter code manually"), false, this::manual);
    // When the screen is drawn while hidden, onResume resumes the scanner later.
    if (visible) scanner.resume();
  }

  /**
   * Without a selected camera it falls back to the dashboard. LiveView.mount builds the live page
   * into the fresh screen.
   */
  void showLive() {
    if (selected == null) { dashboard(); return; }
    screen("live", selected.optString("name"));
    liveView = new LiveView(this, selected);
    liveView.mount();
  }

  // Moves the surface into a fullscreen dialog and puts it back when the dialog closes.
  void fullScreen(LiveSurface view) {
    if (full != null) { full.dismiss(); return; } ViewGroup parent = (ViewGroup) view.getParent();
    int index = parent.indexOfChild(view); ViewGroup.LayoutParams placement = view.getLayoutParams();
    int owner = gen; parent.removeView(view); Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen); full = dlg;
    FrameLayout holder = new FrameLayout(this); holder.setBackgroundColor(getColor(R.color.video_surface)); view.full(true); holder.addView(view, -1, -1);
    dlg.setContentView(holder); dlg.setOnDismissListener(d -> { holder.removeView(view); view.full(false);
      if (!isDestroyed() && page.equals("live") && owner == gen)
        parent.addView(view, Math.min(index, parent.getChildCount()), placement);
      if (full == dlg) full = null; });
    dlg.show(); dlg.getWindow().setLayout(-1, -1);
    dlg.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * Without the "list" right it shows live view instead. An existing browser for the same camera
   * is reused when coming back from playback or settings, or after a restore, so its list state is
   * kept.
   */
  void recordings() {
    if (selected == null || !Access.allowViewer(this, selected, "list")) {
      showLive();
      return;
    }
    // Reuses the browser when returning from playback or settings, or after a restore.
    boolean retained = (page.isEmpty() || page.equals("play")
        || page.equals("settings")) && recordBrowser != null
        && recordBrowser.matches(selected);
    screen("records", t("Grabaciones", "Gravacions", "Recordings"));
    if (!retained) recordBrowser = new RecordingBrowser(this, selected);
    recordBrowser.list();
  }

  /**
   * Adds the button only for ids that ClipPage.validDriveId accepts.
   */
  void folderButton(String folderId) {
    if (!ClipPage.validDriveId(folderId)) return;
    btn(t("Abrir carpeta de Drive", "Obre la carpeta de Drive", "Open Drive folder"),
        false, () -> RecordingBrowser.openDrive(this, folderId, true));
  }

  /**
   * Needs the "clip" right, and a name from which ClipPage.timeOf gets a positive time; otherwise
   * it falls back to live view or the recordings list. The browser is reused only for the same
   * camera.
   */
  void play(String name) {
    if (selected == null || !Access.allowViewer(this, selected, "clip")) {
      showLive();
      return;
    }
    if (name == null || ClipPage.timeOf(name) <= 0L) {
      recordings();
      return;
    }
    viewingFile = name;
    screen("play", t("Grabaci\u00f3n", "Gravaci\u00f3", "Recording"));
    if (recordBrowser == null || !recordBrowser.matches(selected))
      recordBrowser = new RecordingBrowser(this, selected);
    recordBrowser.play(name);
  }

  /**
   * Rooms gets the first chance. Each page then goes to its parent; device settings first lets
   * remoteDevice step back within its own sections, then returns to manage, live or the dashboard.
   * Pages with no parent here use the system default.
   */
  @Override public void onBackPressed() {
    if (Rooms.back(this)) return;
    switch (page) {
      case "scan": case "connecting": add(); break;
      case "manage": if (manageOrigin.equals("live")) showLive(); else dashboard(); break;
      case "deviceSettings": if (remoteDevice != null && remoteDevice.back()) break;
        if (deviceOrigin.equals("manage") && selected != null) renderManage(selected);
        else if (deviceOrigin.equals("live") && selected != null) showLive();
        else dashboard(); break;
      case "play": recordings(); break;
      case "records": showLive(); break;
      case "pair": cameraPage(); break;
      case "settings": leaveSettings(); break;
      case "live": case "add": dashboard(); break;
      default: super.onBackPressed(); break;
    }
  }

  /**
   * CameraStartup and Rooms are notified only after the activity has fully resumed.
   */
  @Override protected void onPostResume() {
    super.onPostResume(); CameraStartup.resumed(this); Rooms.resume(this);
  }
}
