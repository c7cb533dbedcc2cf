/*
 * Shows a camera's live picture and, depending on what the viewer is allowed, adds listen, talk,
 * recordings, device settings and a control panel. mount builds the controls and starts connect,
 * whose pool thread reads length-prefixed image frames, decodes and rotates them, and passes each
 * one through offer to a one-frame slot that render draws on the UI thread. When a stream ends, a
 * UI post either probes the camera's status (if it had connected) or retries with growing delays;
 * a paused camera disables audio and is polled until monitoring resumes. Callbacks act only while
 * active() holds and their Channel is still the current one, so close() or a newer screen
 * generation makes late results do nothing.
 */
package com.quadanex.camery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

/** A self-contained live stream with cancellable connections and frames rotated to the reported angle. */
final class LiveView {
    private final Main main;
    private final JSONObject cam;
    /**
     * Holds main.gen from construction time; active() turns false once main.gen moves on, which
     * stops work from an earlier screen.
     */
    private final int generation;
    private final LiveSurface surface;
    /**
     * These Runnables are stored once so that removeCallbacks can cancel exactly the instance that
     * was posted.
     */
    private final Runnable reconnect = this::connect;
    private final Runnable pausedCheck = this::probeMonitoring;
    private final Runnable stopAccessibleTalk = () -> stopAudio(true);
    private final Runnable render = this::render;
    private Button sound;
    private Button speak;
    private TextView hint;
    private Button checkConnection;
    private CameraControlPanel remote;
    /**
     * Each channel field is non-null only while its connection is current; background callbacks
     * compare by identity to see whether they still own it.
     */
    private Channel video;
    private Channel statusQuery;
    private Channel audio;
    private Channel talk;
    private boolean rendered;
    private boolean cameraPaused;
    /**
     * nextFrame, nextAngle, videoRoute and frameQueued form a single-slot handoff from the pool
     * thread to the UI thread, guarded by this object's monitor.
     */
    private Bitmap nextFrame;
    private int nextAngle;
    private String videoRoute;
    private boolean frameQueued;
    private int retries;
    /**
     * Volatile because pool threads read it through active() while the UI thread sets it in
     * close().
     */
    private volatile boolean closed;

    LiveView(Main main, JSONObject cam) {
        this.main = main;
        this.cam = cam;
        generation = main.gen;
        surface = new LiveSurface(main, cam.optString("id"));
    }

    private boolean active() { return !closed && generation == main.gen && main.visible; }

