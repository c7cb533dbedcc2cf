/*
 * Moves raw 16 kHz mono 16-bit PCM from the microphone to an output stream, or from an input
 * stream to the speaker. Streaming stops when the active supplier turns false, a read ends, or the
 * shared Session is cancelled. Session lets another thread stop the device mid-stream, and each
 * loop checks both conditions again after every blocking read, so a late cancel writes nothing
 * more.
 */
package com.quadanex.camery;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Streams 16 kHz mono PCM between the microphone or speaker and a stream. */
final class AudioWire {
  static void send(OutputStream out, BooleanSupplier active) throws IOException {
    send(out, active, new Session());
  }

  static void send(OutputStream out, BooleanSupplier active, Session session) throws IOException {
    if (!active.getAsBoolean() || session.cancelled) return;
    // The device buffer is at least 4096 bytes, even when the platform minimum is smaller.
    int size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
    try {
      if (!session.start(record)) return;
      // 1280 bytes are 640 samples, which is 40 ms at 16 kHz; each chunk is flushed as soon as it
      // is written.
      byte[] buffer = new byte[1280];
      while (active.getAsBoolean() && !session.cancelled) {
        int read = record.read(buffer, 0, buffer.length);
        // A failed or empty read ends the stream.
        if (read <= 0 || !active.getAsBoolean() || session.cancelled) return;
        out.write(buffer, 0, read);
        out.flush();
      }
    } finally { session.release(record); }
  }
  static void play(InputStream in, BooleanSupplier active) throws IOException {
    play(in, active, new Session());
  }

  static void play(InputStream in, BooleanSupplier active, Session session) throws IOException {
    if (!active.getAsBoolean() || session.cancelled) return;
    int size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
    try {
      if (!session.start(track)) return;
      byte[] buffer = new byte[2048];
      // A read can end inside a sample; its odd byte is held at the front for the next read.
      int held = 0;
      while (active.getAsBoolean() && !session.cancelled) {
        int read = in.read(buffer, held, buffer.length - held);
        if (read <= 0 || !active.getAsBoolean() || session.cancelled) return;
        int total = held + read;
        // Only whole samples are written. With nothing held and 5 bytes read, 4 are written and
        // the fifth moves to buffer[0]; with that byte held and 5 more read, total is 6 and all 6
        // are written.
        track.write(buffer, 0, total & ~1);
        held = total & 1;
        if (held == 1) buffer[0] = buffer[total - 1];
      }
    } finally { session.release(track); }
  }

  /**
   * Shared between an audio loop and a thread that may cancel it. Device changes happen under its
   * lock, and cancelled is volatile so the loops can read it without locking.
   */
  static final class Session {
    private AudioRecord microphone;
    private AudioTrack speaker;
    private volatile boolean cancelled;

    /**
     * Refuses to start once cancelled, so a cancel that wins the race keeps the device from ever
     * starting. Otherwise the device is registered before it starts, so a later cancel can stop
     * it.
     */
    synchronized boolean start(AudioRecord value) {
      if (cancelled) return false;
      microphone = value;
      value.startRecording();
      return true;
    }

    synchronized boolean start(AudioTrack value) {
      if (cancelled) return false;
      speaker = value;
      value.play();
      return true;
    }

    synchronized void cancel() {
      if (cancelled) return;
      cancelled = true;
      if (microphone != null) stop(microphone);
      if (speaker != null) silence(speaker);
    }

    private static void stop(AudioRecord value) { try { value.stop(); } catch (RuntimeException ignored) { } }

    private static void silence(AudioTrack value) {
      try { value.pause(); } catch (RuntimeException ignored) { }
      try { value.flush(); } catch (RuntimeException ignored) { }
      try { value.stop(); } catch (RuntimeException ignored) { }
    }

    /**
     * Skips the stop when cancel has already stopped the device; the device is released in every
     * case.
     */
    synchronized void release(AudioRecord value) {
      if (microphone == value) {
        microphone = null;
        if (!cancelled) stop(value);
      }
      value.release();
    }

    synchronized void release(AudioTrack value) {
      if (speaker == value) speaker = null;
      value.release();
    }
  }
}
