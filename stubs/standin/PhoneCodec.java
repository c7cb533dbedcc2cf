/*
 * Stand-in for the phone's video encoder and decoder (MediaCodec, listed by MediaCodecList as an
 * AVC encoder and decoder) under Robolectric. It does not compress as H.264 does: the encoder
 * keeps the first frame whole and each later frame as its difference from the one before, both
 * deflated, so a still scene costs little; the decoder undoes that exactly. The frames that come
 * out are the frames that went in. Input and output are YUV 4:2:0, planar or semi-planar, through
 * byte buffers or flexible Images, synchronous mode only.
 */
package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodec.class)
public class PhoneCodec {
    static final String ENCODER = "standin.avc.encoder", DECODER = "standin.avc.decoder";
    private static final int SLOTS = 4;
    private static final int PLANAR = 0, SEMI_PLANAR = 1;

    private String name;
    private boolean encoder, started, formatReported;
    private int width, height, layout, frameRate;
    private ByteBuffer[] inputs;
    private final boolean[] free = new boolean[SLOTS];
    private final Deque<Object[]> ready = new ArrayDeque<>();
    private final Map<Integer, Object[]> held = new HashMap<>();
    private int nextOutput;
    private byte[] previous;

    /** Lists the encoder and decoder, as a phone's codec list does. */
    static void install() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        int[] formats = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible};
        for (boolean isEncoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(isEncoder ? ENCODER : DECODER).setIsEncoder(isEncoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(avc).setIsEncoder(isEncoder).setColorFormats(formats).build())
                    .build());
        }
    }

    private static MediaCodec create(String name, boolean encoder) {
        MediaCodec codec = Shadow.newInstanceOf(MediaCodec.class);
        PhoneCodec shadow = Shadow.extract(codec);
        shadow.name = name;
        shadow.encoder = encoder;
        return codec;
    }

    @Implementation
    protected static MediaCodec createByCodecName(String name) throws java.io.IOException {
        if (!ENCODER.equals(name) && !DECODER.equals(name)) throw new IllegalArgumentException("No codec " + name);
        return create(name, ENCODER.equals(name));
    }

    @Implementation
    protected static MediaCodec createEncoderByType(String type) throws java.io.IOException {
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) throw new IllegalArgumentException("No encoder for " + type);
        return create(ENCODER, true);
    }

    @Implementation
    protected static MediaCodec createDecoderByType(String type) throws java.io.IOException {
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) throw new IllegalArgumentException("No decoder for " + type);
        return create(DECODER, false);
    }

    @Implementation
    protected String getName() {
        return name;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // The surface and crypto arguments are ignored in this stub, so a decoder never renders
        // into a Surface and an encoder takes input only through buffers or Images, unlike
        // Android's MediaCodec.
        if (encoder != ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0)) throw new IllegalStateException("Wrong direction");
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 8;
        layout = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) && format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ? SEMI_PLANAR : PLANAR;
        inputs = new ByteBuffer[SLOTS];
        for (int i = 0; i < SLOTS; i++) inputs[i] = ByteBuffer.allocate(Math.max(frameSize(), 1 << 16) * 2);
    }

    private int frameSize() {
        return width * height * 3 / 2;
    }

    @Implementation
    protected void start() {
        if (inputs == null) throw new IllegalStateException("Not configured");
        java.util.Arrays.fill(free, true);
        started = true;
    }

    @Implementation
    protected void stop() {
        started = false;
        ready.clear();
        held.clear();
    }

    @Implementation
    protected void release() {
        stop();
        inputs = null;
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        // The timeout is ignored: the call answers at once in this stub, where Android may wait up
        // to timeoutUs for a free buffer.
        if (!started) throw new IllegalStateException("Not started");
        for (int i = 0; i < SLOTS; i++) {
            if (free[i]) {
                free[i] = false;
                inputs[i].clear();
                return i;
            }
        }
        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        return inputs[index];
    }

    @Implementation
    protected Image getInputImage(int index) {
        if (!encoder) return null;
        return new Frame(inputs[index], 0, width, height, PLANAR);
    }

    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!started || free[index]) throw new IllegalStateException("Input buffer not held");
        byte[] data = new byte[size];
        inputs[index].position(offset);
        inputs[index].get(data, 0, size);
        free[index] = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] out = size == 0 ? data : encoder ? encode(data) : decode(data);
        // Each input gives one output at once, and no buffer is ever flagged
        // BUFFER_FLAG_CODEC_CONFIG; an AVC encoder on Android emits its codec-specific data first
        // and may hold frames back before output appears.
        int outFlags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        if (encoder && size > 0 && (out[0] & 1) != 0) outFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        info.set(0, out.length, presentationTimeUs, outFlags);
        ready.add(new Object[]{ByteBuffer.wrap(out), info});
    }

    private byte[] encode(byte[] frame) {
        boolean key = previous == null || previous.length != frame.length;
        byte[] body = frame.clone();
        if (!key) for (int i = 0; i < body.length; i++) body[i] ^= previous[i];
        previous = frame;
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(body);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 8 + 64);
        out.write((key ? 1 : 0) | layout << 1);
        byte[] chunk = new byte[1 << 16];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    private byte[] decode(byte[] sample) {
        Inflater inflater = new Inflater();
        inflater.setInput(sample, 1, sample.length - 1);
        byte[] frame = new byte[frameSize()];
        try {
            int read = 0;
            while (read < frame.length && !inflater.finished()) {
                int n = inflater.inflate(frame, read, frame.length - read);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                read += n;
            }
            if (read != frame.length) throw new IllegalStateException("Frame size does not match the stream");
        } catch (DataFormatException e) {
            throw new IllegalStateException("Broken stream", e);
        } finally {
            inflater.end();
        }
        if ((sample[0] & 1) == 0) {
            if (previous == null) throw new IllegalStateException("Stream starts without a key frame");
            for (int i = 0; i < frame.length; i++) frame[i] ^= previous[i];
        }
        previous = frame;
        layout = sample[0] >> 1 & 3;
        return frame;
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!started) throw new IllegalStateException("Not started");
        // The timeout is ignored here too, so an empty queue gives INFO_TRY_AGAIN_LATER at once
        // rather than after waiting.
        if (ready.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Object[] output = ready.poll();
        MediaCodec.BufferInfo done = (MediaCodec.BufferInfo) output[1];
        info.set(done.offset, done.size, done.presentationTimeUs, done.flags);
        // Output indices grow with every buffer and are never reused in this stub, whereas
        // Android's indices point into a small, fixed set of buffers.
        int index = nextOutput++;
        held.put(index, output);
        return index;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        Object[] output = held.get(index);
        return output == null ? null : ((ByteBuffer) output[0]).duplicate();
    }

    @Implementation
    protected Image getOutputImage(int index) {
        Object[] output = held.get(index);
        if (encoder || output == null) return null;
        return new Frame((ByteBuffer) output[0], ((MediaCodec.BufferInfo) output[1]).presentationTimeUs,
                width, height, layout);
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat format = encoder ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                : MediaFormat.createVideoFormat("video/raw", width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        if (!encoder) format.setInteger(MediaFormat.KEY_COLOR_FORMAT, layout == SEMI_PLANAR
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        return format;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (held.remove(index) == null) throw new IllegalStateException("Output buffer not held");
    }

    /** A YUV 4:2:0 frame over one buffer, planar (I420) or semi-planar (NV12). */
    static final class Frame extends Image {
        private final Plane[] planes;
        private final long timestamp;
        private final int width, height;

        Frame(ByteBuffer data, long timestampUs, int width, int height, int layout) {
            this.width = width;
            this.height = height;
            timestamp = timestampUs * 1000;
            int luma = width * height;
            planes = layout == SEMI_PLANAR
                    ? new Plane[]{plane(data, 0, luma, width, 1), plane(data, luma, luma / 2 - 1, width, 2),
                        plane(data, luma + 1, luma / 2 - 1, width, 2)}
                    : new Plane[]{plane(data, 0, luma, width, 1), plane(data, luma, luma / 4, width / 2, 1),
                        plane(data, luma + luma / 4, luma / 4, width / 2, 1)};
            mIsImageValid = true;
        }

        private static Plane plane(ByteBuffer data, int start, int length, int rowStride, int pixelStride) {
            ByteBuffer view = data.duplicate();
            view.clear().position(start).limit(start + length);
            ByteBuffer slice = view.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return slice; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
