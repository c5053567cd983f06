/*
 * Turns a Java Sound capture line into the 48 kHz mono stream an AudioSource delivers. start opens
 * the first candidate format the subclass's line accepts and launches a daemon reader thread.
 * readLoop reads 50 ms blocks, downmixes stereo, applies gain, resamples non-48 kHz input with the
 * phase carried between reads, and offers chunks to a bounded queue. drain, on the consumer's
 * thread, empties that queue and keeps a partly used chunk between calls. stop clears the running
 * flag that ends the reader, and close also releases the line and discards queued audio.
 */
package dev.obsaren.capture.audio;

import dev.obsaren.ObsaRenClient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

/**
 * Shared capture/resampling pipeline for {@link javax.sound.sampled.TargetDataLine}-backed
 * audio sources. Subclasses only need to say which line to open
 * ({@link #openLine}) and optionally what input gain, in percent, to apply
 * ({@link #volumePercent}).
 */
public abstract class MicAudioSourceBase implements AudioSource {
    /** Source formats to try, best first — the first that opens wins. */
    protected static final AudioFormat[] CANDIDATE_FORMATS = {
            new AudioFormat(48000, 16, 1, true, false),
            new AudioFormat(48000, 16, 2, true, false),
            new AudioFormat(44100, 16, 1, true, false),
            new AudioFormat(44100, 16, 2, true, false),
            new AudioFormat(32000, 16, 1, true, false),
            new AudioFormat(16000, 16, 1, true, false),
    };

    private TargetDataLine line;
    private AudioFormat captureFormat;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * 100 chunks of about 50 ms each hold roughly five seconds of audio before new reads are
     * dropped.
     */
    private final ArrayBlockingQueue<short[]> queue = new ArrayBlockingQueue<>(100);
    private final AtomicLong capturedSamples = new AtomicLong();
    private final AtomicLong droppedSamples = new AtomicLong();
    private Thread readerThread;

    /**
     * The chunk drain is partway through and the next index to copy from it.
     */
    private short[] pending;
    private int pendingOffset;
    private float gain = 1.0f;
    /**
     * The resampler's fractional start position in the next block, and below it the previous
     * block's last sample used to interpolate across the block boundary; both reset at each start.
     */
    private double resamplePos;
    private short lastSample;

    /** Opens, but does not start, the input line to capture from. */
    protected abstract TargetDataLine openLine(AudioFormat format) throws Exception;

    /** Input gain, sampled once at {@link #start()}. Defaults to unity gain. */
    protected int volumePercent() { return 100; }

