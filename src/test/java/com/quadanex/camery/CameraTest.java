package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Phone;
import standin.PhoneCamera;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @After public void turnOff() {
        if (phone != null) phone.quit();
    }

    @Test public void useAsCameraStartsWatchAndOpensPairing() throws Exception {
        Core.prefs(RuntimeEnvironment.getApplication()).edit().putString("lang", "en").commit();
        phone = Phone.start(folder.getRoot());
        Main main = (Main) phone.activity();
        MainTest.find(main.getWindow().getDecorView(), "Use as camera").performClick();
        assertTrue(phone.until(() -> "pair".equals(main.page), 20_000));
        assertEquals("camera", Core.prefs(main).getString("role", ""));
        assertNotNull(Watch.current);
    }

    /** The camera phone as a person starts it: "Use as camera" on the first start; returned once it listens. */
    static Phone camera(TemporaryFolder folder) throws Exception {
        Phone phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        MainTest.find(main.getWindow().getDecorView(), "Use as camera").performClick();
        assertTrue(phone.until(() -> Watch.current != null && Watch.current.accepting && "pair".equals(main.page), 20_000));
        return phone;
    }

    @Test public void motionIsRecordedOnlyWhileDetectionIsOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Core.prefs(app).edit().putString("lang", "en").putString("detectionMode", "off").commit();
        phone = camera(folder);
        phone.run(6000);
        assertEquals(0, Core.files(app).length);
        Core.prefs(app).edit().putString("detectionMode", "motion").commit();
        assertTrue(phone.until(() -> Core.files(app).length > 0, 40_000));
        String clip = Core.files(app)[0].getName();
        assertEquals("motion", Events.get(app).kind(clip));
        assertTrue(Core.files(app)[0].length() > 0);
    }

    /** A picture whose left half is red and right half blue, as a PNG file. */
    static File halves(File file) throws Exception {
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) picture.setRGB(x, y, x < 320 ? 0xdd2222 : 0x2222dd);
        ImageIO.write(picture, "png", file);
        return file;
    }

    private static byte[] frame(DataInputStream in) throws Exception {
        in.readInt();
        byte[] jpeg = new byte[in.readInt()];
        in.readFully(jpeg);
        return jpeg;
    }

    private static void assertHalves(byte[] jpeg) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int left = frame.getPixel(frame.getWidth() / 4, frame.getHeight() / 2);
        int right = frame.getPixel(frame.getWidth() * 3 / 4, frame.getHeight() / 2);
        assertTrue(Integer.toHexString(left), Color.red(left) > 180 && Color.blue(left) < 80);
        assertTrue(Integer.toHexString(right), Color.blue(right) > 180 && Color.red(right) < 80);
    }

    @Test public void viewersGetSnapshotsLiveFramesAndTheTorch() throws Exception {
        PhoneCamera.show(halves(folder.newFile("halves.png")));
        phone = camera(folder);
        JSONObject cam = phone.await(() -> Core.pair(new JSONObject().put("host", "127.0.0.1"), Watch.current.code), 20_000);
        assertHalves(phone.await(() -> {
            try (Core.Link link = new Core.Link(cam, false)) {
                link.out.writeUTF("snapshot");
                return frame(link.in);
            }
        }, 20_000));
        assertHalves(phone.await(() -> {
            try (Core.Link link = new Core.Link(cam, false)) {
                link.out.writeUTF("live");
                return frame(link.in);
            }
        }, 20_000));
        JSONObject torch = phone.await(() -> {
            try (Core.Link link = new Core.Link(cam, false)) {
                link.out.writeUTF("cameraControl");
                link.out.writeUTF("{\"op\":\"torch\",\"value\":true}");
                return new JSONObject(link.in.readUTF());
            }
        }, 20_000);
        assertTrue(torch.toString(), torch.getBoolean("ok"));
        assertTrue(torch.getJSONObject("state").getBoolean("torchOn"));
    }

    /** The first video frame of a clip, as the viewer's decoder gives it. */
    private static byte[] firstFrame(File clip) throws Exception {
        MediaExtractor source = new MediaExtractor();
        source.setDataSource(clip.getPath());
        source.selectTrack(0);
        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        decoder.configure(source.getTrackFormat(0), null, null, 0);
        decoder.start();
        int input = decoder.dequeueInputBuffer(0);
        decoder.queueInputBuffer(input, 0, source.readSampleData(decoder.getInputBuffer(input), 0), 0, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        while ((output = decoder.dequeueOutputBuffer(info, 0)) < 0) { }
        ByteBuffer frame = decoder.getOutputBuffer(output);
        byte[] bytes = new byte[info.size];
        frame.get(bytes);
        decoder.release();
        return bytes;
    }

    @Test public void markedCopyCarriesTheStampOnlyWhereItIsDrawn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = folder.newFolder();
        Clip clip = new Clip(dir, 320, 240, 0, "motion", 8 << 20, 1_700_000_000_000L);
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < 320 * 240 ? 40 + i % 320 / 4 : 128);
        for (int i = 0; i < 8; i++) clip.frame(nv21, SystemClock.elapsedRealtime() + i * 125);
        File source = clip.finish();
        File marked = new File(dir, "marked.mp4");
        MarkedClip.write(source, marked, () -> true);
        byte[] plain = firstFrame(source), stamped = firstFrame(marked);
        assertEquals(plain.length, stamped.length);
        int changed = 0;
        for (int i = 0; i < 320 * 240; i++) if (plain[i] != stamped[i]) changed++;
        assertTrue("changed " + changed, changed > 200 && changed < 320 * 240 / 2);
    }

    /** A grey wall, with a standing figure when person is true. */
    static BufferedImage figure(boolean person) {
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(160, 160, 160));
        g.fillRect(0, 0, 320, 240);
        if (person) {
            g.translate(130, 30);
            g.scale(1.4, 1.4);
            g.setColor(new java.awt.Color(96, 96, 96));
            g.fill(new Ellipse2D.Double(24, 16, 16, 14));
            g.fill(new Rectangle2D.Double(29, 27, 6, 7));
            g.fill(new RoundRectangle2D.Double(23, 28, 18, 8, 8, 8));
            g.fill(new Polygon(new int[]{23, 41, 41, 23}, new int[]{31, 31, 69, 69}, 4));
            g.fill(new Polygon(new int[]{23, 14, 16, 31}, new int[]{31, 65, 67, 33}, 4));
            g.fill(new Polygon(new int[]{41, 50, 48, 33}, new int[]{31, 65, 67, 33}, 4));
            g.fill(new Polygon(new int[]{23, 41, 48, 40, 33, 31, 24, 16}, new int[]{68, 68, 112, 112, 79, 79, 112, 112}, 8));
        }
        g.dispose();
        return picture;
    }

    @Test public void theModelFindsAStandingFigureAndNoneInAPlainScene() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PedestrianDetector detector = new PedestrianDetector(app.getAssets().open("models/pedestrian.f32"));
        for (boolean person : new boolean[]{true, false}) {
            BufferedImage picture = figure(person);
            byte[] nv21 = new byte[320 * 240 * 3 / 2];
            java.util.Arrays.fill(nv21, (byte) 128);
            for (int i = 0; i < 320 * 240; i++) nv21[i] = (byte) picture.getRGB(i % 320, i / 320);
            assertEquals(person, detector.containsPerson(new PedestrianDetector.Frame(nv21, 320, 240, 0), 0xffff));
        }
    }

    @Test public void personModeRecordsPersonClips() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Core.prefs(app).edit().putString("lang", "en").putString("detectionMode", "person").commit();
        File wall = folder.newFile("wall.png"), someone = folder.newFile("someone.png");
        ImageIO.write(figure(false), "png", wall);
        ImageIO.write(figure(true), "png", someone);
        PhoneCamera.show(wall);
        phone = camera(folder);
        phone.run(3000);
        // Someone walks in.
        PhoneCamera.show(someone);
        assertTrue(phone.until(() -> Core.files(app).length > 0, 40_000));
        assertEquals("person", Events.get(app).kind(Core.files(app)[0].getName()));
    }
}
