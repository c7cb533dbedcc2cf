/*
 * Stand-in for the phone's media file writer and reader (MediaMuxer and MediaExtractor) under
 * Robolectric. They share one plain container of their own instead of MP4: a header with the
 * orientation hint and each track's format, then each sample with its track, time, flags and
 * bytes, in the order written. MediaExtractor reads back what MediaMuxer wrote, with the duration
 * and rotation of each track in its format.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PhoneMediaFile {
    static final String MAGIC = "CAMERY-STAND-IN-MEDIA-1";

    private PhoneMediaFile() {}

    private static void writeFormat(DataOutputStream out, MediaFormat format) throws IOException {
        List<String> keys = new ArrayList<>();
        for (String key : format.getKeys()) {
            int type = format.getValueTypeForKey(key);
            // Entries that hold a byte buffer, such as codec-specific data ("csd-0"), are never
            // written, so a format that Extractor reads back lacks them; the real MediaExtractor
            // reports them for an MP4 track.
            if (type != MediaFormat.TYPE_BYTE_BUFFER && type != MediaFormat.TYPE_NULL) keys.add(key);
        }
        out.writeInt(keys.size());
        for (String key : keys) {
            out.writeUTF(key);
            int type = format.getValueTypeForKey(key);
            out.writeByte(type);
            switch (type) {
                case MediaFormat.TYPE_INTEGER: out.writeInt(format.getInteger(key)); break;
                case MediaFormat.TYPE_LONG: out.writeLong(format.getLong(key)); break;
                case MediaFormat.TYPE_FLOAT: out.writeFloat(format.getFloat(key)); break;
                default: out.writeUTF(format.getString(key));
            }
        }
    }

    private static MediaFormat readFormat(DataInputStream in) throws IOException {
        MediaFormat format = new MediaFormat();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            switch (in.readByte()) {
                case MediaFormat.TYPE_INTEGER: format.setInteger(key, in.readInt()); break;
                case MediaFormat.TYPE_LONG: format.setLong(key, in.readLong()); break;
                case MediaFormat.TYPE_FLOAT: format.setFloat(key, in.readFloat()); break;
                default: format.setString(key, in.readUTF());
            }
        }
        return format;
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private DataOutputStream out;
        private int rotation;
        private final List<MediaFormat> tracks = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            // Only MPEG-4 output is accepted; the real MediaMuxer also takes other output formats,
            // such as WebM and 3GPP, which this stub rejects with IllegalArgumentException.
            if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) throw new IllegalArgumentException("format");
            this.path = path;
            new FileOutputStream(path).close();
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
            if (out != null) throw new IllegalStateException("Already started");
            rotation = degrees;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            if (out != null) throw new IllegalStateException("Already started");
            tracks.add(format);
            return tracks.size() - 1;
        }

        @Implementation
        protected void start() {
            try {
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
                out.writeUTF(MAGIC);
                out.writeInt(rotation);
                out.writeInt(tracks.size());
                for (MediaFormat format : tracks) writeFormat(out, format);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            if (out == null) throw new IllegalStateException("Not started");
            if (track < 0 || track >= tracks.size()) throw new IllegalArgumentException("track");
            byte[] bytes = new byte[info.size];
            ByteBuffer view = data.duplicate();
            view.limit(info.offset + info.size).position(info.offset);
            view.get(bytes);
            try {
                out.writeInt(track);
                out.writeLong(info.presentationTimeUs);
                out.writeInt(info.flags);
                out.writeInt(bytes.length);
                out.write(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void stop() {
            if (out == null) throw new IllegalStateException("Not started");
            try {
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void release() {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private final List<MediaFormat> tracks = new ArrayList<>();
        private final List<Object[]> samples = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        private int cursor;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
                if (!MAGIC.equals(in.readUTF())) throw new IOException("Unsupported media file");
                int rotation = in.readInt();
                for (int count = in.readInt(); count > 0; count--) tracks.add(readFormat(in));
                long[] duration = new long[tracks.size()];
                while (true) {
                    int track;
                    try {
                        track = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    long time = in.readLong();
                    int flags = in.readInt();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    duration[track] = Math.max(duration[track], time);
                    samples.add(new Object[]{track, time, flags, bytes});
                }
                for (int i = 0; i < tracks.size(); i++) {
                    tracks.get(i).setLong(MediaFormat.KEY_DURATION, duration[i]);
                    if (tracks.get(i).getString(MediaFormat.KEY_MIME, "").startsWith("video/"))
                        tracks.get(i).setInteger(MediaFormat.KEY_ROTATION, rotation);
                }
            } catch (EOFException broken) {
                throw new IOException("Truncated media file", broken);
            }
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return new MediaFormat(tracks.get(index));
        }

        @Implementation
        protected void selectTrack(int index) {
            if (!selected.contains(index)) selected.add(index);
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected.remove((Integer) index);
        }

        private Object[] current() {
            while (cursor < samples.size() && !selected.contains((Integer) samples.get(cursor)[0])) cursor++;
            return cursor < samples.size() ? samples.get(cursor) : null;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Object[] sample = current();
            if (sample == null) return -1;
            byte[] bytes = (byte[]) sample[3];
            buffer.clear();
            buffer.position(offset);
            buffer.put(bytes);
            buffer.flip().position(offset);
            return bytes.length;
        }

        @Implementation
        protected long getSampleTime() {
            Object[] sample = current();
            return sample == null ? -1 : (Long) sample[1];
        }

        @Implementation
        protected int getSampleTrackIndex() {
            Object[] sample = current();
            return sample == null ? -1 : (Integer) sample[0];
        }

        @Implementation
        protected int getSampleFlags() {
            Object[] sample = current();
            return sample == null ? -1 : ((Integer) sample[2] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected long getSampleSize() {
            Object[] sample = current();
            return sample == null ? -1 : ((byte[]) sample[3]).length;
        }

        @Implementation
        protected boolean advance() {
            if (current() == null) return false;
            cursor++;
            return current() != null;
        }

        @Implementation
        protected void release() {
            samples.clear();
        }
    }
}