    @Override public void start() throws Exception {
        // A start after stop() finds the previous line still open: stop and close it and let its
        // reader end, as close() does, before a new line and reader replace them.
        stop();
        closeQuietly();
        Thread previousReader = readerThread;
        if (previousReader != null) previousReader.join(1000);
        Exception firstError = null;
        for (AudioFormat candidate : CANDIDATE_FORMATS) {
            try {
                // openLine may succeed and line.open then fail; closeQuietly nulls line in either
                // case, so after the loop line is non-null only when a format opened.
                line = openLine(candidate);
                // The buffer size in bytes is sample rate times channels, which is half a second
                // of 16-bit audio: 48000 Hz mono gives 48000 bytes, or 24000 frames.
                line.open(candidate, (int) candidate.getSampleRate() * candidate.getChannels());
                captureFormat = candidate;
                break;
            } catch (Exception error) {
                if (firstError == null) firstError = error;
                closeQuietly();
            }
        }
        if (line == null) {
            // When every format fails, the first error is reported, which is the one from the
            // preferred 48 kHz mono format.
            throw firstError != null ? firstError : new IllegalStateException("No supported audio capture format");
        }
        ObsaRenClient.LOGGER.info("[obsaren] Audio capture: {} Hz, {} ch",
                (int) captureFormat.getSampleRate(), captureFormat.getChannels());
        line.start();
        running.set(true);
        // Resampler state and gain are reset before the reader starts, so a restarted source does
        // not carry phase from the previous recording.
        resamplePos = 0;
        lastSample = 0;
        gain = volumePercent() / 100.0f;
        readerThread = new Thread(this::readLoop, "obsaren-audio");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void readLoop() {
        // Read once, because close() may null the field between the running check and a read.
        TargetDataLine source = line;
        int channels = captureFormat.getChannels();
        float rate = captureFormat.getSampleRate();
        int frameBytes = 2 * channels;
        // rate/20 frames is 50 ms: 48000 Hz stereo gives 2400 frames of 4 bytes each, a 9600-byte
        // buffer.
        byte[] buf = new byte[(int) rate / 20 * frameBytes]; // 50ms reads
        while (running.get()) {
            int n = source.read(buf, 0, buf.length);
            // A zero or negative read just loops back to the running check.
            if (n <= 0) continue;
            int frames = n / frameBytes;
            short[] mono = new short[frames];
            for (int i = 0; i < frames; i++) {
                int base = i * frameBytes;
                int sample;
                if (channels == 1) {
                    // Little-endian decode: the low byte is masked to 0..255 and the high byte
                    // keeps its sign, so bytes 0x00 then 0xFF give -256.
                    sample = (short) ((buf[base] & 0xFF) | (buf[base + 1] << 8));
                } else {
                    int l = (short) ((buf[base] & 0xFF) | (buf[base + 1] << 8));
                    int r = (short) ((buf[base + 2] & 0xFF) | (buf[base + 3] << 8));
                    // Averaging in int means the sum cannot overflow; the division truncates
                    // toward zero.
                    sample = (l + r) / 2;
                }
                if (gain != 1.0f) {
                    sample = Math.round(sample * gain);
                    // Gain can push a value past 16 bits, so it is clamped: 30000 at a gain of 1.5
                    // gives 45000, stored as 32767.
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                }
                mono[i] = (short) sample;
            }
            short[] out = rate == SAMPLE_RATE ? mono : resampleTo48k(mono, rate);
            if (out.length > 0) {
                if (queue.offer(out)) {
                    capturedSamples.addAndGet(out.length);
                } else {
                    droppedSamples.addAndGet(out.length);
                }
            }
        }
    }

    /** Linear-interpolation resampler with carried phase across reads. */
    private short[] resampleTo48k(short[] src, float srcRate) {
        // At 44100 Hz the step is 0.91875 input samples per output sample. A 2205-sample block
        // gives an estimate of 2401, the loop writes 2400 samples, and resamplePos ends at 0.
        double step = srcRate / SAMPLE_RATE;
        int estimate = (int) Math.ceil((src.length - resamplePos) / step) + 1;
        short[] dst = new short[Math.max(0, estimate)];
        int written = 0;
        double pos = resamplePos;
        while (pos < src.length && written < dst.length) {
            int idx = (int) pos;
            double frac = pos - idx;
            // Each output interpolates between the sample before idx and the sample at idx; at idx
            // 0 the previous block's last sample stands in, so blocks join without a jump.
            short prev = idx == 0 && frac < 1.0 ? pos < 1.0 ? lastSample : src[idx - 1] : src[Math.max(0, idx - 1)];
            short curr = src[idx];
            dst[written++] = (short) Math.round(prev + (curr - prev) * frac);
            pos += step;
        }
        // The overshoot past the block end becomes the starting position in the next block.
        resamplePos = pos - src.length;
        if (src.length > 0) lastSample = src[src.length - 1];
        // The estimate carries one extra slot, so the result is usually copied into a trimmed
        // array.
        if (written == dst.length) return dst;
        short[] trimmed = new short[written];
        System.arraycopy(dst, 0, trimmed, 0, written);
        return trimmed;
    }

    public long capturedSampleCount() { return capturedSamples.get(); }

    /**
     * Uses the same chunk-and-offset scheme as the game source but is bounded only by maxSamples,
     * so dst must hold at least maxSamples entries.
     */
    @Override public int drain(short[] dst, int maxSamples) {
        int written = 0;
        while (written < maxSamples) {
            if (pending == null) {
                pending = queue.poll();
                pendingOffset = 0;
                if (pending == null) break;
            }
            int n = Math.min(maxSamples - written, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, dst, written, n);
            written += n;
            pendingOffset += n;
            if (pendingOffset >= pending.length) pending = null;
        }
        return written;
    }

    @Override public void stop() {
        // Clearing running ends readLoop after its current read, and stopping the line lets a
        // blocked read return early.
        running.set(false);
        if (line != null) {
            try { line.stop(); }
            catch (Exception error) {
                ObsaRenClient.LOGGER.warn("[obsaren] audio line stop failed", error);
            }
        }
    }

    private void closeQuietly() {
        if (line != null) {
            try { line.close(); } catch (Exception ignored) {}
            line = null;
        }
    }

    @Override public void close() {
        stop();
        closeQuietly();
        Thread reader = readerThread;
        // A reader thread calling close cannot join itself, so the join is skipped in that case;
        // otherwise the wait is capped at one second.
        if (reader != null && reader != Thread.currentThread()) {
            try { reader.join(1000); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        readerThread = null;
        long dropped = droppedSamples.get();
        if (dropped > 0) {
            ObsaRenClient.LOGGER.warn("[obsaren] Dropped {} microphone samples because encoding fell behind", dropped);
        }
        // Queued audio and the partial chunk are discarded, so a later start begins with an empty
        // queue.
        queue.clear();
        pending = null;
    }
}
