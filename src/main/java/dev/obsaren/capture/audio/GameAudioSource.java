/*
 * Captures whatever the system is playing and turns it into the mono 16-bit samples an AudioSource
 * hands out. Every XtAudio call (platform init, device lookup, stream open, stop and close) goes
 * through one daemon thread via onXtThread, while the public methods run on the caller's thread
 * under this object's lock. XtAudio's stream callback downmixes each stereo buffer to mono and
 * offers it to a bounded queue. drain pulls from that queue and keeps a partly consumed chunk
 * between calls. stop halts the stream but leaves it open, and close releases it and discards
 * queued audio.
 */
package dev.obsaren.capture.audio;

import dev.obsaren.ObsaRenClient;

import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import xt.audio.Enums;
import xt.audio.Structs;
import xt.audio.XtAudio;
import xt.audio.XtDevice;
import xt.audio.XtDeviceList;
import xt.audio.XtPlatform;
import xt.audio.XtSafeBuffer;
import xt.audio.XtService;
import xt.audio.XtStream;

/**
 * Captures the global audio mix through the default render endpoint's WASAPI
 * loopback device. XtAudio delivers interleaved signed 16-bit stereo at
 * 48 kHz, which is converted to the recorder's mono PCM format.
 */
public final class GameAudioSource implements AudioSource {
    /**
     * The loopback stream is opened as stereo; AudioSource.CHANNELS of 1 describes the output
     * after downmixing, and this constant shadows it inside this class.
     */
    private static final int CHANNELS = 2;
    private static final int SAMPLE_RATE = 48000;
    private static final Structs.XtFormat FORMAT =
            new Structs.XtFormat(new Structs.XtMix(SAMPLE_RATE, Enums.XtSample.INT16),
                    new Structs.XtChannels(CHANNELS, 0, 0, 0));

    /**
     * Queue capacity counted in callback buffers; once the consumer falls this far behind, new
     * buffers are counted as dropped instead of blocking the audio callback.
     */
    private static final int MAX_BUFFERED_CHUNKS = 100;
    /**
     * Caps how long a caller waits for the XtAudio thread before onXtThread gives up with an
     * IllegalStateException.
     */
    private static final long XT_CALL_TIMEOUT_SECONDS = 10;
    // All XtAudio platform, device and stream calls run on this single thread.
    private static final ExecutorService XT_THREAD = Executors.newSingleThreadExecutor(task -> {
        // A daemon thread does not keep the JVM alive at exit, even if an XtAudio task is still
        // pending or stuck.
        Thread thread = new Thread(task, "obsaren-xtaudio");
        thread.setDaemon(true);
        return thread;
    });

    // XtAudio's singleton. Never closed, so repeated recordings reuse the
    // already-initialized platform.
    private static XtPlatform sharedPlatform;

    /**
     * Initializes the XtAudio platform on the dedicated XtAudio thread in the
     * background, so the first recording does not pay for it. Never throws.
     */
    public static void warmUp() {
        // Non-Windows systems skip the warm-up entirely, since start refuses them anyway.
        if (!isWindows()) return;
        // Errors are caught inside the task and only logged; a failed init leaves sharedPlatform
        // null, so the next start tries again.
        XT_THREAD.execute(() -> {
            try {
                long startedAt = System.nanoTime();
                platformOnXtThread();
                ObsaRenClient.LOGGER.info("[obsaren] XT-Audio platform preloaded in {} ms",
                        (System.nanoTime() - startedAt) / 1_000_000);
            } catch (Throwable t) {
                ObsaRenClient.LOGGER.warn("[obsaren] XT-Audio warm-up failed (will retry lazily): {}",
                        t.getMessage());
            }
        });
    }

    private static boolean isWindows() {
        // Matches "win" in the lower-cased os.name, so "Windows 11" becomes "windows 11" and
        // qualifies; a missing property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static XtPlatform platformOnXtThread() {
        // Needs no locking because only XT_THREAD runs this, which also puts warm-up and start in
        // a fixed order relative to each other.
        if (sharedPlatform == null) {
            // The error hook is installed before init, so messages raised during initialization
            // are logged too.
            XtAudio.setOnError(message -> ObsaRenClient.LOGGER.warn("[obsaren] XT-Audio: {}", message));
            sharedPlatform = XtAudio.init("TGDS Circles", null);
        }
        return sharedPlatform;
    }

