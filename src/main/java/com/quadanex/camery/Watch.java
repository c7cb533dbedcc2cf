/*
 * Runs the camera side of the app as an Android foreground service. A capture HandlerThread owns
 * the legacy Camera, and each NV21 preview frame goes through process(), which samples motion or
 * person detection, writes clip segments within a storage budget and JPEG-encodes stills only
 * while a viewer asks for them. A server thread accepts TLS connections on Core.PORT and, when
 * configured, through an outgoing relay link; each connection gets its own thread, authenticates
 * by pairing code or token, and is checked against Access rights before anything is served. Camera
 * changes asked for by connections run on the capture thread through onCameraWorker. The running,
 * paused and ending flags decide whether frames are processed and media clients are accepted, and
 * a media epoch counter cuts every open stream at once; onStartCommand starts everything and
 * endSession tears it down.
 */
package com.quadanex.camery;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera, clip and detection fields are used from the capture handler thread, where the camera is
 * opened and its callbacks are delivered. Connection threads read the shared volatile fields, and
 * they reach the camera only by posting work to that handler.
 */
public class Watch extends Service {
    /**
     * Smallest budget, 256 KiB, for which a clip is started; a smaller budget sets storageBlocked
     * instead.
     */
    private static final long MIN_CLIP_BYTES = 256L * 1024;
    /**
     * The live instance. startMonitoring sets it, and endSession clears it while holding the
     * Remote.class lock.
     */
    static volatile Watch current;
    /**
     * Last error text, sent to viewers as the status "error" field; startMonitoring and a
     * successful openCamera reset it to an empty string.
     */
    static volatile String failure = "";
    volatile boolean running, accepting;
    volatile SSLContext relayTls;
    /**
     * id is the persistent camera identity. code is the current pairing code, which is usable
     * until expires, an elapsedRealtime deadline.
     */
    volatile String id, code = "";
    /**
     * jpeg and lastShot hold the newest encoded still and its time. wanted is the elapsedRealtime
     * deadline until which live or snapshot viewers want fast encoding.
     */
    volatile byte[] jpeg;
    volatile long expires, lastShot;
    volatile long wanted;
    volatile int rotation;
    volatile boolean storageBlocked;
    private ServerSocket listener;
    private PowerManager.WakeLock wake;
    private Handler handler;
    private HandlerThread capture;
    private Camera camera;
    private SurfaceTexture surface;
    private Clip clip;
    /**
     * Timestamps on the elapsedRealtime clock that pace clip frames, detection samples, the last
     * detection, the earliest next clip and the once-a-minute housekeeping.
     */
    private long nextFrame, sampled, lastDetection, nextClip, driveCheck;
    private com.quadanex.camery.PedestrianDetector personDetector;
    private ExecutorService personWorker;
    private Future<?> personJob;
    private int personRequest;
    private boolean continuous, detectionActive, personBusy, trialReceiver;
    /**
     * appliedStorageMiB starts at -1 so the first detection sample always applies the configured
     * storage limit.
     */
    private int selectedLens, generation, frameWidth, frameHeight, activeQuality = 640, appliedStorageMiB = -1;
    /**
     * Foreground service types last passed to startForeground. "listen" checks it for the
     * microphone type on Android R and later.
     */
    private volatile int foregroundTypes;
    private long lastTrial;
    private long nextInference, ignoreMovementUntil;
    private long confirmedPersonAt;
    private com.quadanex.camery.PedestrianDetector.Frame confirmedPersonFrame;
    private String identityFingerprint;
    private final CapturePolicy motionGrid = new CapturePolicy();
    private final java.util.Calendar localTime = java.util.Calendar.getInstance();
    /**
     * A screen-on or power-connected broadcast ends a battery trial that is marked "running".
     */
    private final BroadcastReceiver trialInterrupt = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("running".equals(Core.prefs(context).getString("trial", ""))) BatteryTrial.stop(context);
        }
    };
    private volatile PreviewFrame latestPreview;
    private volatile long previewWanted;
    /**
     * Lock for pausing, media client registration, the media epoch and the listener's opening and
     * closing, so a pause or stop cannot interleave with a new client or listener.
     */
    private final Object mediaGate = new Object();
    /**
     * Open media connections, capped at 8, mapped to their audio session; video-only clients map
     * to null.
     */
    private final Map<Socket, AudioWire.Session> mediaClients = new HashMap<>();
    /**
     * Increased by silenceMedia. Each stream saves the epoch it was registered with and stops as
     * soon as the value differs.
     */
    private volatile long mediaEpoch;
    private volatile boolean paused;
    private volatile Socket waitingRelay;
    /**
     * Set once by endSession, so teardown runs a single time even if it is called from several
     * paths.
     */
    private final AtomicBoolean ending = new AtomicBoolean();
    final DeviceSettingsService deviceSettings = new DeviceSettingsService();
    /**
     * Per-lens optics description with frame width and height, remembered while the camera was
     * open, so state can still be reported while paused.
     */
    private final Map<Integer, JSONObject> knownOptics = new HashMap<>();
    private final Map<Integer, JSONArray> failedOptics = new HashMap<>();
    private String invitationName = "";
    private int invitationRights = Access.FULL;
    /**
     * Socket to token for every AUTH connection, which lets disconnectViewerExcept close all
     * connections of one token.
     */
    private final ConcurrentMap<Socket, String> authenticated = new ConcurrentHashMap<>();
    /**
     * Retry delay for reopening the camera; scheduleRecovery doubles it up to 30 s and a
     * successful open resets it to 1 s.
     */
    private int recoveryDelay = 1000;
    private final Runnable retryCapture = this::retryCapture;
    private final Runnable pausedMaintenance = this::maintainPausedConnection;
    /**
     * Minute number of the last calendar refresh; -1 forces a refresh on the first scheduled
     * sample.
     */
    private long scheduleMinute = -1;
    /**
     * Detection mode and zone mask applied by the last sample; a change in either bumps
     * generation.
     */
    private String detectionMode = "motion";
    private int zoneMask = 0xffff;
    private final Object powerGate = new Object();
    private final Object relayChange = new Object();
    /**
     * Relay address the relay loop should use; an empty string means the relay is off.
     */
    private String legacyAddress = "";
    private final Set<Socket> legacyClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * At most 12 connections are served at once; accept closes any socket beyond that.
     */
    private final Semaphore slots = new Semaphore(12);
    /**
     * Only one "listen" and one "talk" session may run at a time.
     */
    private final AtomicBoolean micBusy = new AtomicBoolean(), speakerBusy = new AtomicBoolean();
    /**
     * The first callback forces a camera reopen with the current lens and quality, and the second
     * discards detection and preview state after an optical change.
     */
    private final RemoteControls remoteControls = new RemoteControls(() -> {
        if (running)
            try {
                changeCapture(selectedLens, activeQuality, true);
            } catch (CameraControl.Problem ignored) {
            }
    }, this::invalidateOpticalSample);

    /**
     * Returns null whenever monitoring is off, so a paused camera never serves a stale frame.
     */
    PreviewFrame currentPreview() {
        return monitoringActive() ? latestPreview : null;
    }

    boolean monitoringActive() {
        return running && !paused && !ending.get() && !deviceSettings.endingSession();
    }

    /**
     * Runs the change on the capture thread and returns the resulting state, true for active.
     */
    boolean setMonitoringActive(boolean active) throws Exception {
        return onCameraWorker(() -> changeMonitoring(active));
    }

    /**
     * The "deviceSettings" right is checked on the capture thread right before the change, so it
     * reflects rights at that moment.
     */
    boolean setMonitoringActive(String token, boolean active) throws Exception {
        return onCameraWorker(() -> {
            if (!Access.allowed(Access.activeRights(this, token), "deviceSettings"))
                throw new SecurityException("denied");
            return changeMonitoring(active);
        });
    }

    /**
     * Pauses or resumes monitoring on the capture thread. Resuming is refused once a settings
     * session is ending, but pausing is still allowed, and asking for the current state returns at
     * once.
     */
    private boolean changeMonitoring(boolean active) throws Exception {
        if (!running || ending.get() || active && deviceSettings.endingSession())
            throw new IOException("unavailable");
        if (active == !paused) return active;
        // Pausing keeps the service and its connections up but releases the camera and the wake
        // lock and starts the once-a-minute upkeep.
        if (!active) {
            synchronized (mediaGate) {
                // paused is set under mediaGate, so registerMedia cannot accept a new media client
                // after this point.
                paused = true;
            }
            silenceMedia();
            handler.removeCallbacks(retryCapture);
            BatteryTrial.stop(this);
            try {
                closeCamera();
            } finally {
                setCaptureWake(false);
                updateMonitoringNotice();
                if (running && !deviceSettings.endingSession())
                    handler.postDelayed(pausedMaintenance, 60_000);
            }
            return false;
        }
        // Resuming opens the camera first and unpauses only after it works; a failed open closes
        // any half-opened camera and reports "unavailable" with the cause.
        try {
            openCamera();
        } catch (Exception e) {
            closeCamera();
            failure = e.toString();
            throw new IOException("unavailable", e);
        }
        synchronized (mediaGate) {
            // A stop or an ending settings session may have won the race while
            // the camera was opening; stay paused in that case.
            if (running && !ending.get() && !deviceSettings.endingSession()) {
                setCaptureWake(true);
                paused = false;
            }
        }
        // Reached when the check above found the service stopping; the newly opened camera is
        // released again.
        if (paused) {
            closeCamera();
            throw new IOException("unavailable");
        }
        // The paused upkeep is no longer needed because process() takes over those tasks.
        handler.removeCallbacks(pausedMaintenance);
        updateMonitoringNotice();
        return true;
    }

    /**
     * Republishes the remote address only from the live instance and only while no network change
     * is pending; the Remote.class lock keeps this from interleaving with endSession's unpublish.
     */
    private void updateRemoteConnection() {
        synchronized (Remote.class) {
            if (current == this && running && !deviceSettings.networkChangePending())
                Remote.publish(this, true);
        }
    }

    /**
     * While paused no frames arrive, so process() cannot run its minute tasks; this keeps remote
     * publishing, photo cleanup and a Drive retry after a connection error going, rescheduling
     * itself every 60 s.
     */
    private void maintainPausedConnection() {
        if (!running || !paused || ending.get() || deviceSettings.endingSession()) return;
        updateRemoteConnection();
        Events.get(this).cleanPhotos();
        if ("connection".equals(Core.prefs(this).getString("driveError", ""))
                && Drive.enabled(this))
            Drive.sync(this);
        handler.postDelayed(pausedMaintenance, 60_000);
    }

    /**
     * Core.tr picks one of the Spanish, Catalan or English texts. The notification uses id 11, the
     * same id as startForeground, so updates replace the foreground notice.
     */
    private Notification monitoringNotice(boolean active) {
        return Core.note(this, "Camery", Core.tr(this,
                        active ? "Vigilancia activa" : "Vigilancia en pausa · cámara conectada",
                        active ? "Vigilància activa" : "Vigilància en pausa · càmera connectada",
                        active ? "Monitoring active" : "Monitoring paused · camera connected"),
                true, new Intent(this, Main.class));
    }

    private void updateMonitoringNotice() {
        if (running)
            getSystemService(NotificationManager.class)
                    .notify(11, monitoringNotice(monitoringActive()));
    }

    /**
     * Builds the foreground type mask from runtime permissions: the camera type needs CAMERA and
     * the microphone type needs RECORD_AUDIO.
     */
    private int grantedForegroundTypes() {
        int types = 0;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
            types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        return types;
    }

    /** Re-declares newly granted permissions only from a live visible Activity. */
    void refreshForegroundPermissions(Main visible) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Looper.myLooper() != Looper.getMainLooper()
                || visible == null || !visible.visible || visible.isFinishing()
                || visible.isDestroyed() || current != this || !running
                || ending.get() || deviceSettings.endingSession()
                || !"camera".equals(Core.prefs(this).getString("role", ""))) return;
        // Nothing changes when the granted set equals what was declared, or when camera permission
        // is missing, because the service is never declared without the camera type.
        int types = grantedForegroundTypes();
        if (types == foregroundTypes
                || (types
                & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA) == 0) return;
        try {
            // Re-declaring with the new types lets "listen" use the microphone once it is granted;
            // if the system refuses, the old types stay recorded.
            startForeground(11, monitoringNotice(monitoringActive()), types);
            foregroundTypes = types;
        } catch (IllegalStateException | SecurityException e) {
            Log.w("Camery", "Foreground permission update deferred", e);
        }
    }

    /**
     * powerGate serialises wake lock changes. Acquiring needs running and not ending, so a late
     * call after teardown cannot hold the lock again, and releasing happens only if it is held.
     */
    private void setCaptureWake(boolean active) {
        synchronized (powerGate) {
            if (wake == null) return;
            if (active && running && !ending.get() && !wake.isHeld()) wake.acquire();
            else if (!active && wake.isHeld()) wake.release();
        }
    }

    /**
     * Returns the current epoch for the stream to keep, or -1 when monitoring is off, the socket
     * is already closed or 8 media clients exist.
     */
    private long registerMedia(Socket client, AudioWire.Session session) {
        synchronized (mediaGate) {
            if (!monitoringActive() || client.isClosed() || mediaClients.size() >= 8)
                return -1;
            mediaClients.put(client, session);
            return mediaEpoch;
        }
    }

    /**
     * Copies and clears the clients under the lock, then cancels audio sessions and closes sockets
     * outside it, so slow socket closes do not block mediaGate.
     */
    private void silenceMedia() {
        Map<Socket, AudioWire.Session> old;
        synchronized (mediaGate) {
            mediaEpoch++;
            old = new HashMap<>(mediaClients);
            mediaClients.clear();
            latestPreview = null;
            jpeg = null;
            // Clearing the request deadlines stops process() from encoding further previews.
            lastShot = wanted = previewWanted = 0;
        }
        for (Map.Entry<Socket, AudioWire.Session> entry : old.entrySet()) {
            if (entry.getValue() != null) entry.getValue().cancel();
            closeLegacySocket(entry.getKey());
        }
    }

    /**
     * These five operations are registered as media clients, are refused while paused and are cut
     * by silenceMedia.
     */
    private static boolean mediaCommand(String command) {
        return "preview".equals(command) || "live".equals(command)
                || "snapshot".equals(command) || "listen".equals(command)
                || "talk".equals(command);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the service only once; a repeated start command, or one arriving while ending, does
     * nothing. Every path returns START_NOT_STICKY, so the system does not restart the service by
     * itself.
     */
    private int startMonitoring(Intent intent, int flags, int startId) {
        if (running || ending.get()) return START_NOT_STICKY;
        Notification note = monitoringNotice(true);
        // On Android R and later the foreground types must be given, and without the camera type
        // the service stops with a permission message instead of starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int types = grantedForegroundTypes();
            if ((types
                    & android.content.pm.ServiceInfo
                    .FOREGROUND_SERVICE_TYPE_CAMERA) == 0) {
                failure = Core.tr(this,
                        "Se necesita permiso de cámara",
                        "Cal permís de càmera",
                        "Camera permission required");
                stopSelf();
                return START_NOT_STICKY;
            }
            startForeground(11, note, types);
            foregroundTypes = types;
        } else startForeground(11, note);
        // Starting monitoring ends any battery trial, and the receiver keeps ending trials on
        // screen-on or charger events; trialReceiver records that onDestroy must unregister it.
        BatteryTrial.stop(this);
        IntentFilter interrupts = new IntentFilter(Intent.ACTION_SCREEN_ON);
        interrupts.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(trialInterrupt, interrupts);
        trialReceiver = true;
        failure = "";
        running = true;
        current = this;
        SharedPreferences p = Core.prefs(this);
        // The identity is created once with 16 random characters and stored, so it stays the same
        // across restarts.
        id = p.getString("identity", "");
        if (id.isEmpty()) {
            id = Core.random(16);
            p.edit().putString("identity", id).apply();
        }
        // Issues a fresh pairing code valid for five minutes.
        renew();
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Camery:monitor");
        setCaptureWake(true);
        // All camera work runs on this thread, and camera callbacks arrive on its looper because
        // the camera is opened here.
        capture = new HandlerThread("Camera");
        capture.start();
        handler = new Handler(capture.getLooper());
        handler.post(() -> {
            // Clips are encoded on this handler, so no clip can be active here.
            try {
                // Partial clip files named with 13 digits and ".part" are left over from an
                // interrupted run; each one deleted also drops its event entry under the ".mp4"
                // name.
                File[] stale = Core.clips(this).listFiles((dir, name) ->
                        name.matches("[0-9]{13}\\.part"));
                if (stale != null)
                    for (File clip : stale)
                        if (clip.delete()) Events.get(this).forget(clip.getName().replace(".part", ".mp4"));
                if (monitoringActive()) openCamera();
            } catch (Exception error) {
                // A failed first open goes to the retry backoff rather than stopping the service.
                if (monitoringActive()) scheduleRecovery(error);
            }
        });
        // Event recovery runs before serve(), so the index is restored before any viewer can ask
        // for it.
        new Thread(() -> {
            Events.get(this).recover();
            serve();
        }).start();
        // Started now instead of waiting for the first minute check in process().
        Drive.sync(this);
        return START_NOT_STICKY;
    }

    /**
     * The failure text is the exception's simple class name and message, for example "IOException:
     * unavailable".
     */
    void fail(Exception e) {
        failure = e.getClass().getSimpleName() + ": " + e.getMessage();
        stopSelf();
    }

    /**
     * Resets the invitation to an empty name; the rights value is masked by Access.FULL inside
     * renewFor.
     */
    synchronized void renew() {
        renewFor("", 63);
    }

    /**
     * Issues a new code for the same invitation name and rights.
     */
    synchronized void refreshCode() {
        renewFor(invitationName, invitationRights);
    }

    /**
     * Synchronized on this, the same monitor PAIR holds while it checks and consumes the code, so
     * a code and its rights always change together. The code stays valid for 300 000 ms, five
     * minutes.
     */
    synchronized void renewFor(String name, int rights) {
        invitationName = name;
        invitationRights = rights & Access.FULL;
        code = Core.random(8);
        expires = SystemClock.elapsedRealtime() + 300_000;
    }

    void disconnectViewer(String token) {
        disconnectViewerExcept(token, null);
    }

    /**
     * Closes every connection authenticated with this token except survivor and cancels its audio
     * session. Media entries are removed under mediaGate and cancelled outside it.
     */
    void disconnectViewerExcept(String token, Socket survivor) {
        for (Map.Entry<Socket, String> entry : authenticated.entrySet())
            if (token.equals(entry.getValue()) && entry.getKey() != survivor) {
                Socket client = entry.getKey();
                closeLegacySocket(client);
                AudioWire.Session media;
                synchronized (mediaGate) {
                    media = mediaClients.remove(client);
                }
                if (media != null) media.cancel();
            }
    }

    /**
     * Uses the stored orientation and a 640 by 480 frame when no real frame size is known.
     */
    static int rotationFor(Context context, Camera.CameraInfo info) {
        return rotationFor(context, info, Core.prefs(context).getString("orientation", "auto"),
                640, 480);
    }

    private static int rotationFor(Context context, Camera.CameraInfo info,
                                   String orientation, int width, int height) {
        // In "auto" mode the display rotation index becomes degrees, for example index 1 gives 90;
        // any other mode passes 0 and lets CameraControl use the mode.
        int degrees = "auto".equals(orientation)
                ? ((WindowManager) context.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90 : 0;
        return CameraControl.rotation(orientation, info.orientation,
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, degrees, width, height);
    }

    /**
     * Opens the stored lens and quality. A stored lens outside the range is clamped, so lens 3 on
     * a device with 2 cameras opens lens 1, and a negative value opens lens 0.
     */
    private void openCamera() throws Exception {
        SharedPreferences p = Core.prefs(this);
        int cameras = Camera.getNumberOfCameras();
        if (!running || ending.get() || deviceSettings.endingSession() || cameras == 0)
            throw new IOException("Camera unavailable");
        int lens = p.getInt("lens", 0);
        openCamera(Math.max(0, Math.min(lens, cameras - 1)),
                p.getInt("quality", 640));
    }

    /**
     * Opens and configures one camera; callers must close any previous camera first. Fields such
     * as selectedLens change only after the preview starts, so a failure leaves the previous
     * values.
     */
    private void openCamera(int lens, int requestedQuality) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(lens, info);
        camera = Camera.open(lens);
        // Errors are moved to the capture handler before they act on the camera.
        camera.setErrorCallback((error, owner) -> handler.post(() -> {
            // Ignore errors reported for a camera handle that was already replaced.
            if (!monitoringActive() || camera != owner) return;
            scheduleRecovery(new IOException("Camera " + error));
        }));
        Camera.Parameters p = camera.getParameters();
        Camera.Size best = p.getPreviewSize();
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        // Picks the preview size closest to the requested width and a matching height, weighting
        // width error four times. For 640 the target is 640x480: 640x360 scores 0+120=120 and
        // beats 720x480 at 80*4=320.
        if (sizes != null) {
            long bestScore = Long.MAX_VALUE;
            int target = requestedQuality;
            // 1280 targets 720 lines and other qualities target a 4:3 height, so 320 targets 240.
            int targetHeight = requestedQuality == 1280 ? 720 : requestedQuality * 3 / 4;
            for (Camera.Size candidate : sizes) {
                long score = Math.abs(candidate.width - target) * 4L
                        + Math.abs(candidate.height - targetHeight);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        if (best == null) throw new IOException("Camera preview unavailable");
        p.setPreviewSize(best.width, best.height);
        p.setPreviewFormat(ImageFormat.NV21);
        // Fps ranges in the Camera API are scaled by 1000, so 8000 means 8 fps. A range scores its
        // distance from the target maximum plus a quarter of its minimum: [7000,30000] scores
        // 20000+1750=21750 and [10000,10000] scores 0+2500=2500, so the second wins.
        int rate = requestedQuality == 320 ? 8000 : 10000;
        List<int[]> rates = p.getSupportedPreviewFpsRange();
        int[] selectedRate = null;
        if (rates != null) {
            int error = Integer.MAX_VALUE;
            for (int[] candidate : rates) {
                if (candidate == null || candidate.length < 2) continue;
                int score = Math.abs(candidate[1] - rate) + candidate[0] / 4;
                if (score < error) {
                    error = score;
                    selectedRate = candidate;
                }
            }
        }
        if (selectedRate != null)
            p.setPreviewFpsRange(selectedRate[0], selectedRate[1]);
        camera.setParameters(p);
        // The parameters are read back because the driver may not apply them; only NV21 is
        // accepted, since every frame is parsed as NV21.
        Camera.Parameters applied = camera.getParameters();
        Camera.Size appliedSize = applied.getPreviewSize();
        if (appliedSize == null || applied.getPreviewFormat() != ImageFormat.NV21)
            throw new IOException("Camera preview format");
        frameWidth = appliedSize.width;
        frameHeight = appliedSize.height;
        surface = new SurfaceTexture(0);
        camera.setPreviewTexture(surface);
        // Three NV21 buffers of width*height*3/2 bytes each, so 640x480 gives 460 800 bytes.
        // Frames are delivered only into buffers handed back, which caps how many frames wait at
        // once.
        for (int i = 0; i < 3; i++)
            camera.addCallbackBuffer(new byte[frameWidth * frameHeight * 3 / 2]);
        camera.setPreviewCallbackWithBuffer((frame, source) -> {
            // Frames from a camera that was replaced, or that arrive while paused, are dropped
            // without returning the buffer.
            if (source != camera || !monitoringActive()) return;
            try {
                process(frame);
            } catch (Exception e) {
                // A frame failure ends the current clip and delays the next clip by 5 s without
                // stopping the camera.
                failure = e.toString();
                finishClip();
                nextClip = SystemClock.elapsedRealtime() + 5000;
            } finally {
                // The buffer goes back only to the camera that is still current, so a released
                // camera never gets it back.
                if (monitoringActive() && frame != null && camera == source)
                    source.addCallbackBuffer(frame);
            }
        });
        camera.startPreview();
        // Saved controls are restored first, then staged optics, which are set while paused, are
        // applied over them.
        CameraControl.restore(camera, Core.prefs(this), lens);
        // Apply staged optics on the live camera and remember which ones failed.
        failedOptics.put(lens, CameraControl.applyPending(camera, Core.prefs(this), lens));
        rememberOptics(lens);
        selectedLens = lens;
        activeQuality = requestedQuality;
        lensInfo = info;
        // Movement is ignored for 1 s after opening, so exposure settling is not counted as
        // motion.
        ignoreMovementUntil = SystemClock.elapsedRealtime() + 1000;
        rotation = rotationFor(this, info, Core.prefs(this).getString("orientation", "auto"),
                frameWidth, frameHeight);
        // A successful open resets the backoff and cancels any pending retry.
        recoveryDelay = 1000;
        if (handler != null) handler.removeCallbacks(retryCapture);
        failure = "";
    }

    /**
     * Runs once per preview frame on the capture thread. It paces rotation checks, housekeeping,
     * battery sampling and detection by elapsed time, then manages the clip segment and the
     * preview still for this frame.
     */
    private void process(byte[] frame) throws Exception {
        if (!monitoringActive() || frame == null) return;
        long now = SystemClock.elapsedRealtime();
        // Re-reads the orientation at most once a second, which also catches device rotation in
        // "auto" mode.
        if (lensInfo != null && now >= nextRotationCheck) {
            nextRotationCheck = now + 1000;
            updateRotation(Core.prefs(this).getString("orientation", "auto"));
        }
        // Once a minute: Drive sync, photo cleanup, the remote address and, only while blocked, a
        // fresh storage check that may unblock recording.
        if (now - driveCheck > 60_000) {
            driveCheck = now;
            Drive.sync(this);
            Events.get(this).cleanPhotos();
            if (storageBlocked)
                storageBlocked = storageBudget(MIN_CLIP_BYTES) < MIN_CLIP_BYTES;
            updateRemoteConnection();
        }
        if (now - lastTrial >= 15_000) {
            lastTrial = now;
            BatteryTrial.sample(this);
        }
        // Detection is sampled at most every 400 ms, whatever the camera frame rate.
        if (now - sampled >= 400) {
            sampled = now;
            sampleDetection(frame, now);
        }
        // A clip ends when the needed kind changes or becomes null, when the writer reports it
        // full, or when its segment length has elapsed.
        String needed = CapturePolicy.recordingKind(continuous, detectionMode,
                lastDetection, now);
        if (clip != null && (!clip.kind.equals(needed) || clip.full
                || now - clip.since
                >= CapturePolicy.segmentDuration(clip.kind))) finishClip();
        if (clip == null && needed != null && now >= nextClip) {
            // The byte rate estimate is max(220 000, width*height*2)/8. At 640x480 that is 614
            // 400/8 = 76 800 B/s, and at 320x240 the floor gives 27 500 B/s; if the segment length
            // were 30 000 ms the request would be 2 304 000 bytes.
            int bytesPerSecond = Math.max(220_000, frameWidth * frameHeight * 2) / 8;
            long durationMs = CapturePolicy.segmentDuration(needed);
            long seconds = durationMs / 1000;
            long requested = (long) bytesPerSecond * seconds;
            // Room for the clip, a quarter of headroom and the event photo.
            long ready = storageBudget(requested + requested / 4 + 131072L);
            storageBlocked = ready < MIN_CLIP_BYTES;
            if (storageBlocked) {
                // When no room can be made, starting is retried after 10 s instead of on every
                // frame.
                nextClip = now + 10_000;
            } else {
                // Only event clips get a photo, and only if the budget still holds a minimum clip
                // after the photo's 131 072 bytes; those bytes are then taken from the clip's
                // share.
                boolean withPhoto = !"continuous".equals(needed)
                        && ready >= MIN_CLIP_BYTES + 131072L;
                long capturedAt = System.currentTimeMillis();
                long availableForClip = withPhoto
                        ? ready - 131072L : ready;
                File dir = Core.clips(this);
                Events events = Events.get(this);
                // Events picks the clip start time used in its name, and the name is reserved
                // before any frame is written.
                long start = events.nextClipTime(dir, capturedAt);
                clip = new Clip(dir, frameWidth, frameHeight, rotation, needed,
                        availableForClip, start);
                events.reserve(clip.name(), needed);
                if (withPhoto) saveEventPhoto(clip.name(), needed, frame, capturedAt);
                // nextFrame = now makes this same frame the first frame of the clip.
                nextFrame = now;
            }
        }
        // Clip frames are written every 125 ms, about 8 per second. After a stall the schedule
        // restarts from now instead of sending a burst of frames to catch up.
        if (clip != null && now >= nextFrame) {
            clip.frame(frame, now);
            nextFrame += 125;
            if (nextFrame <= now) nextFrame = now + 125;
        }
        // Encodes a JPEG at quality 65 every 180 ms while a live or snapshot viewer waits, or
        // every 850 ms when only previews are wanted; nothing is encoded when neither is wanted.
        long interval = now < wanted ? 180 : 850;
        if ((now < wanted || now < previewWanted) && now - lastShot >= interval) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (new YuvImage(frame, ImageFormat.NV21, frameWidth, frameHeight, null)
                    .compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 65, output)) {
                byte[] still = output.toByteArray();
                // The PreviewFrame keeps the rotation and lens of this frame, so streams can
                // report them with each image.
                latestPreview = new PreviewFrame(still, rotation, now, selectedLens);
                jpeg = still;
                lastShot = now;
            }
        }
    }

    /**
     * For person clips, prefers the frame that the detector confirmed, falling back to the current
     * frame. The confirmed frame is cleared afterwards either way, so it is never used for a later
     * clip.
     */
    private void saveEventPhoto(String file, String kind, byte[] frame, long capturedAt) {
        try {
            EventPhoto selected = "person".equals(kind)
                    ? EventPhoto.confirmedPerson(confirmedPersonFrame, confirmedPersonAt) : null;
            if (selected == null)
                selected = EventPhoto.capture(frame, frameWidth, frameHeight,
                        rotation, capturedAt);
            if (selected != null)
                Events.get(this).savePhoto(file, selected.capturedAt, selected.rotation, selected.jpeg);
        } catch (RuntimeException photoError) {
            // A photo failure is logged and does not stop the clip.
            Log.w("Camery", "Event photo unavailable", photoError);
        } finally {
            confirmedPersonFrame = null;
        }
    }

    /**
     * Reads the detection settings on each sample, so preference changes act within about 400 ms.
     * A changed storage limit ends the current clip, rechecks storage and lets a new clip start at
     * once.
     */
    private void sampleDetection(byte[] frame, long now) {
        SharedPreferences p = Core.prefs(this);
        int mib = p.getInt("storageMiB", 512);
        if (mib != appliedStorageMiB) {
            appliedStorageMiB = mib;
            finishClip();
            storageBlocked = storageBudget(0) < MIN_CLIP_BYTES;
            nextClip = 0;
        }
        continuous = p.getBoolean("continuous", false);
        // The stored default mode is "off", so detection stays off until a mode is saved.
        String detectionMode = p.getString("detectionMode", "off");
        // Zones are stored per lens, and a mask of 0 turns detection off just like mode "off".
        int zoneMask = p.getInt("zones." + selectedLens, 0xffff);
        boolean active = !"off".equals(detectionMode) && zoneMask != 0;
        if (active && p.getBoolean("scheduleEnabled", false)) {
            long wallTime = System.currentTimeMillis();
            // Refresh the local calendar fields once per minute.
            if (scheduleMinute != wallTime / 60_000) {
                scheduleMinute = wallTime / 60_000;
                localTime.setTimeZone(java.util.TimeZone.getDefault());
                localTime.setTimeInMillis(wallTime);
            }
            // Calendar counts Sunday as 1 to Saturday as 7; adding 5 modulo 7 maps Monday to 0 and
            // Sunday to 6. The minute of the day for 14:30 is 14*60+30 = 870.
            int day = (localTime.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
            int minute = localTime.get(java.util.Calendar.HOUR_OF_DAY) * 60
                    + localTime.get(java.util.Calendar.MINUTE);
            active = CapturePolicy.scheduled(p.getInt("scheduleDays", 127),
                    p.getInt("scheduleStart", 0), p.getInt("scheduleEnd", 0),
                    day, minute);
        }
        // Any change in state, mode or zones bumps generation, which discards person results still
        // in flight, and it clears the motion history.
        if (active != detectionActive || !detectionMode.equals(this.detectionMode)
                || zoneMask != this.zoneMask) {
            generation++;
            lastDetection = 0;
            confirmedPersonFrame = null;
            motionGrid.reset();
        }
        detectionActive = active;
        this.detectionMode = detectionMode;
        this.zoneMask = zoneMask;
        // Nothing is detected during the post-open quiet second or without movement. Motion mode
        // marks a detection at once; person mode runs inference on the moving frame, one at a time
        // and at least 1400 ms apart.
        if (!active || now < ignoreMovementUntil
                || !motionGrid.movement(frame, frameWidth,
                frameHeight, zoneMask, p.getInt("sensitivity", 35))) return;
        if ("person".equals(detectionMode)) {
            if (!personBusy && now >= nextInference) checkPerson(frame, now);
        } else lastDetection = now;
    }

    /**
     * Captures the generation, zones and a new request number before handing the frame to the
     * detector thread, so the result can be matched to the state that produced it.
     */
    private void checkPerson(byte[] data, long now) {
        final int requestGeneration = generation;
        final int zones = zoneMask;
        final int request = ++personRequest;
        // Inference runs on a single low-priority worker thread.
        if (personWorker == null) {
            personWorker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Person detector");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
        }
        nextInference = now + 1400;
        personBusy = true;
        final long capturedAt = System.currentTimeMillis();
        final com.quadanex.camery.PedestrianDetector.Frame frame =
                new com.quadanex.camery.PedestrianDetector.Frame(
                        data, frameWidth, frameHeight, rotation, true);
        // The model is loaded on first use on the worker thread, which is the only thread that
        // touches personDetector.
        personJob = personWorker.submit(() -> {
            boolean person;
            try {
                if (personDetector == null)
                    personDetector = new com.quadanex.camery.PedestrianDetector(
                            getAssets().open("models/pedestrian.f32"));
                person = personDetector.containsPerson(frame, zones);
            } catch (IOException | RuntimeException detectionError) {
                // A load or inference error counts as no person; it is reported only while
                // monitoring, so errors caused by shutdown stay hidden.
                if (monitoringActive()) failure = detectionError.toString();
                person = false;
            }
            final boolean detected = person;
            // Apply the result on the camera handler; a newer request or a
            // changed generation discards it.
            handler.post(() -> {
                // A result from an older request is dropped. cancelDetection clears personBusy
                // itself when it raises the request number.
                if (personRequest != request) return;
                personBusy = false;
                if (monitoringActive() && generation == requestGeneration && detected) {
                    lastDetection = SystemClock.elapsedRealtime();
                    confirmedPersonFrame = frame;
                    confirmedPersonAt = capturedAt;
                }
            });
        });
    }

    /**
     * Clears the field before finishing, so later frames or reentrant calls see no active clip. A
     * finished file is recorded and synced; a failed clip drops its reservation, marks storage
     * blocked if it ran out of room and waits 5 s before the next one.
     */
    private void finishClip() {
        if (clip == null) return;
        Clip previous = clip;
        clip = null;
        File file = previous.finish();
        if (file != null) {
            Events.get(this).record(file, previous.kind);
            BatteryTrial.observed(this, "trialClips");
            Drive.sync(this);
        } else {
            Events.get(this).forget(previous.name());
            if (previous.full) storageBlocked = true;
            nextClip = SystemClock.elapsedRealtime() + 5000;
        }
    }

    /**
     * Returns the bytes still free for clips: the smaller of the configured limit minus clips and
     * photos, and the volume's usable space minus 30 MiB, never below 0. For example, 512 MiB
     * allowed with 500 MiB used and 1 GiB usable gives min(994, 12) = 12 MiB.
     */
    private long storageBudget(long reserve) {
        File store = Core.clips(this);
        File[] files = Core.files(this);
        long used = Events.get(this).photoBytes();
        for (File item : files) used += item.length();
        long requestedLimit = (long) Core.prefs(this).getInt("storageMiB", 512)
                * 1024 * 1024;
        // Leave 30 MiB of the volume free.
        long available = store.getUsableSpace() - 30L * 1024 * 1024;
        boolean drive = Drive.enabled(this);
        // Delete clips from the end of the list until the reserve fits,
        // keeping any clip that Drive has not saved yet.
        for (int i = files.length - 1;
             i >= 0 && Math.min(available, requestedLimit - used) < reserve; i--) {
            File item = files[i];
            if (drive && !Drive.saved(this, item)) continue;
            long length = item.length();
            if (item.delete()) {
                used -= length;
                available += length;
                Events.get(this).forget(item.getName());
            }
        }
        return Math.max(0L, Math.min(available, requestedLimit - used));
    }

    /**
     * Applies the storage limit without asking for any room.
     */
    void prune() {
        storageBudget(0);
    }

    private long nextRotationCheck;
    private Camera.CameraInfo lensInfo;

    /**
     * A rotation change ends the current clip, since a clip keeps the rotation it started with,
     * and discards frame-dependent detection and preview state.
     */
    private void updateRotation(String mode) {
        if (lensInfo == null) return;
        int next = rotationFor(this, lensInfo, mode, frameWidth, frameHeight);
        if (next == rotation) return;
        finishClip();
        resetFrameState();
        rotation = next;
    }

    /**
     * sampled = -400 makes the next frame take a detection sample at once, because now - (-400) is
     * always at least 400.
     */
    private void resetFrameState() {
        generation++;
        motionGrid.reset();
        lastDetection = 0;
        confirmedPersonFrame = null;
        sampled = -400;
        latestPreview = null;
        jpeg = null;
        lastShot = 0;
    }

    /**
     * Reapplies the stored quality on the capture thread; an unavailable or invalid request is
     * dropped.
     */
    void setQuality() {
        if (handler != null)
            handler.post(() -> {
                try {
                    changeCapture(selectedLens,
                            Core.prefs(this).getInt("quality", 640), false);
                } catch (CameraControl.Problem ignored) {
                }
            });
    }

    /**
     * Moves to the next lens and wraps around, so with 3 cameras lens 2 goes to lens 0; a single
     * camera is reported as unsupported.
     */
    private void nextLens() throws CameraControl.Problem {
        int cameras = Camera.getNumberOfCameras();
        if (cameras < 2) throw new CameraControl.Problem("unsupported");
        changeCapture((selectedLens + 1) % cameras, activeQuality, false);
    }

    void switchLens() {
        if (handler != null)
            handler.post(() -> {
                try {
                    nextLens();
                } catch (CameraControl.Problem ignored) {
                }
            });
    }

    /**
     * Validates the request, then reopens the camera with it. force reopens even when lens and
     * quality are unchanged, which the remote controls use after they release the camera.
     */
    private void changeCapture(int requestedLens, int requestedQuality, boolean force)
            throws CameraControl.Problem {
        if (!running || ending.get() || deviceSettings.endingSession())
            throw new CameraControl.Problem("unavailable");
        int cameras = Camera.getNumberOfCameras();
        if (requestedLens < 0 || requestedLens >= cameras)
            throw new CameraControl.Problem(cameras == 0 ? "unavailable" : "invalid");
        CameraControl.choice(requestedQuality, new int[]{320, 640, 1280});
        // While paused the choice is only stored, and the rotation is recomputed from remembered
        // optics; the camera opens with it on resume.
        if (paused) {
            selectedLens = requestedLens;
            activeQuality = requestedQuality;
            Core.prefs(this).edit().putInt("lens", requestedLens)
                    .putInt("quality", requestedQuality).apply();
            updateIdleRotation();
            return;
        }
        if (!force && camera != null && selectedLens == requestedLens
                && activeQuality == requestedQuality) return;
        SharedPreferences p = Core.prefs(this);
        // Without an open camera the stored values, clamped to the lens range, are the ones to
        // fall back to.
        int previousLens = camera == null
                ? Math.max(0, Math.min(p.getInt("lens", selectedLens), cameras - 1))
                : selectedLens;
        int previousQuality = camera == null ? p.getInt("quality", activeQuality)
                : activeQuality;
        closeCamera();
        try {
            openCamera(requestedLens, requestedQuality);
            // Persist only after the camera opened with the new settings.
            Core.prefs(this).edit().putInt("lens", requestedLens)
                    .putInt("quality", requestedQuality).apply();
        } catch (Exception opening) {
            // On failure the previous settings are stored and reopened, and a second failure goes
            // to the retry backoff; the caller still gets "unavailable".
            closeCamera();
            Core.prefs(this).edit().putInt("lens", previousLens)
                    .putInt("quality", previousQuality).apply();
            try {
                openCamera(previousLens, previousQuality);
            } catch (Exception recovery) {
                scheduleRecovery(recovery);
            }
            throw new CameraControl.Problem("unavailable");
        }
    }

    /**
     * Closes the camera and, while monitoring, retries later with a doubling delay: 1, 2, 4, 8 and
     * 16 s, then 30 s from there on. Only one retry is queued at a time.
     */
    private void scheduleRecovery(Exception error) {
        closeCamera();
        failure = error.toString();
        if (!monitoringActive() || handler == null) return;
        handler.removeCallbacks(retryCapture);
        handler.postDelayed(retryCapture, recoveryDelay);
        recoveryDelay = Math.min(30_000, recoveryDelay * 2);
    }

    /**
     * Does nothing if monitoring stopped or another path already opened a camera.
     */
    private void retryCapture() {
        if (!monitoringActive() || camera != null) return;
        try {
            openCamera();
        } catch (Exception error) {
            scheduleRecovery(error);
        }
    }

    /**
     * Recomputes rotation for the selected lens while paused, using that lens's remembered frame
     * size or 640x480 when none is known.
     */
    private void updateIdleRotation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(selectedLens, info);
            JSONObject known = knownOptics.get(selectedLens);
            rotation = rotationFor(this, info, Core.prefs(this)
                            .getString("orientation", "auto"),
                    known == null ? 640 : known.optInt("width", 640),
                    known == null ? 480 : known.optInt("height", 480));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Stores the live camera's optics and frame size for this lens; failures are ignored, which
     * keeps the last good description.
     */
    private void rememberOptics(int lens) {
        if (camera == null) return;
        try {
            JSONObject optics = new JSONObject();
            CameraControl.describeOptics(optics, camera.getParameters());
            optics.put("width", frameWidth).put("height", frameHeight);
            knownOptics.put(lens, optics);
        } catch (Exception ignored) {
        }
    }

    /**
     * Raising personRequest makes any queued result drop itself. When stopped the worker is shut
     * down; when paused the model is released on the worker thread, and detection restarts it on
     * demand.
     */
    private void cancelDetection() {
        personRequest++;
        if (personJob != null) personJob.cancel(true);
        personJob = null;
        personBusy = false;
        if (personWorker == null) return;
        if (!running) {
            personWorker.shutdownNow();
            personWorker = null;
        } else if (paused) {
            // The detector is only touched on its worker thread.
            personWorker.execute(() -> personDetector = null);
        }
    }

    /**
     * Saves optics while the lens is still known, clears the camera field first so callbacks for
     * the old handle are ignored, then stops and releases it. Each release step catches its own
     * error so a failed step does not skip the rest, and the clip is finished last.
     */
    private void closeCamera() {
        if (lensInfo != null) rememberOptics(selectedLens);
        Camera old = camera;
        camera = null;
        lensInfo = null;
        resetFrameState();
        remoteControls.release(old);
        cancelDetection();
        if (old != null) {
            try {
                old.setPreviewCallbackWithBuffer(null);
            } catch (RuntimeException ignored) {
            }
            try {
                old.stopPreview();
            } catch (RuntimeException ignored) {
            }
            try {
                old.release();
            } catch (RuntimeException ignored) {
            }
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        finishClip();
    }

    /**
     * Opens the TLS listener and accepts connections until stopped. Each accepted socket is passed
     * to accept(), which serves it on its own thread, and the relay loop is started once the
     * listener is up.
     */
    private void serve() {
        ServerSocket server = null;
        try {
            com.quadanex.camery.CameraIdentity identity = Core.server();
            SSLContext tls = identity.context;
            // Handed to pairing so a viewer can pin this camera.
            identityFingerprint = identity.fingerprint;
            // Opening under mediaGate pairs with endSession: either the listener is never opened,
            // or endSession sees it and closes it.
            synchronized (mediaGate) {
                // Do not open the listener if a stop request arrived while the
                // TLS material was being created.
                if (!running || ending.get()) return;
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new java.net.InetSocketAddress(Core.PORT));
                listener = server;
                accepting = true;
                relayTls = tls;
            }
            synchronized (Remote.class) {
                if (current == this && running) Remote.publish(this, true);
            }
            SSLContext contextForRelay = tls;
            new Thread(() -> relayLoop(contextForRelay)).start();
            while (running) accept(tls, server.accept());
        } catch (Exception e) {
            // An error while running, such as the port failing to bind, stops the service with the
            // error as failure text.
            if (running) fail(e);
        } finally {
            if (server != null) try {
                server.close();
            } catch (IOException ignored) {
            }
            // Clears the shared fields only if they still belong to this listener.
            synchronized (mediaGate) {
                if (listener == server) {
                    listener = null;
                    accepting = false;
                    relayTls = null;
                }
            }
        }
    }

    /**
     * A disabled relay or a blank address means "". A changed address closes the waiting and
     * connected relay sockets, and notifyAll always wakes the relay loop to read the new value.
     */
    void updateLegacyRelay(boolean enabled) {
        String next = enabled ? Core.prefs(this).getString("relay", "").trim() : "";
        List<Socket> affected = new ArrayList<>();
        synchronized (relayChange) {
            if (!next.equals(legacyAddress)) {
                legacyAddress = next;
                if (waitingRelay != null) affected.add(waitingRelay);
                affected.addAll(legacyClients);
            }
            relayChange.notifyAll();
        }
        for (Socket client : affected) closeLegacySocket(client);
    }

    private static void closeLegacySocket(Socket client) {
        if (client == null) return;
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps one outgoing link to the relay at port 48217. It sends "CAM " with the id and waits up
     * to 35 s for a line; "GO" hands the socket to accept() as a viewer connection, and any other
     * reply or error closes it and retries after 1.5 s.
     */
    void relayLoop(SSLContext tls) {
        updateLegacyRelay(Remote.enabled(this));
        while (running) {
            String target;
            synchronized (relayChange) {
                // A disabled relay sleeps until settings change or stop wakes
                // this monitor.
                try {
                    while (running && legacyAddress.isEmpty()) relayChange.wait();
                } catch (InterruptedException stopped) {
                    return;
                }
                if (!running) return;
                target = legacyAddress;
            }
            Socket relay = null;
            try {
                relay = Core.tcp(target, 48217);
                synchronized (relayChange) {
                    // Drop the connection if settings changed while connecting.
                    if (!running || !target.equals(legacyAddress)) continue;
                    waitingRelay = relay;
                }
                relay.setSoTimeout(35_000);
                relay.getOutputStream().write(("CAM " + id + "\n").getBytes("US-ASCII"));
                if ("GO".equals(Core.line(relay.getInputStream()))) {
                    synchronized (relayChange) {
                        if (!running || !target.equals(legacyAddress)) continue;
                        waitingRelay = null;
                        legacyClients.add(relay);
                    }
                    accept(tls, relay);
                    // Clearing relay keeps the finally block from closing the socket that accept()
                    // now owns.
                    relay = null;
                    continue;
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (relayChange) {
                    if (waitingRelay == relay) waitingRelay = null;
                }
                if (relay != null) {
                    legacyClients.remove(relay);
                    closeLegacySocket(relay);
                }
            }
            synchronized (relayChange) {
                // Back off before reaching for the relay again. Settings can
                // still interrupt this sleep through `relayChange`.
                if (running && target.equals(legacyAddress)) {
                    try {
                        relayChange.wait(1500);
                    } catch (InterruptedException stopped) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs an operation on the capture thread and waits up to 10 s for it; a TimeoutException
     * reaches the caller, who reports "busy". A call already on that thread runs directly, which
     * avoids waiting on itself.
     */
    private <T> T onCameraWorker(java.util.concurrent.Callable<T> operation)
            throws Exception {
        Handler worker = handler;
        if (!running || ending.get() || worker == null)
            throw new IOException("unavailable");
        if (Looper.myLooper() == worker.getLooper()) return operation.call();
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(() -> {
            if (!running || ending.get()) throw new IOException("unavailable");
            return operation.call();
        });
        if (!worker.post(task)) throw new IOException("unavailable");
        try {
            return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // The operation's own exception is rethrown, so callers can tell CameraControl.Problem
            // and SecurityException apart.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        } finally {
            // cancel(false) keeps a task that timed out from running later, without interrupting
            // one that has already started.
            task.cancel(false);
        }
    }

    /**
     * Rights of -1 give owner, basicControl and configure all false; either bit alone makes owner
     * true.
     */
    private static JSONObject controlFlags(int rights) throws org.json.JSONException {
        // OWNER is basic control and CONFIGURE is configure. Negative rights grant neither.
        boolean basic = rights >= 0 && (rights & Access.OWNER) != 0;
        boolean configure = rights >= 0 && (rights & Access.CONFIGURE) != 0;
        return new JSONObject().put("controlVersion", 2)
                .put("owner", basic || configure)
                .put("basicControl", basic)
                .put("configure", configure);
    }

    /**
     * Builds the control state in tiers: the flags and readiness for anyone, lens details with
     * cameraControl, and storage, optics and software settings only with CONFIGURE.
     */
    private JSONObject cameraState(int rights) throws Exception {
        JSONArray lenses = CameraControl.lenses();
        JSONObject state = controlFlags(rights)
                .put("ready", monitoringActive() && camera != null)
                .put("monitoring", monitoringActive())
                .put("pending", paused)
                .put("lenses", lenses.length());
        remoteControls.describe(state, camera);
        // Lens details need camera control; the full settings state also
        // needs the configure right.
        if (!Access.allowed(rights, "cameraControl")) return state;
        state.put("lensOptions", lenses).put("lens", selectedLens)
                .put("rotation", rotation);
        if (0 == (rights & Access.CONFIGURE)) return state;
        SharedPreferences p = Core.prefs(this);
        state.put("orientation", p.getString("orientation", "auto"))
                .put("quality", activeQuality)
                .put("width", camera == null ? 0 : frameWidth)
                .put("height", camera == null ? 0 : frameHeight)
                .put("recordingNow", clip != null)
                .put("currentClipKind", clip == null ? "" : clip.kind)
                .put("storageBlocked", storageBlocked);
        Camera.Parameters parameters = null;
        if (camera != null)
            try {
                parameters = camera.getParameters();
            } catch (RuntimeException ignored) {
            }
        CameraControl.describeOptics(state, parameters);
        // While paused, optics come from the remembered description with staged values layered on
        // top, so the viewer sees what the next open will apply.
        if (paused) {
            JSONObject optics = knownOptics.get(selectedLens);
            if (optics != null) for (java.util.Iterator<String> iterator
                    = optics.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                state.put(key, optics.get(key));
            }
            JSONObject pending = CameraControl.pendingOptics(p, selectedLens);
            state.put("pendingOptics", pending);
            for (java.util.Iterator<String> iterator = pending.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                state.put(key, pending.get(key));
            }
        }
        if (failedOptics.containsKey(selectedLens))
            state.put("failedOptics", failedOptics.get(selectedLens));
        CameraControl.describeSoftware(state, p, selectedLens);
        return state;
    }

    /**
     * A request naming another lens in forLens is refused as "stale", so a viewer that missed a
     * lens switch cannot change the wrong lens.
     */
    private void applyControl(JSONObject request) throws Exception {
        String op = request.getString("op");
        Object value = request.get("value");
        if (request.has("forLens") && request.getInt("forLens") != selectedLens)
            throw new CameraControl.Problem("stale");
        SharedPreferences p = Core.prefs(this);
        // Software settings stored by CameraControl need no camera change and return here.
        if (CameraControl.storeSoftware(p, op, value, selectedLens)) {
            // Software settings take effect from the next detection sample.
            sampled = 0;
            return;
        }
        switch (op) {
            case "lens":
                int requestedLens = CameraControl.integer(value, 0, Integer.MAX_VALUE);
                changeCapture(requestedLens, activeQuality, false);
                break;
            case "quality":
                int requested = CameraControl.choice(value, new int[]{320, 640, 1280});
                changeCapture(selectedLens, requested, false);
                break;
            // The new mode takes effect before it is saved, so an invalid value from
            // CameraControl.orientation changes nothing.
            case "orientation":
                String mode = CameraControl.orientation(value);
                updateRotation(mode);
                p.edit().putString("orientation", mode).apply();
                if (paused) updateIdleRotation();
                break;
            case "torch":
                boolean enabled = CameraControl.bool(value);
                // Turning the torch off while paused is accepted as already done, and turning it
                // on is refused.
                if (paused) {
                    if (enabled) throw new CameraControl.Problem("paused");
                    break;
                }
                JSONObject torch = new JSONObject();
                remoteControls.describe(torch, camera);
                // The torch is used only if remoteControls reports it for this camera, and the
                // call must answer "on" or "off" to match the request.
                if (!torch.optBoolean("torch")) throw new CameraControl.Problem("unsupported");
                String torchResult = remoteControls.torch(camera, handler, enabled);
                String expected = enabled ? "on" : "off";
                if (!expected.equals(torchResult))
                    throw new CameraControl.Problem("unavailable");
                break;
            case "siren":
                if (paused) throw new CameraControl.Problem("paused");
                if (!CameraControl.bool(value)) throw new CameraControl.Problem("invalid");
                String siren = remoteControls.siren(camera, handler);
                if (!"started".equals(siren)) throw new CameraControl.Problem(siren);
                break;
            // Other ops are optics. While paused they are staged and applied by openCamera; live
            // changes discard the preview and motion history right away.
            default:
                if (paused) {
                    CameraControl.stageOptics(p, selectedLens, op, value,
                            knownOptics.get(selectedLens));
                    break;
                }
                CameraControl.optics(camera, p, selectedLens, op, value);
                invalidateOpticalSample();
                break;
        }
    }

    /**
     * Drops preview and detection state after an optical change and ignores movement for 1 s, so
     * the picture shift is not taken as motion.
     */
    private void invalidateOpticalSample() {
        latestPreview = null;
        jpeg = null;
        lastShot = 0;
        lastDetection = 0;
        confirmedPersonFrame = null;
        generation++;
        motionGrid.reset();
        ignoreMovementUntil = SystemClock.elapsedRealtime() + 1000;
    }

    /**
     * Ops that change capture. While paused the reply marks them "pending" because they apply on
     * resume.
     */
    private static boolean isCaptureSetting(String op) {
        return "lens".equals(op) || "quality".equals(op) || "orientation".equals(op)
                || "zoom".equals(op) || "focus".equals(op)
                || "exposure".equals(op);
    }

    private static String controlError(String code) throws org.json.JSONException {
        return new JSONObject().put("ok", false).put("error", code).toString();
    }

    /**
     * Handles one control request on the capture thread and replies with "ok", an error code and
     * the new state. required is the right bit the op needs; 0 marks an unknown op.
     */
    private String controlReply(String token, String payload) throws org.json.JSONException {
        try {
            return onCameraWorker(() -> {
                int rights = Access.activeRights(this, token);
                if (deviceSettings.endingSession() || !Access.allowed(rights, "cameraControl"))
                    return controlError("denied");
                JSONObject reply = new JSONObject();
                int required = 0;
                try {
                    JSONObject request = CameraControl.request(payload);
                    required = Access.controlPermission(request.getString("op"));
                    if (required == 0) throw new CameraControl.Problem("unsupported");
                    if ((rights & required) == 0) return controlError("denied");
                    applyControl(request);
                    reply.put("ok", true);
                    if (paused) reply.put("pending", isCaptureSetting(request.getString("op")));
                } catch (CameraControl.Problem error) {
                    reply.put("ok", false).put("error", error.code);
                } catch (Exception error) {
                    reply.put("ok", false).put("error", "unavailable");
                }
                // Rights may have changed while the request was applied.
                int currentRights = Access.activeRights(this, token);
                if (!Access.allowed(currentRights, "cameraControl")
                        || (required != 0
                        && (currentRights & required) == 0))
                    return controlError("denied");
                return reply.put("state", cameraState(currentRights)).toString();
            });
        } catch (java.util.concurrent.TimeoutException timeout) {
            return controlError("busy");
        } catch (Exception error) {
            return controlError("unavailable");
        }
    }

    /**
     * Returns the full state. If the capture thread cannot answer, it builds a minimal not-ready
     * state from rights alone, with no lenses, torch or siren and an error of "busy" or
     * "unavailable".
     */
    private String toolsReply(String token) throws org.json.JSONException {
        try {
            return onCameraWorker(() -> {
                int rights = Access.activeRights(this, token);
                if (rights < 0) return controlError("denied");
                return cameraState(rights).toString();
            });
        } catch (Exception error) {
            int rights = Access.activeRights(this, token);
            if (rights < 0) return controlError("denied");
            return controlFlags(rights).put("ready", false)
                    .put("monitoring", monitoringActive()).put("pending", paused)
                    .put("lenses", 0).put("torch", false).put("torchOn", false)
                    .put("siren", false).put("error", error instanceof java.util.concurrent.TimeoutException
                            ? "busy" : "unavailable").toString();
        }
    }

    /**
     * Serves the older single-purpose commands with plain string replies. Torch and siren are
     * refused or reported off while paused, and lens switching answers with the state.
     */
    private String previousControl(String token, String operation, boolean value)
            throws Exception {
        return onCameraWorker(() -> {
            if (deviceSettings.endingSession()
                    || !Access.allowed(Access.activeRights(this, token), operation))
                return "denied";
            if (paused && "torch".equals(operation)) return value ? "unavailable" : "off";
            if (paused && "siren".equals(operation)) return "unavailable";
            switch (operation) {
                case "lens":
                case "switchLens":
                    try {
                        // A failed switch is ignored; the state sent afterwards shows which lens
                        // is active.
                        nextLens();
                    } catch (CameraControl.Problem ignored) {
                    }
                    int rights = Access.activeRights(this, token);
                    return Access.allowed(rights, operation) ? cameraState(rights).toString() : "denied";
                case "torch":
                    return remoteControls.torch(camera, handler, value);
                default:
                    return remoteControls.siren(camera, handler);
            }
        });
    }

    /**
     * Takes a slot and registers the socket under mediaGate, so endSession either refuses it here
     * or finds it in clients and closes it. The session runs on a new thread, and its finally
     * block always gives the slot back.
     */
    void accept(SSLContext tls, Socket raw) throws Exception {
        synchronized (mediaGate) {
            if (!running || ending.get() || !slots.tryAcquire()) {
                legacyClients.remove(raw);
                raw.close();
                return;
            }
            clients.add(raw);
        }
        new Thread(() -> {
            // The plain socket is wrapped in server-mode TLS with autoClose; the 12 s read timeout
            // covers the handshake and each request read.
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(
                    raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true)) {
                socket.setUseClientMode(false);
                socket.setSoTimeout(12_000);
                socket.startHandshake();
                DataInputStream input = new DataInputStream(socket.getInputStream());
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                // The first string chooses the protocol: "PAIR" exchanges a code for a new token,
                // and "AUTH" presents a token followed by one operation.
                String command = input.readUTF();
                if (!running || ending.get()) return;
                if (command.equals("PAIR")) {
                    if (deviceSettings.endingSession()) return;
                    String visibleCode = code;
                    // An expired code is passed as an empty code to Core.verifyPairRequest.
                    if (!Core.verifyPairRequest(input, output,
                            SystemClock.elapsedRealtime() > expires ? "" : visibleCode,
                            identityFingerprint)) return;
                    String tokenValue = Core.random(32);
                    int cameraRights;
                    // Locks this, the monitor renewFor uses, then Access.class, and checks that
                    // the code shown to the viewer is still the current one before storing the
                    // token. Clearing the code afterwards means each code pairs only once.
                    synchronized (this) {
                        synchronized (Access.class) {
                            // Store the token only while the shown code is still
                            // current and the invitation is allowed.
                            if (!running || ending.get()
                                    || deviceSettings.endingSession() || !Core.same(code, visibleCode)
                                    || SystemClock.elapsedRealtime() > expires
                                    || !DeviceViewerSettings.invitationAllowed(this, visibleCode))
                                return;
                            cameraRights = invitationRights;
                            if (!Access.set(this, tokenValue, invitationName, cameraRights)) return;
                            code = "";
                        }
                    }
                    // Reply order: success flag, token, camera name, camera id and the rights
                    // granted.
                    output.writeBoolean(true);
                    output.writeUTF(tokenValue);
                    output.writeUTF(Core.cameraName(this));
                    output.writeUTF(id);
                    output.writeInt(cameraRights);
                } else if (command.equals("AUTH")) {
                    String tokenValue = input.readUTF();
                    // Registered before validation, so disconnectViewer can reach the socket
                    // during the whole session.
                    authenticated.put(raw, tokenValue);
                    boolean valid = running && !ending.get()
                            && Access.activeRights(this, tokenValue) >= 0;
                    output.writeBoolean(valid);
                    if (!valid) return;
                    String requestedOperation = input.readUTF();
                    // Rights are read again for the operation, since they may have changed after
                    // the token was checked.
                    int operationRights = Access.activeRights(this, tokenValue);
                    // While a settings session is ending only settings and
                    // status requests are served.
                    if (!running || ending.get() || deviceSettings.endingSession()
                            && !("deviceSettings".equals(requestedOperation)
                            || "status".equals(requestedOperation))
                            || !Access.allowed(operationRights, requestedOperation)) {
                        // Refused control and settings requests still read their payload and get a
                        // JSON "denied" reply; event photo requests read their sequence and name
                        // first. Other refused operations just close.
                        if ("cameraControl".equals(requestedOperation)
                                || "deviceSettings".equals(requestedOperation)) {
                            input.readUTF();
                            output.writeUTF(controlError("denied"));
                            output.flush();
                        }
                        if ("eventPhoto".equals(requestedOperation)) {
                            input.readLong();
                            input.readUTF();
                            output.writeUTF(controlError("denied"));
                            output.flush();
                        }
                        return;
                    }
                    AudioWire.Session session = "listen".equals(requestedOperation)
                                || "talk".equals(requestedOperation)
                            ? new AudioWire.Session() : null;
                    // Media operations must register; "snapshot" then gets rotation and length 0,
                    // an empty image, and the others close.
                    long epoch = mediaCommand(requestedOperation)
                            ? registerMedia(raw, session) : -1;
                    if (mediaCommand(requestedOperation) && epoch < 0) {
                        if ("snapshot".equals(requestedOperation)) {
                            output.writeInt(rotation);
                            output.writeInt(0);
                        }
                        return;
                    }
                    switch (requestedOperation) {
                        case "status":
                            // Event counts and file names are reported only to viewers with the
                            // "list" right; others get 0 and "".
                            boolean canList = Access.allowed(operationRights, "list");
                            JSONObject status = new JSONObject()
                                    .put("battery", Core.battery(this))
                                    .put("charge", getSystemService(BatteryManager.class).isCharging())
                                    .put("events", canList ? Events.get(this).latest() : 0L);
                            CameryFix.camera(this, status);
                            output.writeUTF(status.put("eventPhotoVersion",
                                            canList ? 1 : 0)
                                    .put("preview", true)
                                    .put("cameraName", Core.cameraName(this))
                                    .put("monitoring", monitoringActive())
                                    .put("deviceSettingsVersion", 1)
                                    .put("cameraControlVersion", 2)
                                    .put("rights", operationRights)
                                    .put("onion", Remote.address(this))
                                    .put("bridge", InternetRelay.invitation(this))
                                    .put("legacyRelay", Remote.enabled(this)
                                            ? Core.prefs(this).getString("relay", "").trim()
                                            : JSONObject.NULL)
                                    .put("internetEnabled", Remote.enabled(this))
                                    .put("internetOnline", InternetRelay.online())
                                    .put("trial", BatteryTrial.report(this))
                                    .put("last", canList
                                            ? Events.get(this).lastFile() : "")
                                    .put("error", failure)
                                    .toString());
                            break;
                        case "eventIndex": {
                            output.writeLong(Events.get(this).index(input.readUTF()));
                            break;
                        }
                        case "events": {
                            output.writeUTF(Events.get(this).after(Math.max(0, input.readLong()))
                                    .toString());
                            break;
                        }
                        case "eventPhoto":
                            replyEventPhoto(tokenValue, input.readLong(), input.readUTF(), output);
                            break;
                        case "snapshot":
                            // Asks process() for fast encoding for 1.1 s and polls every 50 ms
                            // until a frame newer than the request exists. The reply is rotation
                            // and length, then the JPEG and lens when one is found.
                            long requested = SystemClock.elapsedRealtime();
                            wanted = requested + 1100;
                            while (monitoringActive() && mediaEpoch == epoch
                                    && lastShot < requested
                                    && SystemClock.elapsedRealtime() - requested
                                    < 1100)
                                Thread.sleep(50);
                            {
                                PreviewFrame still = mediaEpoch == epoch
                                        ? currentPreview() : null;
                                output.writeInt(still == null ? rotation : still.rotation);
                                output.writeInt(still == null ? 0 : still.bytes.length);
                                if (still != null) {
                                    output.write(still.bytes);
                                    output.writeInt(still.lens);
                                }
                            }
                            break;
                        case "preview":
                            streamFrames(output, true, epoch);
                            break;
                        case "live":
                            streamFrames(output, false, epoch);
                            break;
                        // Sends the folder stored for the current account, then the clip names
                        // with their Drive state; beyond 400 entries only the first 400 are sent.
                        case "list":
                            output.writeUTF(Core.prefs(this)
                                    .getString("folder." + Core.prefs(this)
                                            .getString("account", ""),
                                    ""));
                            JSONArray names = new JSONArray();
                            for (File file : Core.files(this))
                                names.put(new JSONObject()
                                        .put("file", file.getName())
                                        .put("drive", Drive.saved(this, file))
                                        .put("pending", Drive.enabled(this)
                                                && !Drive.saved(this, file)));
                            output.writeUTF(names.length() > 400 ? subset(names) : names.toString());
                            break;
                        case "catalogPage": {
                            long cursor = input.readLong();
                            long lower = input.readLong();
                            long upper = input.readLong();
                            // A page needs a positive cursor, a non-negative lower bound and an
                            // upper bound above it. Otherwise an empty "invalid" page is sent.
                            if (cursor <= 0 || lower < 0 || upper <= lower)
                                output.writeUTF(new JSONObject()
                                        .put("folder", "")
                                        .put("items", new JSONArray())
                                        .put("more", false)
                                        .put("cursor", 0)
                                        .put("error", "invalid").toString());
                            else output.writeUTF(ClipCatalog.page(this, cursor,
                                    lower, upper).toString());
                            break;
                        }
                        case "clip":
                            String requestedFile = input.readUTF();
                            // The name must be 13 digits plus ".mp4", which leaves no room for a
                            // path separator, so it names a file directly in the clips directory.
                            if (!requestedFile.matches("[0-9]{13}\\.mp4")) return;
                            File clip = new File(
                                    Core.clips(this), requestedFile);
                            // Send the length first so the viewer knows where
                            // the clip ends.
                            output.writeLong(clip.length());
                            try (InputStream clipInput
                                         = new java.io.FileInputStream(clip)) {
                                copy(clipInput, output);
                            }
                            break;
                        // Runs the settings command with this socket passed in. When the reply
                        // asks for an acknowledgement, waits up to 6 s for one boolean, and
                        // afterReply runs even if the reply could not be written.
                        case "deviceSettings": {
                            String settingsPayload = input.readUTF();
                            String settingsReply = DeviceSettingsService
                                    .execute(this, tokenValue, settingsPayload, raw);
                            try {
                                output.writeUTF(settingsReply);
                                output.flush();
                                if (DeviceSettingsService.needsAck(settingsReply)) {
                                    socket.setSoTimeout(6_000);
                                    try {
                                        input.readBoolean();
                                    } catch (IOException ignored) {
                                    }
                                }
                            } finally {
                                DeviceSettingsService.afterReply(this, tokenValue,
                                        settingsPayload, settingsReply);
                            }
                            break;
                        }
                        case "cameraTools":
                            output.writeUTF(toolsReply(tokenValue));
                            break;
                        case "cameraControl":
                            output.writeUTF(controlReply(tokenValue, input.readUTF()));
                            break;
                        case "switchLens": {
                            output.writeUTF(previousControl(tokenValue, requestedOperation, false));
                            break;
                        }
                        case "lens": {
                            previousControl(tokenValue, requestedOperation, false);
                            break;
                        }
                        case "torch":
                            output.writeUTF(previousControl(tokenValue, requestedOperation,
                                    input.readBoolean()));
                            break;
                        case "siren": {
                            output.writeUTF(previousControl(tokenValue, requestedOperation, false));
                            break;
                        }
                        // Sends microphone audio only with RECORD_AUDIO granted and, on Android R
                        // and later, the microphone foreground type declared, and only if no other
                        // listener is active; otherwise the connection closes without audio.
                        case "listen":
                            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                                    || (foregroundTypes
                                    & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0)
                                    && micBusy.compareAndSet(false, true)) try {
                                final long listenEpoch = epoch;
                                AudioWire.send(output,
                                        () -> monitoringActive() && mediaEpoch == listenEpoch,
                                        session);
                            } finally {
                                micBusy.set(false);
                            }
                            break;
                        // Plays viewer audio through one speaker session at a time; a second
                        // talker is closed at once.
                        case "talk":
                            if (!speakerBusy.compareAndSet(false, true)) break;
                            try {
                                final long talkEpoch = epoch;
                                AudioWire.play(input,
                                        () -> monitoringActive() && mediaEpoch == talkEpoch,
                                        session);
                            } finally {
                                speakerBusy.set(false);
                            }
                            break;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleanup runs on every exit path: the socket is closed, removed from every
                // registry, and its slot is released.
                closeLegacySocket(raw);
                synchronized (mediaGate) {
                    mediaClients.remove(raw);
                }
                authenticated.remove(raw);
                clients.remove(raw);
                legacyClients.remove(raw);
                slots.release();
            }
        }).start();
    }

    /**
     * Access is allowed only while the service runs, no settings session is ending and the token's
     * current rights include "eventPhoto".
     */
    private boolean mayReadEventPhoto(String viewerToken) {
        return running && !ending.get() && !deviceSettings.endingSession()
                && Access.allowed(Access.activeRights(this, viewerToken), "eventPhoto");
    }

    /**
     * Sends a JSON header, then the JPEG in 16 KiB chunks, checking access again before each
     * chunk. A 40 000-byte photo goes out as 16 384, 16 384 and 7 232 bytes; if access is lost,
     * the data simply stops short.
     */
    private void replyEventPhoto(String viewerToken, long seq, String role,
                                 DataOutputStream output) throws Exception {
        if (!mayReadEventPhoto(viewerToken)) {
            output.writeUTF(controlError("denied"));
            return;
        }
        if (seq <= 0 || !EventPhoto.filename(role)) {
            output.writeUTF(controlError("invalid"));
            return;
        }
        // Access is checked again after loading, since loading may take time.
        EventPhoto photo = Events.get(this).photo(seq, role);
        if (!mayReadEventPhoto(viewerToken)) {
            output.writeUTF(controlError("denied"));
            return;
        }
        if (photo == null) {
            output.writeUTF(controlError("missing"));
            return;
        }
        output.writeUTF(new JSONObject().put("ok", true).put("seq", seq)
                .put("file", role).put("capturedAt", photo.capturedAt)
                .put("rotation", photo.rotation).put("bytes", photo.jpeg.length)
                .put("mime", "image/jpeg").toString());
        // Re-check access between chunks so a revoked viewer stops receiving.
        for (int offset = 0; offset < photo.jpeg.length; offset += 16 * 1024) {
            if (!mayReadEventPhoto(viewerToken)) return;
            output.write(photo.jpeg, offset,
                    Math.min(16 * 1024, photo.jpeg.length - offset));
        }
    }

    /**
     * An immutable JPEG still with its rotation, its elapsedRealtime time and the lens; the lens
     * is -1 when unknown.
     */
    static final class PreviewFrame {
        final byte[] bytes;
        final int rotation;
        final long time;
        final int lens;

        PreviewFrame(byte[] bytes, int rotation, long time) {
            this(bytes, rotation, time, -1);
        }

        PreviewFrame(byte[] bytes, int rotation, long time, int lens) {
            this.bytes = bytes;
            this.rotation = rotation;
            this.time = time;
            this.lens = lens;
        }
    }

    /**
     * Streams with whatever epoch is current now.
     */
    private void streamFrames(DataOutputStream output, boolean recent)
            throws IOException, InterruptedException {
        streamFrames(output, recent, mediaEpoch);
    }

    /**
     * Preview mode keeps previewWanted 1.4 s ahead and sends at most one frame a second; live mode
     * keeps wanted 650 ms ahead and sends about every 225 ms. A frame already sent or older than
     * 1.5 s is skipped, and the loop ends when monitoring stops or the epoch changes.
     */
    private void streamFrames(DataOutputStream output, boolean recent, long epoch)
            throws IOException, InterruptedException {
        long last = 0;
        boolean firstView = true;
        while (monitoringActive() && mediaEpoch == epoch) {
            long now = SystemClock.elapsedRealtime();
            if (recent) previewWanted = now + 1400;
            else wanted = now + 650;
            PreviewFrame frame = mediaEpoch == epoch ? currentPreview() : null;
            if (mediaEpoch != epoch || frame == null || frame.time == last || now - frame.time >= 1500) {
                Thread.sleep(recent ? 120 : 70);
                continue;
            }
            // Each frame is rotation, byte length, then the JPEG bytes, flushed at once.
            output.writeInt(frame.rotation);
            output.writeInt(frame.bytes.length);
            output.write(frame.bytes);
            output.flush();
            last = frame.time;
            if (firstView) {
                BatteryTrial.observed(this, "trialViews");
                firstView = false;
            }
            Thread.sleep(recent ? 1000 : 225);
        }
    }

    /**
     * Copies the first 400 entries in list order; the caller uses it only when there are more than
     * 400.
     */
    String subset(JSONArray names) throws Exception {
        JSONArray latest = new JSONArray();
        for (int i = 0; i < 400; i++) latest.put(names.get(i));
        return latest.toString();
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = input.read(buffer)) != -1; )
            output.write(buffer, 0, read);
    }

    /**
     * stopSelf is always called on the main thread, so this can be called from any thread.
     */
    void finishSession() {
        endSession();
        if (Looper.myLooper() == Looper.getMainLooper()) stopSelf();
        else new Handler(Looper.getMainLooper()).post(this::stopSelf);
    }

    /**
     * Runs only once. It stops the listener and relay loop, cuts media and closes every socket,
     * unpublishes the remote address, then releases the camera and ends the capture thread on that
     * thread.
     */
    private void endSession() {
        if (!ending.compareAndSet(false, true)) return;
        // Stop accepting under the same gate that serve() uses to open the listener.
        synchronized (mediaGate) {
            running = false;
            paused = true;
            accepting = false;
            relayTls = null;
            if (listener != null) try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        // Wakes the relay loop so it sees running is false and returns.
        synchronized (relayChange) {
            relayChange.notifyAll();
        }
        silenceMedia();
        BatteryTrial.stop(this);
        closeLegacySocket(waitingRelay);
        for (Socket client : clients) closeLegacySocket(client);
        synchronized (Remote.class) {
            if (current == this) {
                Remote.publish(this, false);
                current = null;
            }
        }
        if (handler != null) {
            handler.removeCallbacks(retryCapture);
            handler.removeCallbacks(pausedMaintenance);
            // quitSafely lets messages already queued before this one run, then ends the thread.
            handler.post(() -> {
                // Release the camera on its own thread, then end that thread.
                try {
                    closeCamera();
                } finally {
                    if (capture != null) capture.quitSafely();
                    setCaptureWake(false);
                }
            });
        }
        // Releases the wake lock now as well, since the posted task may be late or may not run
        // when the handler is missing.
        setCaptureWake(false);
    }

    /**
     * Teardown runs before the receiver is unregistered; trialReceiver prevents unregistering a
     * receiver that was never registered.
     */
    @Override
    public void onDestroy() {
        endSession();
        if (trialReceiver) {
            unregisterReceiver(trialInterrupt);
            trialReceiver = false;
        }
        super.onDestroy();
    }

    /**
     * A runtime error during start-up records the failure, stops the service and is reported
     * through CameraStartup.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            return startMonitoring(intent, flags, startId);
        } catch (RuntimeException setupError) {
            fail(setupError);
            CameraStartup.failed(this, setupError);
            return START_NOT_STICKY;
        }
    }
}
