/*
 * Shows a camera preview that scans for a QR code holding a JSON object with a host and a
 * 16-hex-digit code, draws corner guides over it and reports the first match once. resume, pause
 * and the TextureView surface callbacks drive start and release. start opens a back-facing camera
 * if one is listed, picks a preview size near 1280x720, sizes the preview through fit and installs
 * a frame callback. Frames are throttled and decoded one at a time on a single background thread,
 * with results posted to the main looper. There the session counter drops answers from a camera
 * that has since been released, and done keeps the camera from reopening after a delivery.
 */
package com.quadanex.camery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// QR scanner backed by android.hardware.Camera behind a TextureView preview,
// scaled to cover the view, with corner guides drawn on top.
final class ScanView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * found runs on the main looper, after the camera has already been released.
     */
    interface Listener {
        void found(JSONObject payload); // already validated; called once
        void failed(Exception error); // the camera could not be started
    }

    final Listener listener;
    final TextureView preview;
    final Handler ui = new Handler(Looper.getMainLooper());
    Camera camera;
    ExecutorService decoder;
    int session; // bumped on release; late results are ignored
    /**
     * elapsedRealtime of the last frame handed to the decoder.
     */
    long last_frame;
    /**
     * enabled follows resume/pause, done is set once a payload is delivered, decoding marks a
     * frame in flight, and pulse_focus means the focus mode needs periodic autoFocus calls.
     */
    boolean enabled, done, decoding, pulse_focus;
    /**
     * Preview size as the driver reports it, the display orientation last applied by fit, and the
     * opened camera's index.
     */
    int sensor_w, sensor_h, angle, camera_id;

    ScanView(Context c, Listener listener) {
        super(c);
        this.listener = listener;
        setBackgroundColor(c.getColor(R.color.video_surface));
        setClipChildren(true);
        preview = new TextureView(c);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        preview.setSurfaceTextureListener(this);
        addView(new View(c) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path corners = new Path();
            final int guide = c.getColor(R.color.scan_guides), outline = c.getColor(R.color.video_surface);
            final float density = getResources().getDisplayMetrics().density;
            @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
                // The guide square is 73% of the shorter side and centred, with arms 11% of that
                // side; a 1080x1920 view gives side ≈ 788, left ≈ 146, top ≈ 566 and arms ≈ 87 px.
                float side = Math.min(w, h) * 0.73f, left = (w - side) / 2f, top = (h - side) / 2f;
                float arm = side * 0.11f;
                corners.reset();
                // Each corner runs from the end of its horizontal arm, through the corner, to the
                // end of its vertical arm; 1 - 2x is +1 on the left and -1 on the right, so arms
                // point inward.
                for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
                    float cx = left + side * x, cy = top + side * y;
                    corners.moveTo(cx + arm * (1 - 2 * x), cy);
                    corners.lineTo(cx, cy);
                    corners.lineTo(cx, cy + arm * (1 - 2 * y));
                }
            }
            @Override protected void onDraw(Canvas canvas) {
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeJoin(Paint.Join.ROUND);
                pen.setStrokeCap(Paint.Cap.ROUND);
                // The wider outline stroke is drawn first and the guide colour on top, leaving a
                // 1.25 dp border on each side of the 3.5 dp guide line.
                pen.setColor(outline);
                pen.setStrokeWidth(6 * density);
                canvas.drawPath(corners, pen);
                pen.setColor(guide);
                pen.setStrokeWidth(3.5f * density);
                canvas.drawPath(corners, pen);
            }
        }, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(view -> focus());
    }

    void resume() {
        enabled = true;
        // Otherwise onSurfaceTextureAvailable calls start later; start rechecks enabled, so a
        // pause in between keeps the camera closed.
        if (preview.isAvailable()) start();
    }

    void pause() {
        enabled = false;
        release();
    }

    void release() {
        // Bumping session first makes any result already posted, or still decoding, compare
        // unequal and be dropped.
        session++;
        // Also cancels the repeatFocus loop and pending result posts.
        ui.removeCallbacksAndMessages(null);
        // Cleared so the next session's frames aren't blocked by a decode whose result will be
        // dropped.
        decoding = false;
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException stopped) {/* not previewing */}
            camera.release();
            camera = null;
        }
        if (decoder != null) {
            decoder.shutdownNow(); // running decode is abandoned, never waited for
            decoder = null;
        }
    }

    // TextureView ------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has let go of it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        post(this::fit); // after the current layout pass
    }

    // Turns the preview to match the display and sizes it to cover the view.
    void fit() {
        // Nothing to fit until a camera is open with a known preview size and the view has been
        // laid out.
        if (camera == null || sensor_w <= 0 || getWidth() == 0) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera_id, info);
        // How far the screen has turned from the device's natural orientation, in degrees.
        int turned = getContext().getSystemService(WindowManager.class)
                .getDefaultDisplay().getRotation() * 90;
        // Example: a back camera with orientation 90 on a display turned 90 gives (90 - 90 + 360)
        // % 360 = 0; a front camera with orientation 270 at rotation 0 gives (360 - 270) % 360 =
        // 90.
        angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + turned) % 360) % 360
                : (info.orientation - turned + 360) % 360;
        camera.setDisplayOrientation(angle);
        int[] size = ScanFrame.cover(getWidth(), getHeight(), sensor_w, sensor_h, angle);
        LayoutParams lp = (LayoutParams) preview.getLayoutParams();
        // Layout params change only when the size differs, so repeated fit calls don't request
        // extra layout passes.
        if (lp.width != size[0] || lp.height != size[1]) {
            lp.width = size[0];
            lp.height = size[1];
            preview.setLayoutParams(lp);
        }
    }

    // Camera -----------------------------------------------------------------

    void start() {
        // Either resume or the surface callback may arrive first; only the call that finds every
        // condition met opens the camera.
        if (!enabled || camera != null || done || !preview.isAvailable()) return;
        try {
            // Camera 0 is used when no back-facing camera is listed.
            camera_id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera_id = i;
                    break;
                }
            }
            camera = Camera.open(camera_id);
            Camera.Parameters p = camera.getParameters();
            Camera.Size best = p.getPreviewSize();
            long best_diff = Long.MAX_VALUE;
            for (Camera.Size size : p.getSupportedPreviewSizes()) {
                // Closest to 1280x720, width weighted double; the first wins ties.
                long diff = Math.abs(1280L - size.width) * 2 + Math.abs(720L - size.height);
                if (diff < best_diff) {
                    best = size;
                    best_diff = diff;
                }
            }
            p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21); // guaranteed format for preview callbacks
            List<String> modes = p.getSupportedFocusModes();
            pulse_focus = false;
            // Modes are tried in this priority order; with no list, or no match, the driver's
            // default stays and pulse_focus stays false.
            if (modes != null)
                for (String mode : new String[] {
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                        Camera.Parameters.FOCUS_MODE_AUTO,
                        Camera.Parameters.FOCUS_MODE_MACRO})
                    if (modes.contains(mode)) {
                        p.setFocusMode(mode);
                        // Auto and macro focus once per request, so they are re-triggered periodically.
                        pulse_focus = mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                                || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO);
                        break;
                    }
            camera.setParameters(p);
            // The size the driver actually settled on.
            Camera.Size actual = camera.getParameters().getPreviewSize();
            sensor_w = actual.width;
            sensor_h = actual.height;
            fit();
            camera.setPreviewTexture(preview.getSurfaceTexture());
            // One thread plus the decoding flag means at most one frame is queued or decoding at a
            // time.
            decoder = Executors.newSingleThreadExecutor();
            camera.setPreviewCallback((data, cam) -> {
                long now = SystemClock.elapsedRealtime();
                // At 30 fps a frame arrives every ~33 ms, so about every fifth frame passes the
                // 160 ms gate.
                if (decoding || done || now - last_frame < 160 || data == null) return;
                last_frame = now;
                decoding = true;
                // Session and size are captured now, so the result is checked against the session
                // that produced the frame.
                int run = session, w = sensor_w, h = sensor_h;
                // The buffer comes back to the camera as soon as this returns.
                byte[] copy = Arrays.copyOf(data, w * h);
                decoder.execute(() -> {
                    // Only the first w*h bytes, the luminance plane, were copied, which is all
                    // ScanFrame.read looks at.
                    String text = ScanFrame.read(copy, w, h);
                    JSONObject result = null;
                    if (text != null)
                        try {
                            JSONObject json = new JSONObject(text);
                            // A stranger's QR has none of our shape: ignored, stays scanning.
                            if (json.has("host") && json.optString("code").matches("[a-fA-F0-9]{16}"))
                                result = json;
                        } catch (JSONException random) {/* keep scanning */}
                    JSONObject found = result;
                    ui.post(() -> {
                        if (session != run) return; // released while decoding
                        // Cleared on the main looper, so the next frame is decoded only after this
                        // result has been handled.
                        decoding = false;
                        if (found != null && !done) {
                            done = true;
                            pause(); // invalidate everything in flight before delivering
                            listener.found(found);
                        }
                    });
                });
            });
            camera.startPreview();
            // Auto and macro modes get repeated focus requests while the camera is open.
            if (pulse_focus) ui.postDelayed(repeatFocus, 250);
        } catch (Exception error) {
            // Undoes whatever part of the setup succeeded before reporting the original exception.
            release();
            listener.failed(error);
        }
    }

    /**
     * Repeats focus every 1800 ms while a camera is open in a pulsing mode; a null camera ends the
     * loop and release cancels it.
     */
    final Runnable repeatFocus = new Runnable() {
        @Override public void run() {
            if (camera != null && pulse_focus) {
                focus();
                ui.postDelayed(this, 1800);
            }
        }
    };

    void focus() {
        if (camera == null) return;
        try {
            // The focus result is ignored, and a RuntimeException from autoFocus is swallowed, so
            // a tap or the repeat loop can't crash the view.
            camera.autoFocus((ok, cam) -> {});
        } catch (RuntimeException ignored) {}
    }
}
