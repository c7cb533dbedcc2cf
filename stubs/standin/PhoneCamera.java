/*
 * Stand-in for the phone's cameras (android.hardware.Camera, the legacy API) under Robolectric:
 * a back camera (0) and a front one (1). Parameters are Android's own Camera.Parameters over a
 * parameter string that setParameters keeps, so torch, zoom, focus and exposure read back as set.
 * After startPreview it delivers NV21 frames of the preview size about ten times a second on the
 * looper that opened it, showing the picture chosen with show(File) (scaled to fit, centred), or
 * with none a plain scene in which a dark square moves now and then, so that motion detection has
 * something to find.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class PhoneCamera {
    static final String PARAMETERS = "preview-size=640x480;preview-size-values=320x240,640x480,1280x720;"
            + "preview-format=yuv420sp;preview-format-values=yuv420sp;"
            + "preview-fps-range=5000,30000;preview-fps-range-values=(5000,10000),(5000,15000),(5000,30000);"
            + "preview-frame-rate=10;preview-frame-rate-values=10,15,30;"
            + "picture-size=1280x720;picture-size-values=640x480,1280x720;picture-format=jpeg;picture-format-values=jpeg;"
            + "flash-mode=off;flash-mode-values=off,torch;"
            + "zoom=0;max-zoom=3;zoom-ratios=100,150,200,300;zoom-supported=true;smooth-zoom-supported=false;"
            + "focus-mode=auto;focus-mode-values=auto,continuous-picture,macro;"
            + "exposure-compensation=0;max-exposure-compensation=4;min-exposure-compensation=-4;"
            + "exposure-compensation-step=0.5";
    private static volatile BufferedImage picture;
    private static int pictureVersion;

    @RealObject private Camera real;
    private int id;
    private String parameters = PARAMETERS;
    private Handler events;
    private Camera.PreviewCallback callback;
    private boolean withBuffer, previewing, released;
    private final Deque<byte[]> buffers = new ArrayDeque<>();
    private byte[] scene;
    private int sceneWidth, sceneHeight;
    private long sceneKey;
    private final Runnable frame = this::frame;

    /** From now on every camera sees this picture (PNG or JPEG); null brings back the plain scene. */
    public static synchronized void show(File file) throws IOException {
        BufferedImage image = file == null ? null : ImageIO.read(file);
        if (file != null && image == null) throw new IOException("Not a picture: " + file);
        picture = image;
        pictureVersion++;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId < 0 || cameraId > 1) throw new RuntimeException("Unknown camera " + cameraId);
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId > 1) throw new RuntimeException("Fail to connect to camera service");
        Camera camera = Shadow.newInstanceOf(Camera.class);
        PhoneCamera shadow = Shadow.extract(camera);
        shadow.id = cameraId;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        shadow.events = new Handler(looper);
        return camera;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        checkOpen();
        Camera.Parameters result = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, real));
        ReflectionHelpers.callInstanceMethod(result, "unflatten", ClassParameter.from(String.class, parameters));
        return result;
    }

    @Implementation
    protected void setParameters(Camera.Parameters values) {
        checkOpen();
        String flat = ReflectionHelpers.callInstanceMethod(values, "flatten");
        Camera.Parameters check = getParameters();
        ReflectionHelpers.callInstanceMethod(check, "unflatten", ClassParameter.from(String.class, flat));
        Camera.Size size = check.getPreviewSize();
        if (!check.getSupportedPreviewSizes().contains(size)
                || !check.getSupportedFlashModes().contains(check.getFlashMode() == null ? "off" : check.getFlashMode())
                || !check.getSupportedFocusModes().contains(check.getFocusMode())
                || check.getZoom() < 0 || check.getZoom() > check.getMaxZoom()
                || check.getExposureCompensation() < check.getMinExposureCompensation()
                || check.getExposureCompensation() > check.getMaxExposureCompensation())
            throw new RuntimeException("setParameters failed");
        parameters = flat;
    }

    @Implementation
    protected void setPreviewTexture(android.graphics.SurfaceTexture texture) {
        // The texture is ignored in this stub, so no preview is ever drawn into it; Android draws
        // the live preview into the given SurfaceTexture, and here frames reach only the preview
        // callback.
        checkOpen();
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // The angle is ignored in this stub, whereas Android rotates the shown preview by it; the
        // frames given to the callback are not rotated in either case.
        checkOpen();
    }

    @Implementation
    protected void setErrorCallback(Camera.ErrorCallback errors) {
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback value) {
        callback = value;
        withBuffer = false;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback value) {
        callback = value;
        withBuffer = true;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void startPreview() {
        checkOpen();
        if (previewing) return;
        previewing = true;
        // The first frame comes 100 ms after this and the next ones every 100 ms, whatever
        // preview-fps-range or preview-frame-rate is set to; a real camera paces its frames by
        // those settings.
        events.postDelayed(frame, 100);
    }

    @Implementation
    protected void stopPreview() {
        previewing = false;
        events.removeCallbacks(frame);
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback done) {
        checkOpen();
        if (!previewing) throw new RuntimeException("autoFocus failed");
        // Focusing succeeds every time, once the opening looper runs the posted task; a real
        // camera may report false.
        events.post(() -> { if (!released && done != null) done.onAutoFocus(true, real); });
    }

    @Implementation
    protected void cancelAutoFocus() {
    }

    @Implementation
    protected void release() {
        stopPreview();
        released = true;
        callback = null;
    }

    private void checkOpen() {
        if (released) throw new RuntimeException("Camera is being used after Camera.release() was called");
    }

    private void frame() {
        if (!previewing || released) return;
        events.postDelayed(frame, 100);
        Camera.PreviewCallback target = callback;
        if (target == null) return;
        Camera.Size size = getParameters().getPreviewSize();
        byte[] nv21 = scene(size.width, size.height);
        byte[] out;
        if (withBuffer) {
            synchronized (buffers) {
                out = buffers.poll();
            }
            if (out == null || out.length < nv21.length) return;
        } else {
            out = new byte[nv21.length];
        }
        System.arraycopy(nv21, 0, out, 0, nv21.length);
        target.onPreviewFrame(out, real);
    }

    /** The current view of the scene as NV21, cached while the picture and size stay the same. */
    private byte[] scene(int width, int height) {
        BufferedImage shown;
        int version;
        synchronized (PhoneCamera.class) {
            shown = picture;
            version = pictureVersion;
        }
        long step = SystemClock.uptimeMillis() / 3000;
        // A picture is drawn again only when it changes; the plain scene when its square moves.
        long key = shown != null ? version : -1 - step;
        if (scene != null && sceneWidth == width && sceneHeight == height && sceneKey == key) return scene;
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        if (shown != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The picture fills the frame as far as its shape allows, centred on a grey wall.
            double fit = Math.min((double) width / shown.getWidth(), (double) height / shown.getHeight());
            int w = (int) Math.round(shown.getWidth() * fit), h = (int) Math.round(shown.getHeight() * fit);
            g.setColor(java.awt.Color.GRAY);
            g.fillRect(0, 0, width, height);
            g.drawImage(shown, (width - w) / 2, (height - h) / 2, w, h, null);
        } else {
            // The plain scene: a light wall with a dark square that moves to a new place every 3 s.
            g.setColor(new java.awt.Color(0xB4, 0xB4, 0xAA));
            g.fillRect(0, 0, width, height);
            int side = height / 4;
            int x = (int) ((step * 37 % 5) * (width - side) / 4), y = (int) ((step * 13 % 3) * (height - side) / 2);
            g.setColor(new java.awt.Color(0x28, 0x28, 0x32));
            g.fillRect(x, y, side, side);
        }
        g.dispose();
        scene = nv21(frame);
        sceneWidth = width;
        sceneHeight = height;
        sceneKey = key;
        return scene;
    }

    /** RGB to NV21: the Y plane, then interleaved V and U for each 2x2 block. */
    static byte[] nv21(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] out = new byte[width * height * 3 / 2];
        for (int i = 0; i < rgb.length; i++) {
            int r = rgb[i] >> 16 & 255, g = rgb[i] >> 8 & 255, b = rgb[i] & 255;
            out[i] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
        }
        int chroma = width * height;
        for (int y = 0; y < height - 1; y += 2) {
            for (int x = 0; x < width - 1; x += 2) {
                int c = rgb[y * width + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                int index = chroma + (y / 2) * width + x;
                out[index] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                out[index + 1] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
            }
        }
        return out;
    }

    /** The default Camera.Parameters shadow keeps its own fields; Android's own class runs here. */
    @Implements(Camera.Parameters.class)
    public static class PlainParameters {
    }
}