    /**
     * Runs a task on XT_THREAD and blocks for its result, turning the executor's wrapper
     * exceptions into ones the caller can act on.
     */
    private static void onXtThread(Runnable task) throws Exception {
        try {
            XT_THREAD.submit(task).get(XT_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A checked or runtime exception from the task is rethrown as is; an Error cause is
            // wrapped so the method can still declare only Exception.
            if (e.getCause() instanceof Exception ex) throw ex;
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("Audio subsystem did not respond in time");
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while talking to the audio subsystem");
        }
    }

    /**
     * Hand-off from the XtAudio callback (producer) to drain (consumer); each element is one
     * callback buffer's worth of mono samples.
     */
    private final ArrayBlockingQueue<short[]> chunks = new ArrayBlockingQueue<>(MAX_BUFFERED_CHUNKS);
    private final AtomicLong capturedSamples = new AtomicLong();
    /**
     * Counts samples that did not fit in the queue since the last stop; stop reports the count and
     * resets it.
     */
    private final AtomicLong droppedSamples = new AtomicLong();
    private volatile boolean started;
    /**
     * Written on the XtAudio thread by findDefaultLoopback and read from other threads, hence
     * volatile; it keeps this default label until a device is found.
     */
    private volatile String deviceName = "WASAPI loopback";

    // XtAudio objects, only touched on XT_THREAD.
    private XtDevice device;
    private XtStream stream;
    private XtSafeBuffer safeBuffer;

    /**
     * The chunk drain is partway through and the next index to copy from it; these are unguarded
     * plain fields, so drain calls must not overlap.
     */
    private short[] draining;
    private int drainOffset;

    @Override public synchronized void start() throws Exception {
        if (started) return;
        if (!isWindows()) {
            throw new IllegalStateException("WASAPI loopback requires Windows 10 or 11");
        }
        // started is set only after the XtAudio thread reports success, so a failed start leaves
        // the source stopped and it can be retried.
        onXtThread(this::startOnXtThread);
        started = true;
        ObsaRenClient.LOGGER.info("[obsaren] Game audio: {} at {} Hz stereo PCM", deviceName, SAMPLE_RATE);
    }

    private void startOnXtThread() {
        try {
            // A start after stop() finds the previous device, stream and buffer still open.
            closeResourcesOnXtThread();
            // Opening goes device, then stream, then safe-buffer registration, then start;
            // closeResourcesOnXtThread releases them in reverse.
            XtPlatform platform = platformOnXtThread();
            XtService service = platform.getService(Enums.XtSystem.WASAPI);
            if (service == null) throw new IllegalStateException("WASAPI service is unavailable");

            String loopbackId = findDefaultLoopback(service);
            device = service.openDevice(loopbackId);
            // Checking the format first gives a clear error before openStream is attempted.
            if (!device.supportsFormat(FORMAT)) {
                throw new IllegalStateException("Default output does not support 48 kHz stereo shared mode");
            }
            Structs.XtBufferSize bufferSize = device.getBufferSize(FORMAT);
            // Interleaved buffers, with onBuffer receiving data and onXRun receiving overrun
            // notices, so input arrives as one short array of L,R,L,R frames.
            Structs.XtStreamParams streamParams = new Structs.XtStreamParams(
                    true, this::onBuffer, this::onXRun, null);
            stream = device.openStream(new Structs.XtDeviceStreamParams(streamParams, FORMAT, bufferSize.current), null);
            // onBuffer returns early while this field is null, so it must be registered before
            // stream.start for samples to be collected.
            safeBuffer = XtSafeBuffer.register(stream);
            stream.start();
        } catch (Throwable error) {
            // Any failure closes whatever was opened so far; runtime exceptions pass through, and
            // anything else, including Errors, is wrapped in IllegalStateException.
            closeResourcesOnXtThread();
            if (error instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    private String findDefaultLoopback(XtService service) {
        // Returns the first loopback input whose base id matches the default output's, otherwise
        // the first loopback input found, recording its name in deviceName; with no default output
        // id, the first loopback wins.
        String defaultOutput = service.getDefaultDeviceId(true);
        String defaultBase = baseDeviceId(defaultOutput);
        String firstLoopback = null;
        String firstLoopbackName = null;

        try (XtDeviceList list = service.openDeviceList(EnumSet.of(Enums.XtEnumFlags.INPUT))) {
            for (int i = 0; i < list.getCount(); i++) {
                String id = list.getId(i);
                if (!list.getCapabilities(id).contains(Enums.XtDeviceCaps.LOOPBACK)) continue;
                if (firstLoopback == null) {
                    firstLoopback = id;
                    firstLoopbackName = list.getName(id);
                }
                if (defaultBase != null && defaultBase.equals(baseDeviceId(id))) {
                    deviceName = list.getName(id);
                    return id;
                }
            }
            if (firstLoopback != null) {
                deviceName = firstLoopbackName;
                return firstLoopback;
            }
        }
        throw new IllegalStateException("No active WASAPI loopback endpoint was found");
    }

    /** Strips a trailing ".{N}" suffix from a device id. */
    private static String baseDeviceId(String id) {
        if (id == null) return null;
        // Only a single digit is matched: "abc.{3}" becomes "abc" by cutting four characters,
        // while "abc.{12}" comes back unchanged.
        return id.matches(".*\\.\\{\\d}") ? id.substring(0, id.length() - 4) : id;
    }

    /** Stream callback; keep it non-blocking. */
    private int onBuffer(XtStream callbackStream, Structs.XtBuffer buffer, Object ignored) {
        // Copied once, so the null check and the lock/unlock pair all use the same buffer.
        XtSafeBuffer safe = safeBuffer;
        if (safe == null || buffer.frames <= 0) return 0;
        safe.lock(buffer);
        try {
            short[] input = (short[]) safe.getInput();
            // Capping by the array length means a short input array is never indexed past its end.
            int frames = Math.min(buffer.frames, input.length / CHANNELS);
            if (frames <= 0) return 0;
            short[] mono = new short[frames];
            for (int frame = 0; frame < frames; frame++) {
                int left = input[frame * CHANNELS];
                int right = input[frame * CHANNELS + 1];
                // Summing in int means two full-scale samples cannot overflow; division truncates
                // toward zero, so 3 and 4 give 3, and -3 and -4 give -3.
                mono[frame] = (short) ((left + right) / 2);
            }
            // offer never blocks the audio callback; when the queue is full, the whole buffer is
            // discarded and counted.
            if (chunks.offer(mono)) {
                capturedSamples.addAndGet(frames);
            } else {
                droppedSamples.addAndGet(frames);
            }
        } finally {
            safe.unlock(buffer);
        }
        return 0;
    }

    private void onXRun(XtStream callbackStream, int index, Object ignored) {
        ObsaRenClient.LOGGER.warn("[obsaren] WASAPI buffer overrun on channel {}", index);
    }

    @Override public int drain(short[] destination, int maxSamples) {
        // Copies until target, the smaller of maxSamples and the array length, is reached or the
        // queue is empty. A 480-sample chunk with maxSamples 300 writes 300 now, and the next call
        // starts with the remaining 180.
        int written = 0, target = Math.min(maxSamples, destination.length);
        while (written < target) {
            if (draining == null) {
                draining = chunks.poll();
                drainOffset = 0;
                if (draining == null) break;
            }
            int n = Math.min(target - written, draining.length - drainOffset);
            System.arraycopy(draining, drainOffset, destination, written, n);
            written += n;
            drainOffset += n;
            if (drainOffset == draining.length) draining = null;
        }
        return written;
    }

    public long capturedSampleCount() { return capturedSamples.get(); }
    public String deviceName() { return deviceName; }

    @Override public synchronized void stop() {
        // The stream stays open, so a later start releases it and opens a new one rather than
        // resuming this one.
        if (stream != null && started) {
            // The stream is stopped only when this source was started, and a failure is logged
            // rather than thrown, so the state still resets.
            try { onXtThread(() -> stream.stop()); }
            catch (Exception error) {
                ObsaRenClient.LOGGER.warn("[obsaren] Could not stop WASAPI stream", error);
            }
        }
        started = false;
        // getAndSet resets the counter, so each recording reports only its own drops.
        long dropped = droppedSamples.getAndSet(0);
        if (dropped > 0)
            ObsaRenClient.LOGGER.warn("[obsaren] Dropped {} game-audio samples because encoding fell behind", dropped);
    }

    @Override public synchronized void close() {
        stop();
        try { onXtThread(this::closeResourcesOnXtThread); }
        catch (Exception error) {
            ObsaRenClient.LOGGER.warn("[obsaren] Could not release WASAPI resources", error);
        }
        // Clearing the queue and the partial chunk after the stream is gone keeps old audio out of
        // a later start on this object.
        chunks.clear();
        draining = null;
    }

    private void closeResourcesOnXtThread() {
        // Closed in reverse order of creation.
        if (safeBuffer != null) { try { safeBuffer.close(); } catch (Throwable ignored) {} safeBuffer = null; }
        // Each close is guarded separately so one failure does not leave the rest open, and each
        // field is nulled so a second call does nothing.
        if (stream != null) { try { stream.close(); } catch (Throwable ignored) {} stream = null; }
        if (device != null) { try { device.close(); } catch (Throwable ignored) {} device = null; }
    }
}
