/*
 * Builds small JPEG snapshots from camera frames and checks snapshot bytes before they are stored
 * or returned. confirmedPerson repacks a detector frame into a contiguous NV21 buffer for capture.
 * capture downsamples large frames, compresses them with YuvImage and retries at a lower quality
 * when the result is too large. valid and filename are the shared checks.
 */
package com.quadanex.camery;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/** A JPEG snapshot of an event, stored beside its catalog row. */
final class EventPhoto {
    static final int MAX_BYTES = 128 * 1024;
    private static final int MAX_EDGE = 640;
    /**
     * Accepts exactly thirteen decimal digits followed by .mp4, with no directory part.
     */
    private static final Pattern FILE = Pattern.compile("[0-9]{13}\\.mp4");

    final long capturedAt;
    final int rotation;
    final byte[] jpeg;

    EventPhoto(long capturedAt, int rotation, byte[] jpeg) {
        this.capturedAt = capturedAt;
        this.rotation = rotation;
        this.jpeg = jpeg;
    }

    static boolean filename(String name) {
        return name != null && FILE.matcher(name).matches();
    }

    /**
     * Needs a right-angle rotation and 4 to MAX_BYTES bytes framed by the JPEG markers FF D8 and
     * FF D9; the length test comes before the indexing, so short arrays are rejected without
     * throwing.
     */
    static boolean valid(byte[] jpeg, int rotation) {
        return (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) &&
                jpeg != null && jpeg.length >= 4 && jpeg.length <= MAX_BYTES &&
                jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8 &&
                jpeg[jpeg.length - 2] == (byte) 0xFF && jpeg[jpeg.length - 1] == (byte) 0xD9;
    }

    /** Copies a detector frame into a tightly packed NV21 buffer and compresses it. */
    static EventPhoto confirmedPerson(PedestrianDetector.Frame frame, long capturedAt) {
        if (frame == null || frame.chroma == null) return null;
        // Odd sizes lose one pixel so the chroma plane covers whole 2x2 blocks; for example
        // 641x481 becomes 640x480.
        int width = frame.width & ~1, height = frame.height & ~1, luma = width * height;
        byte[] yuv = new byte[luma + luma / 2];
        // Rows are copied one at a time because the source stride is the untrimmed frame.width.
        for (int y = 0; y < height; y++)
            System.arraycopy(frame.grey, y * frame.width, yuv, y * width, width);
        System.arraycopy(frame.chroma, 0, yuv, luma, frame.chroma.length);
        return capture(yuv, width, height, 0, capturedAt);
    }

    /** Compresses one NV21 frame, downscaling it so its longest edge is at most MAX_EDGE. */
    static EventPhoto capture(byte[] source, int width, int height, int rotation, long capturedAt) {
        // The size product is taken as long so large dimensions cannot overflow int.
        if (source == null || width < 2 || height < 2 || ((width | height) & 1) != 0 ||
                (long) width * height * 3L / 2L > source.length) return null;
        byte[] input = source;
        int scale = Math.max(width, height);
        if (scale > MAX_EDGE) {
            // Scales by MAX_EDGE over the longest edge and rounds down to an even number:
            // 1920x1080 gives 640x360.
            int w = Math.max(2, (int) ((long) width * MAX_EDGE / scale) & ~1);
            int h = Math.max(2, (int) ((long) height * MAX_EDGE / scale) & ~1);
            byte[] scaled = new byte[w * h * 3 / 2];
            int[] x = new int[w];
            // This nearest-neighbour column map is shared by both planes; going from 1920 to 640
            // takes every third column.
            for (int i = 0; i < w; i++) x[i] = i * width / w;
            for (int row = 0; row < h; row++) {
                int y = row * height / h * width, out = row * w;
                for (int i = 0; i < w; i++) scaled[out + i] = input[y + x[i]];
            }
            int chromaStart = width * height;
            for (int row = 0; row < h / 2; row++) {
                int y = chromaStart + row * height / h * width, out = w * h + row * w;
                for (int i = 0; i < w; i += 2) {
                    // Clearing the low bit keeps each interleaved V,U pair together.
                    int in = y + (x[i] & ~1), dst = out + i;
                    scaled[dst] = input[in]; scaled[dst + 1] = input[in + 1];
                }
            }
            input = scaled;
            width = w; height = h;
        }
        YuvImage image = new YuvImage(input, ImageFormat.NV21, width, height, null);
        Rect area = new Rect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream(24 * 1024);
        // Quality 62 is tried first, and 32 only if the first result exceeds MAX_BYTES.
        if (!image.compressToJpeg(area, 62, out)) return null;
        if (out.size() > MAX_BYTES) {
            out.reset();
            if (!image.compressToJpeg(area, 32, out)) return null;
        }
        if (out.size() > MAX_BYTES) return null;
        byte[] jpeg = out.toByteArray();
        return valid(jpeg, rotation) ? new EventPhoto(capturedAt, rotation, jpeg) : null;
    }
}
