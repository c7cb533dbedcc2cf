/*
 * Re-encodes a video file's first video track to H.264 in an MP4, handing each decoded frame to
 * ClipFrameStamp.copy on its way into the encoder, and copies every audio track across unchanged.
 * write runs open, transcode and the muxer stop in that order, and on any failure deletes the
 * output. transcode loops over three steps until the encoder reports end of stream: drain encoder
 * output into the muxer, feed source samples to the decoder, and move decoded frames into the
 * encoder. Audio samples are written ahead of each video sample up to its timestamp, so the two
 * streams interleave in time order.
 */
package com.quadanex.camery;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class MarkedClip {
  private final MediaExtractor source = new MediaExtractor();
  private final MediaExtractor audio = new MediaExtractor();
  private final MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
  private final MediaCodec.BufferInfo coded = new MediaCodec.BufferInfo();
  private final MediaCodec.BufferInfo sound = new MediaCodec.BufferInfo();
  private MediaCodec decoder, encoder;
  private MediaMuxer mux;
  private ClipFrameStamp stamp;
  private ByteBuffer audioBuffer;
  private int[] audioTracks;
  /**
   * held keeps a decoder output index across loop passes while the encoder has no free input; -1
   * means none is held. outputTrack stays -1 until the encoder's first format change adds the
   * video track.
   */
  private int width, height, outputTrack = -1, written, held = -1;
  /**
   * lastFrame is the highest video timestamp written so far, in microseconds.
   */
  private long duration, lastFrame = -1;
  private boolean sourceDone, framesDone, complete;

  /**
   * Runtime codec errors are wrapped as IOException. Any throwable releases resources, deletes the
   * partial output and is rethrown. On success the muxer is stopped before release, so the file is
   * finalized first.
   */
  static void write(File from, File to, BooleanSupplier run) throws IOException {
    var clip = new MarkedClip();
    try {
      try {
        if (!run.getAsBoolean()) throw new IOException("Cancelled");
        clip.open(from, to);
        clip.transcode(run);
        clip.mux.stop();
      } catch (RuntimeException error) {
        throw new IOException("Video codec", error);
      }
    } catch (Throwable error) {
      clip.release();
      to.delete();
      throw error;
    }
    clip.release();
  }

  private void open(File from, File to) throws IOException {
    source.setDataSource(from.getPath());
    audio.setDataSource(from.getPath());
    // Indexed by extractor track number. It holds the muxer track for each audio track and -1 for
    // the rest.
    audioTracks = new int[audio.getTrackCount()];
    Arrays.fill(audioTracks, -1);
    mux = new MediaMuxer(to.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    var videoTrack = -1;
    // Starts at 262,144 bytes (1 << 18) and grows to the largest declared audio max input size. It
    // is rejected above 16,777,216 (1 << 24).
    var audioSize = 1 << 18;
    for (var index = 0; index < source.getTrackCount(); index++) {
      var format = source.getTrackFormat(index);
      var mime = format.getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith("video/") && videoTrack == -1) videoTrack = index;
      if (mime != null && mime.startsWith("audio/")) {
        audio.selectTrack(index);
        audioTracks[index] = mux.addTrack(format);
        audioSize = Math.max(audioSize, integer(format, MediaFormat.KEY_MAX_INPUT_SIZE, 0));
      }
    }
    if (videoTrack < 0) throw new IOException("No video track");
    if (audioSize > 1 << 24) throw new IOException("Audio sample too large");
    audioBuffer = ByteBuffer.allocateDirect(audioSize);
    source.selectTrack(videoTrack);
    var inputFormat = source.getTrackFormat(videoTrack);
    var sourceWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
    var sourceHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
    // Crop bounds are inclusive, so width is right - left + 1. For example, crop-left 0 and
    // crop-right 1919 give 1920. Without crop keys the result is the full source width.
    width = integer(inputFormat, "crop-right", sourceWidth - 1) - integer(inputFormat, "crop-left", 0) + 1;
    height = integer(inputFormat, "crop-bottom", sourceHeight - 1) - integer(inputFormat, "crop-top", 0) + 1;
    var rotation = integer(inputFormat, MediaFormat.KEY_ROTATION, 0);
    duration = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
    var fullRange = integer(inputFormat, MediaFormat.KEY_COLOR_RANGE, 0) == MediaFormat.COLOR_RANGE_FULL;
    stamp = new ClipFrameStamp(width, height, rotation, fullRange);
    mux.setOrientationHint(rotation);
    // Frame rate is clamped to 1..120 and defaults to 8 when absent.
    var rate = Math.max(1, Math.min(120, integer(inputFormat, MediaFormat.KEY_FRAME_RATE, 8)));
    // Average source bit rate is file bits over seconds. For example, 15,000,000 bytes over
    // 10,000,000 µs gives 12,000,000 bps. It stays 0 when the duration is unknown.
    var sourceRate = duration > 0 ? from.length() * 8_000_000 / duration : 0;
    // Takes the largest of 320,000, two bits per pixel and the source rate, capped at 20,000,000.
    // For 1920x1080 the pixel floor is 4,147,200, so a 12,000,000 source rate wins.
    var bitRate = (int) Math.min(20_000_000, Math.max(Math.max(320_000, width * height * 2), sourceRate));
    var outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, rate);
    outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    // Color standard, range and transfer are copied only when the source declares them.
    for (var key : new String[]{MediaFormat.KEY_COLOR_STANDARD, MediaFormat.KEY_COLOR_RANGE, "color-transfer"}) {
      if (inputFormat.containsKey(key)) outputFormat.setInteger(key, inputFormat.getInteger(key));
    }
    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    encoder.start();
    // Orientation reaches the output only through the muxer hint. The decoder is configured
    // unrotated and asked for flexible YUV so its output can be read as an Image.
    inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
    inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
    decoder.configure(inputFormat, null, null, 0);
    decoder.start();
  }

  private static int integer(MediaFormat format, String key, int fallback) {
    return format.containsKey(key) ? format.getInteger(key) : fallback;
  }

  private void transcode(BooleanSupplier run) throws IOException {
    var lastProgress = SystemClock.elapsedRealtime();
    // Each pass records whether any step did work. Thirty seconds without progress, across many
    // 1.5 ms dequeue waits, ends with a timeout.
    while (!complete) {
      if (!run.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
      var progressed = readEncoded();
      if (!sourceDone) progressed |= feedDecoder();
      if (!framesDone) progressed |= sendFrame();
      if (progressed) lastProgress = SystemClock.elapsedRealtime();
      else if (SystemClock.elapsedRealtime() - lastProgress > 30_000) throw new IOException("Video codec timeout");
    }
    if (written == 0) throw new IOException("No encoded frames");
    // Extend the video track to the full source duration.
    if (duration > lastFrame) {
      coded.set(0, 0, duration, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      mux.writeSampleData(outputTrack, ByteBuffer.allocate(0), coded);
    }
    // Audio left after the last video sample is flushed, and this loop does check the caller's
    // cancel flag.
    writeAudioUntil(Long.MAX_VALUE, run);
  }

  private boolean feedDecoder() throws IOException {
    var input = decoder.dequeueInputBuffer(1_500);
    if (input < 0) return false;
    var buffer = decoder.getInputBuffer(input);
    if (buffer == null) throw new IOException("Decoder input");
    ((Buffer) buffer).clear();
    var read = source.readSampleData(buffer, 0);
    // A negative read means the extractor is exhausted. One empty end-of-stream buffer is queued,
    // and sourceDone stops further feeding.
    if (read < 0) {
      decoder.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      sourceDone = true;
    } else {
      decoder.queueInputBuffer(input, 0, read, source.getSampleTime(), 0);
      source.advance();
    }
    return true;
  }

  private boolean sendFrame() throws IOException {
    // A new decoder output is dequeued only when none is held. A held frame waits here until the
    // encoder offers an input buffer.
    if (held < 0) {
      held = decoder.dequeueOutputBuffer(decoded, 1_500);
      // Negative results such as try-again mean there is no frame. A format change still counts as
      // progress so the timeout does not fire.
      if (held < 0) return held == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }
    var end = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    if (decoded.size > 0 || end) {
      var input = encoder.dequeueInputBuffer(1_500);
      if (input < 0) return false;
      var size = 0;
      if (decoded.size > 0) {
        try (var image = decoder.getOutputImage(held); var target = encoder.getInputImage(input)) {
          stamp.copy(image, target);
        }
        // YUV 4:2:0 needs 1.5 bytes per pixel, e.g. 1920x1080 gives 3,110,400.
        size = width * height * 3 / 2;
      }
      // An empty end-of-stream buffer is stamped at the larger of lastFrame and the duration, so
      // it never precedes frames already queued.
      var stamp = size == 0 ? Math.max(lastFrame, Math.max(0, duration)) : decoded.presentationTimeUs;
      encoder.queueInputBuffer(input, 0, size, stamp, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }
    decoder.releaseOutputBuffer(held, false);
    held = -1;
    // framesDone is set only once the end-of-stream buffer has been passed to the encoder.
    framesDone = end;
    return true;
  }

  private boolean readEncoded() throws IOException {
    var value = encoder.dequeueOutputBuffer(coded, 1_500);
    // Audio tracks were added in open, so all tracks exist before start. A second format change
    // cannot be handled once the muxer has started.
    if (value == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      if (outputTrack >= 0) throw new IOException("Unexpected video format change");
      outputTrack = mux.addTrack(encoder.getOutputFormat());
      mux.start();
      return true;
    }
    if (value < 0) return false;
    // Codec config buffers are not written as samples; that data travels in the output format
    // given to addTrack.
    if (coded.size > 0 && (coded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
      var buffer = encoder.getOutputBuffer(value);
      if (outputTrack < 0 || buffer == null) throw new IOException("Encoder output");
      ((Buffer) buffer).position(coded.offset).limit(coded.offset + coded.size);
      // Audio up to this frame's timestamp goes first. This call checks only for thread
      // interruption, not the caller's flag.
      writeAudioUntil(coded.presentationTimeUs, () -> !Thread.currentThread().isInterrupted());
      mux.writeSampleData(outputTrack, buffer, coded);
      lastFrame = Math.max(lastFrame, coded.presentationTimeUs);
      written++;
    }
    // complete is taken from every buffer, including an empty end-of-stream one.
    complete = (coded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    encoder.releaseOutputBuffer(value, false);
    return true;
  }

  private void writeAudioUntil(long end, BooleanSupplier run) throws IOException {
    while (true) {
      var index = audio.getSampleTrackIndex();
      // Stops when no audio samples remain or the next one is later than end; a sample exactly at
      // end is written.
      if (index < 0 || audio.getSampleTime() > end) return;
      if (!run.getAsBoolean()) throw new IOException("Cancelled");
      // getSampleSize needs API 28. On older versions the buffer sized in open must fit every
      // sample.
      if (Build.VERSION.SDK_INT >= 28 && audio.getSampleSize() > audioBuffer.capacity()) {
        var size = audio.getSampleSize();
        if (size > 1 << 24) throw new IOException("Audio sample too large");
        audioBuffer = ByteBuffer.allocateDirect((int) size);
      }
      ((Buffer) audioBuffer).clear();
      var size = audio.readSampleData(audioBuffer, 0);
      if (size < 0) throw new IOException("Invalid audio sample");
      // Only the key-frame flag is carried over to the muxer.
      var key = (audio.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
      sound.set(0, size, audio.getSampleTime(), key);
      mux.writeSampleData(audioTracks[index], audioBuffer, sound);
      audio.advance();
    }
  }

  /**
   * Codec and muxer errors are ignored so the remaining objects are still released, including
   * after a partial open.
   */
  private void release() {
    if (decoder != null) try { decoder.release(); } catch (RuntimeException ignore) {}
    if (encoder != null) try { encoder.release(); } catch (RuntimeException ignore) {}
    if (mux != null) try { mux.release(); } catch (RuntimeException ignore) {}
    source.release();
    audio.release();
  }
}
