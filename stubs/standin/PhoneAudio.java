/*
 * Stand-in for the phone's microphone and speaker under Robolectric. The microphone (AudioRecord)
 * hears a steady 440 Hz tone and delivers it at real-time pace; the speaker (AudioTrack) takes
 * what is written and counts it, so the phone can tell how many seconds it played. The tone
 * generator of the siren is Robolectric's own, which records each tone started.
 */
package standin;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public final class PhoneAudio {
    private static final int RATE = 16000;
    /** Bytes of 16-bit PCM played through any AudioTrack. */
    static final AtomicLong PLAYED = new AtomicLong();

    private PhoneAudio() {}

    static void install() {
        // The record's own sample rate, channel and encoding are ignored: every read gets 16 kHz
        // 16-bit mono little-endian samples, unlike AudioRecord, which delivers the format it was
        // built with.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long frames;
            private final long started = System.nanoTime();

            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int samples = size / 2;
                // Real time: the read returns once the samples it hands over have been heard.
                long due = started + (frames + samples) * 1_000_000_000L / RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                for (int i = 0; i < samples; i++, frames++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / RATE));
                    data[offset + 2 * i] = (byte) value;
                    data[offset + 2 * i + 1] = (byte) (value >> 8);
                }
                return samples * 2;
            }
        });
        ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] audio, AudioFormat format) ->
                PLAYED.addAndGet(audio.length));
    }

    /** Seconds of 16 kHz mono sound played so far. */
    public static double playedSeconds() {
        return PLAYED.get() / (2.0 * RATE);
    }
}