    void mount() {
        surface.status(main.t("Conectando…", "Connectant…", "Connecting…"), false);
        // -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height layout constants.
        main.body.addView(surface, -1, -2);
        checkConnection = main.btn(main.t("Comprobar conexión", "Comprova la connexió", "Check connection"),
                false, () -> main.testInternet(cam));
        // Stays hidden until a stream drops; render hides it again on the first frame.
        checkConnection.setVisibility(View.GONE);

        LinearLayout row = new LinearLayout(main);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0,main.dp(14),0,0);
        main.body.addView(row);
        if (Access.allowViewer(main, cam, "listen")) {
            sound = main.btn(soundLabel(false), false, () -> toggleAudio(false));
            main.liveAction(row, sound, R.drawable.sound);
            sound.setBackground(main.pressable(main.card, main.edge, 16));
        }
        if (Access.allowViewer(main, cam, "talk")) {
            speak = main.btn(talkLabel(false), false, () -> toggleAudio(true));
            main.liveAction(row, speak, R.drawable.mic);
            // Press and hold to talk; the button's click action still toggles for accessibility.
            speak.setOnTouchListener((view, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps a scrolling parent from taking the gesture while the button is
                        // held.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        startAudio(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopAudio(true);
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    // Returning true for every event, including ACTION_DOWN, is what makes the
                    // later UP or CANCEL arrive here.
                    default: return true;
                }
            });
        }
        if (Access.allowViewer(main, cam, "list")) {
            Button recordings = main.btn(main.t("Grabaciones", "Gravacions", "Recordings"), false, main::recordings);
            main.liveAction(row, recordings, R.drawable.recordings);
            recordings.setBackground(main.pressable(main.card, main.edge, 16));
        }
        if (row.getChildCount() == 0) row.setVisibility(View.GONE);
        if (speak != null) {
            hint = main.text("", 14, false);
            hint.setTextColor(main.sub);
            hint.setPadding(main.dp(2),main.dp(8),main.dp(2),main.dp(6));
            hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            main.body.addView(hint);
            updateAudio();
        }
        if (main.canOpenDeviceSettings(cam))
            main.settingRow(main.deviceSettingsTitle(), "", R.drawable.nav_settings, false, () -> main.openDeviceSettings(cam));
        if (Access.allowViewer(main, cam, "cameraControl")) {
            remote = new CameraControlPanel(main, cam, this::active, surface::imageAt);
            remote.mount();
        }
        // Connects only when this view is still current and visible; otherwise nothing is dialed.
        if (active()) connect();
    }

    private String soundLabel(boolean playing) { return main.t(playing ? "Silenciar" : "Sonido", playing ? "Silencia" : "So",
            playing ? "Mute" : "Sound"); }
    private String talkLabel(boolean active) { return main.t(active ? "Parar" : "Hablar", active ? "Atura" : "Parla",
            active ? "Stop" : "Talk"); }

    private void updateAudio() {
        if (sound != null) {
            sound.setText(soundLabel(audio != null));
            sound.setSelected(audio != null);
            sound.setBackground(main.pressable(audio != null ? main.soft : main.card,
                    audio != null ? main.accent : main.edge, 16));
        }
        if (speak != null) {
            boolean active = talk != null;
            speak.setText(talkLabel(active));
            speak.setSelected(active);
            speak.setBackground(main.pressable(active ? main.soft : main.card, active ? main.accent : main.edge, 16));
            speak.setContentDescription(active
                    ? main.t("Dejar de hablar", "Deixa de parlar", "Stop talking")
                    : main.t("Hablar. Mantén pulsado o activa el botón para empezar",
                    "Parla. Mantén premut o activa el botó per començar", "Talk. Hold or activate the button to start"));
            if (hint != null) hint.setText(active
                    ? (talk.connected
                    ? main.t("Micrófono abierto", "Micròfon obert", "Microphone on")
                    : main.t("Conectando el interfono…", "Connectant l’intercomunicador…", "Connecting intercom…"))
                    : main.t("Mantén pulsado Hablar para usar el interfono.",
                    "Mantén premut Parla per utilitzar l’intercomunicador.",
                    "Hold Talk to use the intercom."));
        }
    }

    private void toggleAudio(boolean transmit) {
        // Whether a stream of that kind exists decides the action, so a second press stops what
        // the first started.
        if ((transmit ? talk : audio) != null) stopAudio(transmit);
        else startAudio(transmit);
    }

    private void startAudio(boolean transmit) {
        // Ignores the request when inactive, paused, or already running, so a repeated ACTION_DOWN
        // opens no second channel.
        if (!active() || cameraPaused || (transmit ? talk : audio) != null) return;
        if (transmit && main.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without microphone permission it asks for it and opens nothing.
            main.request("talk");
            return;
        }
        Channel channel = new Channel();
        // Caps a talk session at 60 seconds; stopAudio removes this timer.
        if (transmit) { talk = channel; main.ui.postDelayed(stopAccessibleTalk, 60000); }
        else audio = channel;
        // Runs before the link exists, so the hint reads "Connecting intercom…" until connected is
        // set.
        updateAudio();
        main.pool.execute(() -> {
            try (Core.Link link = new Core.Link(cam, false, channel.dial)) {
                // The channel may have been stopped while dialing, in which case nothing is sent.
                if (channel.ended || !active()) return;
                link.out.writeUTF(transmit ? "talk" : "listen");
                channel.connected = true;
                main.ui.post(() -> { if (active() && (transmit ? talk : audio) == channel) updateAudio(); });
                // send and play run until the predicate turns false, that is, until the view goes
                // inactive or the channel is closed.
                if (transmit) AudioWire.send(link.out, () -> active() && !channel.ended);
                else AudioWire.play(link.in, () -> active() && !channel.ended);
            } catch (Exception ignored) {
            } finally {
                // Posted however the link ends; it only acts while this channel is still current.
                main.ui.post(() -> {
                    // A user stop clears the field before closing the channel, so this check fails
                    // and no error toast appears; only ends the user didn't ask for reach the
                    // toast.
                    if (active() && (transmit ? talk : audio) == channel) {
                        stopAudio(transmit);
                        main.toast(main.t("Audio no disponible en esta cámara",
                                "Àudio no disponible en aquesta càmera", "Audio is unavailable on this camera"));
                    }
                });
            }
        });
    }

    private void stopAudio(boolean transmit) {
        Channel channel = transmit ? talk : audio;
        if (channel == null) return;
        // Clearing the field before close() lets the pending post in startAudio see that this
        // channel is no longer current.
        if (transmit) { main.ui.removeCallbacks(stopAccessibleTalk); talk = null; }
        else audio = null;
        channel.close();
        updateAudio();
    }

    private void connect() {
        // Refuses to open a second stream, and waits while paused or while a status probe is in
        // flight.
        if (!active() || video != null || cameraPaused || statusQuery != null) return;
        Channel channel = video = new Channel();
        // Reset so the first frame on this connection sets the Live status again.
        rendered = false;
        main.pool.execute(() -> {
            try (Core.Link link = new Core.Link(cam, false, channel.dial)) {
                if (channel.ended || !active()) return;
                String route = link.route;
                channel.connected = true;
                link.out.writeUTF("live");
                while (active() && !channel.ended) {
                    // Each frame is an int angle, an int byte length, then that many bytes; a
                    // length outside 1..2,500,000 throws and ends the stream through the finally
                    // block.
                    int angle = link.in.readInt(), length = link.in.readInt();
                    if (length <= 0 || length > 2_500_000) throw new IOException();
                    byte[] image = new byte[length];
                    link.in.readFully(image);
                    Bitmap bitmap = decodeFrame(image, angle);
                    // Frames that fail to decode are skipped without closing the stream.
                    if (bitmap != null) offer(bitmap, angle, route);
                }
            } catch (Exception ignored) {
            } finally {
                // Posted however the stream ends; it only acts while this channel is still current.
                main.ui.post(() -> {
                    if (!active() || video != channel) return;
                    video = null;
                    if (remote != null) remote.streamLost();
                    checkConnection.setVisibility(View.VISIBLE);
                    surface.status(main.t("Reconectando…", "Reconnectant…", "Reconnecting…"), false);
                    // A stream that had connected is followed by a status probe to check whether
                    // monitoring was paused; one that never connected just backs off.
                    if (channel.connected) probeMonitoring();
                    else retryVideo();
                });
            }
        });
    }
