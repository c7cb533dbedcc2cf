/*
 * Stand-in for the device part of VideoView's playback under Robolectric: its media player and the
 * display of its surface. The player opens the clip through the container and codec stand-ins
 * (MediaExtractor and MediaCodec, that is PhoneMediaFile and PhoneCodec) and, while playing, shows
 * the clip's current frame in the view at the clip's pace, turned as the clip's rotation says;
 * start, pause, seekTo, getCurrentPosition, getDuration and isPlaying act on it. A file it cannot
 * read reaches the view's OnErrorListener, as a player's error does.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.VideoView;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@Implements(VideoView.class)
public class PhoneVideoView extends ShadowVideoView {
    /** How often a playing view shows the frame of its position. */
    private static final long FRAME_MS = 40;
    /** How long the player takes to prepare a file and report the video's size. */
    private static final long PREPARE_MS = 100;

    @RealObject private VideoView real;
    private String path;
    private MediaExtractor source;
    private MediaCodec decoder;
    private long durationUs, decodedUs;
    private int rotation;
    private Bitmap frame;
    private boolean playing;
    /** The position when playback last started, paused or sought, and the uptime at that moment. */
    private long position, since;
    private final Runnable advance = this::advance;

    @Implementation
    @Override protected void setVideoPath(String path) {
        super.setVideoPath(path);
        stop();
        close();
        this.path = path;
        position = 0;
        // The view shows the frames in front, as the surface's display would.
        real.setWillNotDraw(false);
        real.setForeground(new Screen());
        try {
            open();
            show(0);
            real.postDelayed(this::sized, PREPARE_MS);
        } catch (IOException | RuntimeException e) {
            close();
            // A player reports it once it has tried to prepare the file.
            real.post(this::fail);
        }
    }

    /** What a player does with a file it cannot read: it stops and tells the view's error listener. */
    private void fail() {
        stop();
        close();
        MediaPlayer.OnErrorListener errors = getOnErrorListener();
        // VideoView passes its MediaPlayer and, when no listener handles the error, shows its own
        // error dialog; here the listener gets null, the codes are always these two, and its
        // answer is ignored.
        if (errors != null) errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
    }

    private void open() throws IOException {
        source = new MediaExtractor();
        source.setDataSource(path);
        for (int track = 0; track < source.getTrackCount(); track++) {
            MediaFormat format = source.getTrackFormat(track);
            if (!format.getString(MediaFormat.KEY_MIME, "").startsWith("video/")) continue;
            source.selectTrack(track);
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            rotation = format.getInteger(MediaFormat.KEY_ROTATION, 0);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            decodedUs = -1;
            return;
        }
        throw new IOException("No video in " + path);
    }

    private void stop() {
        playing = false;
        real.removeCallbacks(advance);
    }

    /** The player's size report, which VideoView takes as its real player's: the video's shape. */
    private void sized() {
        if (frame == null) return;
        boolean turned = rotation % 180 != 0;
        int width = turned ? frame.getHeight() : frame.getWidth(), height = turned ? frame.getWidth() : frame.getHeight();
        ReflectionHelpers.setField(real, "mVideoWidth", width);
        ReflectionHelpers.setField(real, "mVideoHeight", height);
        real.getHolder().setFixedSize(width, height);
        real.requestLayout();
    }

    private void close() {
        if (decoder != null) decoder.release();
        if (source != null) source.release();
        decoder = null;
        source = null;
    }

    /** Decodes up to the last frame at or before the position (from the start when it lies behind). */
    private void show(long positionMs) throws IOException {
        long target = positionMs * 1000;
        if (target < decodedUs) {
            close();
            open();
        }
        int last = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (source.getSampleTime() >= 0 && (source.getSampleTime() <= target || decodedUs < 0)) {
            int input = decoder.dequeueInputBuffer(0);
            ByteBuffer buffer = decoder.getInputBuffer(input);
            int size = source.readSampleData(buffer, 0);
            decoder.queueInputBuffer(input, 0, size, source.getSampleTime(), 0);
            source.advance();
            int output;
            while ((output = decoder.dequeueOutputBuffer(info, 0)) == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { }
            if (output < 0) continue;
            if (last >= 0) decoder.releaseOutputBuffer(last, false);
            last = output;
            decodedUs = info.presentationTimeUs;
        }
        if (last < 0) return;
        frame = picture(decoder.getOutputImage(last));
        decoder.releaseOutputBuffer(last, false);
        real.invalidate();
    }

    /** A YUV 4:2:0 frame as a picture. */
    private static Bitmap picture(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = planes[0].getBuffer().get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 255;
                int u = (planes[1].getBuffer().get(y / 2 * planes[1].getRowStride() + x / 2 * planes[1].getPixelStride()) & 255) - 128;
                int v = (planes[2].getBuffer().get(y / 2 * planes[2].getRowStride() + x / 2 * planes[2].getPixelStride()) & 255) - 128;
                pixels[y * width + x] = PhoneYuvImage.rgb(luma - 16, u, v);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private long now() {
        long at = playing ? position + SystemClock.uptimeMillis() - since : position;
        return Math.min(at, durationUs / 1000);
    }

    private void advance() {
        if (!playing) return;
        long at = now();
        try {
            show(at);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        if (at < durationUs / 1000) {
            real.postDelayed(advance, FRAME_MS);
            return;
        }
        playing = false;
        position = at;
        // VideoView hands the completion listener its MediaPlayer; here it gets null.
        if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(null);
    }

    @Implementation
    @Override protected void start() {
        super.start();
        // VideoView remembers a start asked for before the player is prepared and starts once it
        // is; here, with no open file, the start is dropped.
        if (source == null || playing) return;
        if (now() >= durationUs / 1000) position = 0;
        playing = true;
        since = SystemClock.uptimeMillis();
        advance();
    }

    @Implementation
    @Override protected void pause() {
        super.pause();
        position = now();
        stop();
    }

    @Implementation
    @Override protected void seekTo(int milliseconds) {
        super.seekTo(milliseconds);
        // VideoView keeps a seek made before preparation and applies it once prepared; here a seek
        // with no open file is dropped.
        if (source == null) return;
        position = Math.max(0, Math.min(milliseconds, durationUs / 1000));
        since = SystemClock.uptimeMillis();
        try {
            show(position);
        } catch (IOException | RuntimeException ignored) {
            // The next frame shown reports what the player cannot read.
        }
    }

    @Implementation
    @Override protected int getCurrentPosition() {
        return source == null ? 0 : (int) now();
    }

    @Implementation
    @Override protected int getDuration() {
        return source == null ? -1 : (int) (durationUs / 1000);
    }

    @Implementation
    @Override protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    @Override protected void stopPlayback() {
        super.stopPlayback();
        stop();
        close();
        frame = null;
    }

    /** The display of the view's surface: the frame on black, fitted and turned as the clip says. */
    private final class Screen extends Drawable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        @Override public void draw(Canvas canvas) {
            if (frame == null) return;
            Rect area = getBounds();
            canvas.save();
            canvas.clipRect(area);
            canvas.drawColor(Color.BLACK);
            boolean turned = rotation % 180 != 0;
            float scale = Math.min((float) area.width() / (turned ? frame.getHeight() : frame.getWidth()),
                    (float) area.height() / (turned ? frame.getWidth() : frame.getHeight()));
            canvas.translate(area.exactCenterX(), area.exactCenterY());
            canvas.rotate(rotation);
            canvas.scale(scale, scale);
            canvas.drawBitmap(frame, -frame.getWidth() / 2f, -frame.getHeight() / 2f, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
