package dev.obsaren.capture;

import dev.obsaren.ObsaRenClient;
import dev.obsaren.capture.audio.AudioSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Encodes captured video frames and audio into a Telegram-compatible video note
 * (MP4, H.264 + AAC, square).
 *
 * <p>Threading
 * <ul>
 *   <li>While encoding, only {@link #encodeLoop()} (the "obsaren-encoder" thread) feeds
 *       the underlying {@link FFmpegFrameRecorder}.</li>
 *   <li>Producers only enqueue work and never block: if a queue is full the frame/chunk
 *       is dropped rather than stalling the producer.</li>
 * </ul>
 */
public class VideoEncoder implements AutoCloseable {
    /**
     * A queued frame's rgba buffer belongs to the encoder thread, which always returns it to
     * FramePool, whether the frame is encoded, skipped or left over.
     */
    private record VideoFrame(ByteBuffer rgba, int width, int height, long timestampMicros) {
    }

    private final FFmpegFrameRecorder recorder;
    private final int size;
    private final boolean withAudio;

    /**
     * Room for 12 pending frames and 64 audio chunks. When a queue is full, submit calls drop the
     * item instead of waiting.
     */
    private final BlockingQueue<VideoFrame> videoQueue = new ArrayBlockingQueue<>(12);
    private final BlockingQueue<short[]> audioQueue = new ArrayBlockingQueue<>(64);

    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicBoolean finalized = new AtomicBoolean(false);
    private final AtomicReference<Exception> error = new AtomicReference<>();
    private final Thread worker;

    /**
     * Starts at -1 so a first frame stamped 0 still counts as newer. Only the encoder thread reads
     * or writes this.
     */
    private long lastVideoTimestamp = -1;
    private Frame cachedFrame;

    /**
     * Preloads the FFmpeg native libraries on a low-priority daemon thread so the first real
     * {@link FFmpegFrameRecorder#start()} doesn't pay the native-load cost. Failures are
     * only logged; a later {@link #VideoEncoder} would surface the real error.
     */
    public static void warmUp() {
        Thread warmer = new Thread(() -> {
            try {
                long startedAt = System.nanoTime();
                // This is the first touch of avutil and avcodec, which is what loads the native
                // libraries.
                avutil.av_log_set_level(avutil.AV_LOG_ERROR);
                avcodec.avcodec_version();
                ObsaRenClient.LOGGER.info("[obsaren] FFmpeg natives preloaded in {} ms",
                        (System.nanoTime() - startedAt) / 1_000_000L);
            } catch (Throwable t) {
                ObsaRenClient.LOGGER.warn("[obsaren] FFmpeg warm-up failed (will load lazily): {}", t.getMessage());
            }
        }, "obsaren-ffmpeg-warmup");
        warmer.setDaemon(true);
        warmer.setPriority(Thread.MIN_PRIORITY);
        warmer.start();
    }

    public VideoEncoder(Path output, int size, int fps, int crf, boolean withAudio) throws Exception {
        this.size = size;
        this.withAudio = withAudio;

        // Passing 0 audio channels makes a video-only file.
        recorder = new FFmpegFrameRecorder(output.toFile(), size, size, withAudio ? AudioSource.CHANNELS : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        recorder.setFrameRate(fps);
        recorder.setVideoOption("preset", "veryfast");
        recorder.setVideoOption("crf", String.valueOf(crf));
        recorder.setVideoOption("movflags", "+faststart");
        // Limit encoder threads so encoding doesn't crowd the game.
        recorder.setVideoOption("threads", "2");
        if (withAudio) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(AudioSource.SAMPLE_RATE);
            recorder.setAudioChannels(AudioSource.CHANNELS);
            recorder.setAudioBitrate(64_000);
        }
        // The recorder is started before the worker exists, so if start() throws, no thread is
        // ever left running, and the recorder's native contexts and output file are released.
        try {
            recorder.start();
        } catch (Exception e) {
            try { recorder.release(); } catch (Exception ignored) {}
            throw e;
        }

        worker = new Thread(this::encodeLoop, "obsaren-encoder");
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 1); // yield CPU to the game render thread
        worker.start();
    }

    /**
     * Hands a raw RGBA frame to the encoder. Never blocks: if the queue is full the frame is
     * dropped and {@code false} is returned so the caller can recycle the buffer. On success
     * ownership of {@code rgba} transfers to the encoder thread.
     */
    public boolean submitFrame(ByteBuffer rgba, int width, int height, long timestampMicros) {
        if (!running.get()) return false;
        return videoQueue.offer(new VideoFrame(rgba, width, height, timestampMicros));
    }

    /** Hands an audio chunk to the encoder. Returns {@code false} if dropped. Never blocks. */
    public boolean submitAudio(short[] samples) {
        if (!running.get() || !withAudio || samples.length == 0) return false;
        return audioQueue.offer(samples);
    }

    /** {@code true} when the frame queue is full — the render callback should throttle. */
    public boolean isBacklogged() {
        return videoQueue.remainingCapacity() == 0;
    }

    private void encodeLoop() {
        try {
            // After running is cleared, the loop keeps going until both queues are empty, which is
            // how finish() drains pending work.
            while (running.get() || !videoQueue.isEmpty() || (withAudio && !audioQueue.isEmpty())) {
                // The timed poll re-checks the loop condition at least every 50 ms, even when no
                // frames arrive.
                VideoFrame vf = videoQueue.poll(50, TimeUnit.MILLISECONDS);
                if (vf != null) {
                    encodeVideoFrame(vf);
                }
                if (withAudio) {
                    short[] samples;
                    while ((samples = audioQueue.poll()) != null) {
                        // The rate and channel count must match the 48 kHz mono setup done in the
                        // constructor.
                        recorder.recordSamples(AudioSource.SAMPLE_RATE, AudioSource.CHANNELS,
                                new Buffer[]{ShortBuffer.wrap(samples)});
                    }
                }
            }
        } catch (InterruptedException e) {
            // close() interrupts a blocked poll to stop the loop, and anything still queued is
            // dropped.
            Thread.currentThread().interrupt();
            running.set(false);
        } catch (Exception e) {
            error.set(e);
            ObsaRenClient.LOGGER.error("[obsaren] encoder failed", e);
            running.set(false);
        }
    }

    private void encodeVideoFrame(VideoFrame vf) throws Exception {
        // Monotonic video timestamps only: duplicate or out-of-order PTS breaks mp4 muxing.
        if (vf.timestampMicros() <= lastVideoTimestamp) {
            FramePool.release(vf.rgba());
            return;
        }
        lastVideoTimestamp = vf.timestampMicros();
        try {
            // Reuse the destination Frame across frames; reallocate only when the size changes.
            if (cachedFrame == null
                    || cachedFrame.imageWidth != vf.width()
                    || cachedFrame.imageHeight != vf.height()) {
                if (cachedFrame != null) cachedFrame.close();
                cachedFrame = new Frame(vf.width(), vf.height(), Frame.DEPTH_UBYTE, 4);
            }

            // Copy row by row, honouring the destination frame's stride.
            ByteBuffer dst = (ByteBuffer) cachedFrame.image[0];
            dst.clear();
            // duplicate() gives independent position and limit, so the caller's view of the buffer
            // is left as it was.
            ByteBuffer src = vf.rgba().duplicate();
            src.rewind();
            int rowBytes = vf.width() * 4;
            int frameStrideBytes = cachedFrame.imageStride; // bytes per row in dst
            for (int y = 0; y < vf.height(); y++) {
                // Setting limit before position keeps position within limit. Example: width 640
                // gives 2560 bytes per row, so row 2 reads bytes 5120 to 7679.
                src.limit((y + 1) * rowBytes).position(y * rowBytes);
                dst.position(y * frameStrideBytes);
                dst.put(src);
            }

            // The capture clock sets the presentation time, not the frame count, so dropped frames
            // leave gaps instead of speeding up playback.
            recorder.setTimestamp(vf.timestampMicros());
            recorder.record(cachedFrame, avutil.AV_PIX_FMT_RGBA);
        } finally {
            // Done with the capture buffer — return it so the render thread can reuse it.
            FramePool.release(vf.rgba());
        }
    }

    /** Drains queues and finalizes the file. Later calls do nothing. */
    public synchronized void finish() throws Exception {
        // Only the first of finish() or close() does the teardown. Later calls return at once.
        if (!finalized.compareAndSet(false, true)) return;
        running.set(false);

        try {
            // If the worker is still busy after 30 s, it is interrupted and finish() throws, but
            // the finally block still releases the recorder.
            worker.join(30_000);
            if (worker.isAlive()) {
                worker.interrupt();
                worker.join(5_000);
                throw new IllegalStateException("Encoder did not finish in time");
            }

            Exception encodeError = error.get();
            // An error on the encoder thread is rethrown before stop(), so no trailer is written
            // for a failed encode.
            if (encodeError != null) throw encodeError;

            recorder.stop();
        } finally {
            try {
                recorder.release();
            } finally {
                releaseQueuesAndFrame();
            }
        }
    }

    /** Returns frames that never reached the encoder thread to the pool and frees the cached frame. */
    private void releaseQueuesAndFrame() {
        VideoFrame leftover;
        while ((leftover = videoQueue.poll()) != null) {
            FramePool.release(leftover.rgba());
        }
        audioQueue.clear();
        if (cachedFrame != null) {
            cachedFrame.close();
            cachedFrame = null;
        }
    }

    public boolean hasFailed() {
        return error.get() != null;
    }

    /** Abort without keeping the file valid (e.g. capture cancelled). */
    @Override
    public synchronized void close() {
        if (!finalized.compareAndSet(false, true)) return;
        running.set(false);
        worker.interrupt();
        try {
            worker.join(2_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Release errors are swallowed, because the output file is being abandoned anyway.
            recorder.release();
        } catch (Exception ignored) {
        }
        releaseQueuesAndFrame();
    }
}