/**
 * Returns null if the bytes don't decode and the bitmap unchanged when the angle is a multiple of
 * 360 (0, 360, -360). For 90 it builds a rotated copy with filtering and recycles the source,
 * unless createBitmap returned the same object.
 */
static Bitmap decodeFrame(byte[] image, int angle) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    if (bitmap == null || angle % 360 == 0) return bitmap;
    Matrix matrix = new Matrix();
    matrix.setRotate(angle);
    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    if (oriented != bitmap) bitmap.recycle();
    return oriented;
}

    private void retryVideo() {
        // retries runs from 1 to 4, giving delays of 1500, 3000, 6000 and then 12000 ms for every
        // later attempt; render sets it back to 0 on the first frame.
        retries = Math.min(4, retries + 1);
        // Cancels any reconnect already pending so attempts don't stack.
        main.ui.removeCallbacks(reconnect);
        main.ui.postDelayed(reconnect, 750L * (1L << retries));
    }

    private void probeMonitoring() {
        if (!active() || video != null || statusQuery != null) return;
        Channel channel = statusQuery = new Channel();
        main.pool.execute(() -> {
            JSONObject result = null;
            String route = "";
            try (Core.Link link = new Core.Link(cam, false, channel.dial)) {
                route = link.route;
                link.out.writeUTF("status");
                result = new JSONObject(link.in.readUTF());
            } catch (Exception ignored) {}
            // Copies into effectively final locals so the UI lambda can capture them.
            JSONObject status = result;
            String finalRoute = route;
            main.ui.post(() -> {
                if (!active() || statusQuery != channel) return;
                statusQuery = null;
                if (status != null) {
                    Access.learn(main, cam, status);
                    boolean wasPaused = cameraPaused;
                    // A reply without "monitoring" counts as monitoring on.
                    cameraPaused = !status.optBoolean("monitoring", true);
                    if (!cameraPaused) {
                        // Coming back from a pause reconnects at once; a reachable camera that
                        // simply dropped the stream waits for the backoff instead.
                        if (wasPaused) {
                            if (sound != null) sound.setEnabled(true);
                            if (speak != null) speak.setEnabled(true);
                            surface.status(main.t("Conectando…", "Connectant…", "Connecting…"), false);
                            connect();
                        } else retryVideo();
                        return;
                    }
                    // On pause both audio directions stop and the picture is cleared, leaving only
                    // the paused status and route.
                    stopAudio(true);
                    stopAudio(false);
                    if (sound != null) sound.setEnabled(false);
                    if (speak != null) speak.setEnabled(false);
                    checkConnection.setVisibility(View.GONE);
                    surface.show(null, 0);
                    surface.status(main.t("Vigilancia en pausa", "Vigilància en pausa", "Monitoring paused")
                            + " · " + CameraControlPanel.routeLabel(main, finalRoute), false);
                } else if (cameraPaused) {
                    checkConnection.setVisibility(View.VISIBLE);
                    surface.status(main.t("Sin conexión", "Sense connexió", "Offline"), false);
                }
                // While paused it polls every 15 seconds after an answer and 25 seconds after a
                // failure.
                if (cameraPaused) main.ui.postDelayed(pausedCheck, status == null ? 25000 : 15000);
                else retryVideo();
            });
        });
    }

    /**
     * Runs on the pool thread and keeps only the newest frame, recycling any frame not yet drawn;
     * render is posted once per pending frame, so a slow UI thread skips frames rather than
     * queueing them.
     */
    private synchronized void offer(Bitmap bitmap, int angle, String route) {
        if (closed) { bitmap.recycle(); return; }
        if (nextFrame != null) nextFrame.recycle();
        nextFrame = bitmap; nextAngle = angle; videoRoute = route;
        if (!frameQueued) { frameQueued = true; main.ui.post(render); }
    }

    private void render() {
        Bitmap bitmap;
        int angle;
        String route;
        synchronized (this) {
            // Taking the frame and clearing frameQueued under the lock lets the next offer post
            // render again.
            bitmap = nextFrame; angle = nextAngle; route = videoRoute; nextFrame = null; frameQueued = false;
        }
        if (bitmap == null) return;
        // Nothing else holds this frame anymore, so it is recycled here when it won't be shown.
        if (!active() || cameraPaused) { bitmap.recycle(); return; }
        surface.show(bitmap, angle);
        // Only the first frame of each connection updates the status, resets the backoff and tells
        // the control panel the stream is ready.
        if (!rendered) {
            rendered = true; retries = 0; checkConnection.setVisibility(View.GONE);
            surface.status(main.t("En directo", "En directe", "Live") + " · " + CameraControlPanel.routeLabel(main, route), true);
            if (remote != null) remote.streamReady();
        }
    }

    void close() {
        // Set first so running loops, audio predicates and pending posts all see the view as
        // inactive.
        closed = true;
        main.ui.removeCallbacks(reconnect); main.ui.removeCallbacks(pausedCheck);
        main.ui.removeCallbacks(stopAccessibleTalk); main.ui.removeCallbacks(render);
        // Locked because offer may be storing a frame from the pool thread at the same moment.
        synchronized (this) { if (nextFrame != null) nextFrame.recycle(); nextFrame = null; }
        if (video != null) video.close();
        if (statusQuery != null) statusQuery.close();
        if (audio != null) audio.close();
        if (talk != null) talk.close();
        if (remote != null) remote.close();
    }

    /**
     * One connection attempt: close() marks it ended, which the read loops and audio predicates
     * check, and cancels its dial.
     */
    private static final class Channel {
        final Core.Dial dial = new Core.Dial();
        volatile boolean connected;
        volatile boolean ended;
        void close() { ended = true; dial.cancel(); }
    }
}
