package com.quadanex.camery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Phone;
import standin.PhoneCamera;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    /**
     * Runs after every test, even a failed one; phone stays null in the audio test, which starts
     * no device.
     */
    @After public void turnOff() {
        if (phone != null) phone.quit();
    }

    @Test public void scanReadsTheCamerasPairingQr() throws Exception {
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        JSONObject payload = new JSONObject().put("v", 1).put("host", "camera.home.example")
                .put("code", "0123456789abcdef");
        File picture = folder.newFile("qr.png");
        try (FileOutputStream png = new FileOutputStream(picture)) {
            PairingQr.encode(main, payload.toString()).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        PhoneCamera.show(picture);
        AtomicReference<JSONObject> found = new AtomicReference<>();
        ScanView scan = new ScanView(main, new ScanView.Listener() {
            @Override public void found(JSONObject qr) { found.set(qr); }
            @Override public void failed(Exception error) { throw new AssertionError(error); }
        });
        main.addContentView(scan, new FrameLayout.LayoutParams(-1, -1));
        scan.resume();
        // The listener is called asynchronously, so the test waits up to 20 seconds for a result;
        // failed turns any scan error into a test failure instead of a timeout.
        assertTrue(phone.until(() -> found.get() != null, 20_000));
        assertEquals(payload.toString(), found.get().toString());
    }

    /** A frame of one colour (Y, U, V), as NV21. */
    private static byte[] nv21(int y, int u, int v) {
        // NV21 at 320x240: 76800 luma bytes, then 38400 bytes of interleaved V,U pairs, one pair
        // per 2x2 block, for 115200 bytes in total.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 320 * 240, (byte) y);
        for (int i = 320 * 240; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private static int middle(android.view.View view) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shown));
        return shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test public void soundKeepsWholeSamplesWhenTheNetworkSplitsOne() throws Exception {
        byte[] sound = new byte[4000];
        // i * 7 wraps modulo 256 and gives a varied byte pattern, so a lost, repeated or reordered
        // byte changes the played result.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
        java.util.List<Integer> writes = new java.util.ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> {
            writes.add(audio.length);
            played.write(audio, 0, audio.length);
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            // The connection hands the stream over 999 bytes at a time.
            AudioWire.play(new java.io.ByteArrayInputStream(sound) {
                @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 999)); }
            }, () -> true);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        // A speaker plays whole 16-bit samples only.
        assertTrue(writes.toString(), writes.stream().allMatch(length -> length % 2 == 0));
        assertArrayEquals(sound, played.toByteArray());
    }

    @Test public void recordingPlaysTheClipsFramesAndTellsADamagedCopy() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Core.prefs(app).edit().putString("lang", "en").commit();
        phone = CameraTest.camera(folder);
        // A clip of two pictures, one second each: red, then blue.
        Clip clip = new Clip(Core.clips(app), 320, 240, 0, "motion", 8 << 20, System.currentTimeMillis());
        long start = android.os.SystemClock.elapsedRealtime();
        // Sixteen frames 125 ms apart make two seconds; the first eight carry the Y, U, V values
        // used for red, the last eight those for blue.
        for (int i = 0; i < 16; i++) clip.frame(i < 8 ? nv21(81, 90, 240) : nv21(41, 240, 110), start + i * 125);
        String name = clip.finish().getName();
        Main main = (Main) phone.activity();
        main.selected = phone.await(() -> Core.pair(new JSONObject().put("host", "127.0.0.1"), Watch.current.code), 20_000);
        main.play(name);
        assertTrue(phone.until(() -> MainTest.first(main.getWindow().getDecorView(), android.widget.VideoView.class) != null, 20_000));
        android.view.View video = MainTest.first(main.getWindow().getDecorView(), android.widget.VideoView.class);
        // Red is awaited first and blue after it, so the frames must show in the clip's order and
        // not just appear.
        assertTrue(phone.until(() -> android.graphics.Color.red(middle(video)) > 180, 5_000));
        assertTrue(phone.until(() -> android.graphics.Color.blue(middle(video)) > 180, 5_000));
        // Back to the same clip, whose cached copy was damaged meanwhile.
        java.nio.file.Files.write(main.playing.toPath(), new byte[]{1, 2, 3});
        main.play(name);
        assertTrue(phone.until(() -> MainTest.find(main.getWindow().getDecorView(),
                "This device could not play the video.") != null, 5_000));
    }
}
