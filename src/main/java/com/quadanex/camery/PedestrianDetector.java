/*
 * Scores greyscale frames for upright people with a linear model over
 * histogram-of-oriented-gradient block features. The constructor loads 3781 big-endian floats:
 * 3780 weights, then a bias. containsPerson rescales a Frame into a padded buffer, and prepare
 * turns that buffer into normalized 36-value blocks. score then takes the dot product for each
 * 64x128 window whose centre falls in an allowed sensor cell, and the image shrinks by 1.1 each
 * pass. The working arrays are instance fields reused by every call, so calls on one detector must
 * not overlap.
 */
package com.quadanex.camery;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class PedestrianDetector {
    /**
     * 7 x 15 blocks per 64x128 window, times 36 values per block (four cells of nine orientation
     * bins).
     */
    private static final int FEATURES = 3780;
    private static final float THRESHOLD = 0.65f;
    private static final float[] GAMMA = new float[256];
    private static final float[][] SPATIAL = new float[4][256];

    static {
        // This square-root lookup compresses intensities before gradients are taken.
        for (int i = 0; i < 256; i++) GAMMA[i] = (float) Math.sqrt(i);
        // Gaussian-weighted bilinear vote of each pixel of a 16x16 block into its four 8x8 cells.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // Gaussian with sigma 4 centred on the block middle; the corner pixel (0,0) gets
            // exp(-128/32), about 0.018.
            double g = Math.exp(-((x - 8) * (x - 8) + (y - 8) * (y - 8)) / 32.0);
            for (int by = 0; by < 2; by++) for (int bx = 0; bx < 2; bx++) {
                // Tent weight from the pixel centre to a cell centre, in cell units: x = 8 gives
                // 8.5/8 - .5 = 0.5625, so 0.4375 to the first horizontal cell and 0.5625 to the
                // second; x = 3 gives 0.9375 and 0.
                double ax = Math.max(0, 1 - Math.abs((x + .5) / 8 - .5 - by));
                double ay = Math.max(0, 1 - Math.abs((y + .5) / 8 - .5 - bx));
                SPATIAL[by * 2 + bx][y * 16 + x] = (float) (ax * ay * g);
            }
        }
    }

    /**
     * Weights in the order score reads them, followed by the bias at index FEATURES.
     */
    private final float[] model = new float[FEATURES + 1];
    /**
     * Per-pixel buffers that prepare grows but never shrinks: the resampled image, each pixel's
     * orientation bin, and the two shares of its gradient magnitude.
     */
    private byte[] image = new byte[0], bin = new byte[0];
    private float[] low = new float[0], high = new float[0], blocks = new float[0];

    PedestrianDetector(InputStream source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source))) {
            // DataInputStream reads big-endian floats; a stream that ends early throws
            // EOFException.
            for (int i = 0; i < model.length; i++) model[i] = in.readFloat();
            // Any trailing byte means the model has the wrong size, so it is rejected.
            if (in.read() != -1) throw new IOException("Pedestrian model length");
        }
    }

    boolean containsPerson(Frame frame, int sensorCells) {
        // With an empty mask no cell can match, so all work is skipped.
        if (sensorCells == 0) return false;
        // Starts with the longer side at 480 pixels but never more than 1.6 times the frame; a
        // 400x300 frame gives scale 1.2 and 480x360.
        double scale = Math.min(1.6, 480.0 / Math.max(frame.width, frame.height));
        while (!Thread.currentThread().isInterrupted()) {
            int width = (int) Math.round(frame.width * scale), height = (int) Math.round(frame.height * scale);
            // Stops once the padded image can no longer hold one 64x128 window, that is, content
            // width below 32 or height below 96.
            if (width + 32 < 64 || height + 32 < 128) return false;
            // A 16-pixel replicated border on each side lets windows reach past the frame edges.
            prepare(frame, width, height, 16);
            // Blocks step 8 pixels and span 16, so 480x360 padded to 512x392 gives 63 x 48 blocks,
            // with windows at bx 0..56 and by 0..33.
            int blocksWide = (width + 32) / 8 - 1, blocksHigh = (height + 32) / 8 - 1;
            for (int by = 0; by + 15 <= blocksHigh; by++)
                for (int bx = 0; bx + 7 <= blocksWide; bx++) {
                    // The window centre (32, 64 from its corner), minus the border and taken in
                    // quarters of the content size, picks the sensor cell; the mask bit is tested
                    // before the costlier score.
                    int sensor = CapturePolicy.sensorCell(4 * (bx * 8 + 32 - 16) / width,
                            4 * (by * 8 + 64 - 16) / height, frame.rotation);
                    if ((sensorCells & 1 << sensor) != 0 && score(bx, by, blocksWide) >= THRESHOLD) return true;
                }
            // Each pass shrinks the image so larger people fit the fixed window; an interrupt ends
            // the loop with false.
            scale /= 1.1;
        }
        return false;
    }

    /**
     * Expects exactly 64*128 bytes already at window size; with no border and matching size,
     * prepare just copies them, and the block grid is 7 wide.
     */
    float windowScore(byte[] resizedWindow) {
        prepare(new Frame(resizedWindow, 64, 128, 0), 64, 128, 0);
        return score(0, 0, 7);
    }

    private float score(int blockX, int blockY, int blocksWide) {
        float value = model[FEATURES];
        int weight = 0;
        // Block columns are outer and rows inner, so the model must store 36 weights per block,
        // column by column, to match this running index.
        for (int x = 0; x < 7; x++) for (int y = 0; y < 15; y++) {
            int base = ((blockY + y) * blocksWide + blockX + x) * 36;
            for (int i = 0; i < 36; i++) value += blocks[base + i] * model[weight++];
        }
        return value;
    }

    /**
     * Fills image, bin, low, high and blocks for content scaled to contentWidth x contentHeight,
     * with border pixels added on every side.
     */
    private void prepare(Frame frame, int contentWidth, int contentHeight, int border) {
        int width = contentWidth + 2 * border, height = contentHeight + 2 * border, count = width * height;
        // All four per-pixel arrays share one size, so checking image alone is enough.
        if (image.length < count) {
            image = new byte[count];
            bin = new byte[count];
            low = new float[count];
            high = new float[count];
        }
        if (border == 0 && frame.width == width && frame.height == height) {
            System.arraycopy(frame.grey, 0, image, 0, count);
        } else for (int y = 0; y < height; y++) {
            // Maps the output pixel centre into the source and clamps it, so border pixels repeat
            // the nearest edge pixel and the bilinear taps stay in range.
            float sy = Math.max(0, Math.min(frame.height - 1, (y - border + .5f) * frame.height / contentHeight - .5f));
            int y0 = (int) sy, y1 = Math.min(y0 + 1, frame.height - 1); float wy = sy - y0;
            for (int x = 0; x < width; x++) {
                float sx = Math.max(0, Math.min(frame.width - 1, (x - border + .5f) * frame.width / contentWidth - .5f));
                int x0 = (int) sx, x1 = Math.min(x0 + 1, frame.width - 1); float wx = sx - x0;
                int a = frame.grey[y0 * frame.width + x0] & 255, b = frame.grey[y0 * frame.width + x1] & 255;
                int c = frame.grey[y1 * frame.width + x0] & 255, d = frame.grey[y1 * frame.width + x1] & 255;
                image[y * width + x] = (byte) Math.round((a + wx * (b - a)) * (1 - wy) + (c + wx * (d - c)) * wy);
            }
        }
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int i = y * width + x;
            // Central differences on square-rooted intensities; the outermost row and column get
            // zero gradient on that axis.
            float dx = x == 0 || x == width - 1 ? 0 : GAMMA[image[i + 1] & 255] - GAMMA[image[i - 1] & 255];
            float dy = y == 0 || y == height - 1 ? 0 : GAMMA[image[i + width] & 255] - GAMMA[image[i - width] & 255];
            float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
            // Unsigned orientation split between two adjacent of nine bins.
            double position = (Math.atan2(dy, dx) * (9 / Math.PI) - .5);
            // atan2 lies in (-pi, pi], which scales to (-9.5, 8.5]. Adding 18 before the modulo
            // keeps the bin in 0..8 and folds opposite directions together. For dx = 1, dy = 0 the
            // position is -0.5, the bin is 8 and the blend is 0.5, so half the magnitude goes to
            // bin 8 and half to bin 0.
            int bucket = (int) Math.floor(position); float blend = (float) (position - bucket);
            bin[i] = (byte) ((bucket + 18) % 9);
            low[i] = magnitude * (1 - blend);
            high[i] = magnitude * blend;
        }

        // Overlapping 16x16 blocks at an 8-pixel stride; the used part of blocks is zeroed before
        // votes accumulate.
        int blocksWide = width / 8 - 1, blocksHigh = height / 8 - 1, featureCount = blocksWide * blocksHigh * 36;
        if (blocks.length < featureCount) blocks = new float[featureCount];
        else Arrays.fill(blocks, 0, featureCount, 0f);
        for (int by = 0; by < blocksHigh; by++) for (int bx = 0; bx < blocksWide; bx++) {
            int feature = (by * blocksWide + bx) * 36;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                int pixel = (by * 8 + y) * width + bx * 8 + x, spatial = y * 16 + x;
                // The high share goes to the next bin, wrapping 8 to 0.
                int first = bin[pixel], second = (first + 1) % 9;
                // Every pixel votes into all four cells, weighted by its position in the block.
                for (int cell = 0; cell < 4; cell++) {
                    float vote = SPATIAL[cell][spatial];
                    blocks[feature + cell * 9 + first] += low[pixel] * vote;
                    blocks[feature + cell * 9 + second] += high[pixel] * vote;
                }
            }
            normalize(feature);
        }
    }

    /**
     * Scales the 36 values by 1/(L2 norm + 3.6), clips each at 0.2, then rescales to unit length,
     * with 0.001 keeping the divisor above zero; an all-zero block stays zero.
     */
    private void normalize(int feature) {
        float norm = 0, clipped = 0;
        for (int i = feature; i < feature + 36; i++) norm += blocks[i] * blocks[i];
        norm = 1 / ((float) Math.sqrt(norm) + 3.6f);
        for (int i = feature; i < feature + 36; i++) {
            float value = Math.min(.2f, blocks[i] * norm);
            blocks[i] = value;
            clipped += value * value;
        }
        clipped = 1 / ((float) Math.sqrt(clipped) + .001f);
        for (int i = feature; i < feature + 36; i++) blocks[i] *= clipped;
    }

    /**
     * Holds an upright, downscaled luma plane plus optional half-resolution interleaved chroma,
     * built from an NV21 buffer.
     */
    static final class Frame {
        final byte[] grey;
        final byte[] chroma;
        final int width, height, rotation;

        /**
         * Same as the five-argument constructor, without chroma.
         */
        Frame(byte[] sourceNv21, int sourceWidth, int sourceHeight, int rotation) {
            this(sourceNv21, sourceWidth, sourceHeight, rotation, false);
        }

        // Rotates and downscales the luma plane to at most 400 pixels a side, optionally keeping interleaved chroma.
        Frame(byte[] sourceNv21, int sourceWidth, int sourceHeight, int rotation, boolean keepChroma) {
            this.rotation = rotation;
            // Rotations other than 90, 180 and 270 are sampled as 0.
            boolean turn = rotation == 90 || rotation == 270;
            int rotatedWidth = turn ? sourceHeight : sourceWidth;
            int rotatedHeight = turn ? sourceWidth : sourceHeight;
            // Only ever downscales; 1920x1080 at rotation 90 becomes 1080x1920, then 225x400 after
            // scaling by 400/1920.
            double downscale = Math.min(1, 400.0 / Math.max(rotatedWidth, rotatedHeight));
            width = Math.max(1, (int) Math.round(rotatedWidth * downscale));
            height = Math.max(1, (int) Math.round(rotatedHeight * downscale));
            grey = new byte[width * height];
            int evenWidth = width & ~1, evenHeight = height & ~1;
            // Chroma needs both even dimensions above zero and a buffer holding the full NV21
            // size, computed in long so width*height*3/2 cannot overflow; otherwise chroma stays
            // null.
            chroma = keepChroma && evenWidth > 0 && evenHeight > 0
                    && (long) sourceWidth * sourceHeight * 3 / 2 <= sourceNv21.length
                    ? new byte[evenWidth * evenHeight / 2]
                    : null;
            for (int y = 0; y < height; y++) {
                // Nearest-neighbour sample at the output pixel centre in rotated coordinates; in
                // the example above, y = 0 maps to rotated row 1920/800 = 2.
                int rotatedY = (2 * y + 1) * rotatedHeight / (2 * height);
                for (int x = 0; x < width; x++) {
                    int rotatedX = (2 * x + 1) * rotatedWidth / (2 * width), source = rotatedX + rotatedY * sourceWidth;
                    switch (rotation) {
                        // Maps rotated coordinates back to a row-major source index; 90 reads
                        // source column rotatedY and row sourceHeight-1-rotatedX.
                        case 90: source = rotatedY + (sourceHeight - 1 - rotatedX) * sourceWidth; break;
                        case 180: source = sourceWidth - 1 - rotatedX + (sourceHeight - 1 - rotatedY) * sourceWidth; break;
                        case 270: source = sourceWidth - 1 - rotatedY + rotatedX * sourceWidth; break;
                    }
                    grey[y * width + x] = sourceNv21[source];
                    // One chroma pair per 2x2 output block, taken at the block's top-left pixel.
                    if (chroma != null && (((x | y) & 1) == 0) && x < evenWidth && y < evenHeight) {
                        int sourceRow = source / sourceWidth, sourceColumn = source - sourceRow * sourceWidth;
                        // The chroma plane follows the luma plane, with one chroma row for every
                        // two luma rows; masking the column aligns to the start of its byte pair,
                        // which is copied in source order.
                        int sourceChroma = sourceWidth * sourceHeight + (sourceRow / 2) * sourceWidth + (sourceColumn & ~1);
                        int destinationChroma = y / 2 * evenWidth + x;
                        chroma[destinationChroma] = sourceNv21[sourceChroma];
                        chroma[destinationChroma + 1] = sourceNv21[sourceChroma + 1];
                    }
                }
            }
        }
    }
}
