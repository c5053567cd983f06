package dev.obsaren.capture;

import dev.obsaren.ObsaRenClient;
import dev.obsaren.capture.audio.AudioSource;
import dev.obsaren.capture.audio.GameAudioSource;
import dev.obsaren.capture.audio.MicAudioSource;
import dev.obsaren.capture.audio.MicAudioSourceBase;
import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.StatusOverlay;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

/**
 * Start/stop lifecycle of a recording plus the per-render-frame capture hook.
 */
public final class RecordingController {

    /**
     * A single instance holds the recording state for the whole client.
     */
    private static final RecordingController INSTANCE = new RecordingController();

    public static RecordingController get() {
        return INSTANCE;
    }

    /**
     * Lifecycle: IDLE, then STARTING while preparing off-thread, then RECORDING, then FINISHING
     * while the encoder finishes, then back to IDLE through cleanup() on the client thread.
     */
    public enum State {
        IDLE, STARTING, RECORDING, FINISHING
    }

    /**
     * Volatile because the screenshot callback, the frame worker and the background threads all
     * read it.
     */
    private volatile State state = State.IDLE;
    /**
     * Bumped by every start and by every cancel during STARTING. A preparation whose generation no
     * longer matches is thrown away.
     */
    private volatile long startGeneration;
    private VideoEncoder encoder;
    private AudioSource audioSource;
    private Path outputFile;
    private long startNanos;
    private long lastCaptureNanos;
    private long captureIntervalNanos;
    /**
     * A reused pull buffer of 9600 shorts. Only client-thread code touches it.
     */
    private final short[] audioBuf = new short[4800 * 2];
    /**
     * Reset for each recording and logged once when the recording stops.
     */
    private long droppedAudioSamples;
    /**
     * True from the screenshot request until the worker has submitted that frame to the
     * encoder, so at most one frame is being captured at a time.
     */
    private volatile boolean captureInFlight;

    /**
     * Single worker thread that crops/scales captured frames off the render thread.
     */
    private static final ExecutorService FRAME_WORKER = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a pending frame job never keeps the JVM alive on exit.
        Thread t = new Thread(r, "obsaren-frame-worker");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1); // slightly below normal priority
        return t;
    });

    // Level 0..100 computed in drainAudio() (cheap: max abs sample).
    private int audioLevel;

    private RecordingController() {
    }

    public State state() {
        return state;
    }

    public float elapsedSeconds() {
        if (state != State.RECORDING && state != State.FINISHING) {
            return 0;
        }
        // startNanos is set only when RECORDING begins, hence the state check above.
        return (System.nanoTime() - startNanos) / 1_000_000_000f;
    }

    // Keybinds

    /** Record keybind: start a recording, or stop + send if one is running. */
    public void toggle() {
        if (state == State.IDLE) {
            start();
        } else if (state == State.STARTING) {
            cancelStarting();
        } else if (state == State.RECORDING) {
            stopAndSend();
        }
        // FINISHING: ignore spam until the file is written
    }

    /** Cancel keybind: abort and discard. */
    public void cancel() {
        if (state == State.STARTING) {
            cancelStarting();
            return;
        }
        if (state != State.RECORDING) {
            return;
        }
        // Set before anything else so onFrame and any pending screenshot callback stop feeding the
        // encoder.
        state = State.FINISHING; // stop frame capture immediately
        if (audioSource != null) {
            audioSource.stop();
        }
        // Copied into locals because cleanup() later nulls these fields while the aborter still
        // needs them.
        VideoEncoder enc = encoder;
        Path file = outputFile;

        Thread aborter = new Thread(() -> {
            try {
                // The encoder is finished before the file is deleted, so nothing is still writing
                // to it.
                enc.finish();
            } catch (Exception ignored) {
                // cancelled recordings are discarded regardless of the encoder status
            } finally {
                try {
                    Files.deleteIfExists(file);
                } catch (Exception ignored) {
                }
                // cleanup() touches plain fields, so it is posted back to the client thread.
                Minecraft.getInstance().execute(() -> {
                    cleanup();
                    message(Component.translatable("obsaren.msg.recording_cancelled")
                            .withStyle(ChatFormatting.YELLOW));
                });
            }
        }, "obsaren-aborter");
        aborter.setDaemon(true);
        aborter.start();
    }

    // Start 

    private void start() {
        if (state != State.IDLE) {
            return;
        }
        state = State.STARTING;
        // Captured so the preparation can later tell whether it was cancelled or superseded.
        long generation = ++startGeneration;
        // Settings are snapshotted here on the client thread, so edits made during startup don't
        // affect this attempt.
        TgConfig cfg = TgConfig.get();
        TgConfig.AudioSource selectedAudio = cfg.audioSource;
        int videoSize = cfg.videoSize;
        int fps = cfg.fps;
        int crf = cfg.crf;
        message(Component.translatable("obsaren.msg.recording_starting").withStyle(ChatFormatting.YELLOW));

        Thread starter = new Thread(() -> prepareRecording(
                generation, selectedAudio, videoSize, fps, crf),
                "obsaren-starter");
        starter.setDaemon(true);
        starter.start();
    }

    /**
     * Opens the audio source and the encoder off the render thread so the game keeps
     * rendering while they start.
     */
    private void prepareRecording(
            long generation,
            TgConfig.AudioSource selectedAudio,
            int videoSize,
            int fps,
            int crf) {
        AudioSource preparedAudio = null;
        VideoEncoder preparedEncoder = null;
        Path preparedFile = null;
        Component audioWarning = null;
        long prepareStarted = System.nanoTime();
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("obsaren");
            Files.createDirectories(dir);
            preparedFile = dir.resolve("circle-" + System.currentTimeMillis() + ".mp4");

            // Start audio capture first, but do not let an inaccessible device abort video-only
            // recording.
            if (selectedAudio != TgConfig.AudioSource.NONE) {
                // Audio setup starts even for video-only cases of failure below; an error here
                // only drops audio.
                preparedAudio = selectedAudio == TgConfig.AudioSource.MICROPHONE
                        ? new MicAudioSource()
                        : new GameAudioSource();
                long audioStarted = System.nanoTime();
                try {
                    preparedAudio.start();
                    ObsaRenClient.LOGGER.info(
                            "[obsaren] Audio prepared in {} ms",
                            (System.nanoTime() - audioStarted) / 1_000_000);
                } catch (Exception audioException) {
                    ObsaRenClient.LOGGER.warn(
                            "[obsaren] Audio unavailable after {} ms: {}",
                            (System.nanoTime() - audioStarted) / 1_000_000,
                            safeMessage(audioException));
                    // The failed source is closed and dropped. The encoder is then created without
                    // an audio track.
                    preparedAudio.close();
                    preparedAudio = null;
                    String key = selectedAudio == TgConfig.AudioSource.GAME_EXPERIMENTAL
                            ? "obsaren.msg.game_audio_failed"
                            : "obsaren.msg.audio_failed";
                    audioWarning = Component.translatable(key, safeMessage(audioException))
                            .withStyle(ChatFormatting.YELLOW);
                }
            }

            // FFmpeg startup is timed separately.
            long encoderStarted = System.nanoTime();
            // The hasAudio flag reflects whether audio actually started, not what was selected.
            preparedEncoder = new VideoEncoder(
                    preparedFile, videoSize, fps, crf, preparedAudio != null);
            ObsaRenClient.LOGGER.info(
                    "[obsaren] FFmpeg prepared in {} ms; total start {} ms",
                    (System.nanoTime() - encoderStarted) / 1_000_000,
                    (System.nanoTime() - prepareStarted) / 1_000_000);

            // Effectively-final copies for the lambda below.
            AudioSource readyAudio = preparedAudio;
            VideoEncoder readyEncoder = preparedEncoder;
            Path readyFile = preparedFile;
            Component readyWarning = audioWarning;
            // Publishing happens on the client thread, so the fields are assigned there.
            Minecraft.getInstance().execute(() -> publishPreparedRecording(
                    generation, fps, readyAudio, readyEncoder, readyFile, readyWarning));
        } catch (Exception e) {
            ObsaRenClient.LOGGER.error("[obsaren] Failed to prepare recording", e);
            // Partially prepared resources are closed and the half-made file is removed.
            closePrepared(preparedAudio, preparedEncoder, preparedFile);
            Minecraft.getInstance().execute(() -> {
                // A newer cancel or start has bumped the generation, so this failure must not
                // reset that attempt's state.
                if (generation != startGeneration) {
                    return;
                }
                state = State.IDLE;
                message(Component.translatable("obsaren.msg.start_failed", safeMessage(e))
                        .withStyle(ChatFormatting.RED));
            });
        }
    }

    private void publishPreparedRecording(
            long generation,
            int fps,
            AudioSource readyAudio,
            VideoEncoder readyEncoder,
            Path readyFile,
            Component audioWarning) {
        // The attempt was cancelled or superseded. Its resources are closed off the client thread
        // because closing may block.
        if (state != State.STARTING || generation != startGeneration) {
            closePreparedAsync(readyAudio, readyEncoder, readyFile);
            return;
        }

        audioSource = readyAudio;
        encoder = readyEncoder;
        outputFile = readyFile;
        // Discard the short preparation warm-up so capture starts at the time
        // shown by the recording HUD.
        if (readyAudio != null) {
            // The empty body is intended: audio buffered during preparation is discarded until
            // drain returns 0.
            while (readyAudio.drain(audioBuf, audioBuf.length) > 0) {
            }
        }
        // Taken after the drain, so timestamp 0 matches the moment RECORDING begins.
        startNanos = System.nanoTime();
        lastCaptureNanos = 0;
        // Example: 30 fps gives 33_333_333 ns. fps must be positive.
        captureIntervalNanos = 1_000_000_000L / fps;
        droppedAudioSamples = 0;
        // Written last. The volatile write publishes the fields above before onFrame can see
        // RECORDING.
        state = State.RECORDING;

        if (audioWarning != null) {
            message(audioWarning);
        }
        message(Component.translatable("obsaren.msg.recording_started")
                .withStyle(ChatFormatting.GREEN));
    }

    private void cancelStarting() {
        if (state != State.STARTING) {
            return;
        }
        // Makes the in-flight preparation's result stale, so publishPreparedRecording closes it.
        startGeneration++;
        state = State.IDLE;
        message(Component.translatable("obsaren.msg.recording_cancelled")
                .withStyle(ChatFormatting.YELLOW));
    }

    private static void closePreparedAsync(AudioSource audio, VideoEncoder enc, Path file) {
        Thread closer = new Thread(() -> closePrepared(audio, enc, file), "obsaren-start-cleanup");
        closer.setDaemon(true);
        closer.start();
    }

    private static void closePrepared(AudioSource audio, VideoEncoder enc, Path file) {
        if (audio != null) {
            audio.close();
        }
        if (enc != null) {
            enc.close();
        }
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (Exception ignored) {
            }
        }
    }

    // Capture 

    public void onFrame() {
        // Runs once per rendered frame and does nothing outside RECORDING.
        if (state != State.RECORDING) {
            return;
        }

        // Max duration reached => stop automatically.
        if (elapsedSeconds() >= TgConfig.get().maxSeconds) {
            stopAndSend();
            return;
        }

        // Decoupled rates: when it's not time for a frame we only drain audio,
        // so audio is pulled every render frame even at low-fps video.
        long now = System.nanoTime();
        // captureInFlight allows at most one outstanding frame. A slow worker lowers the effective
        // frame rate instead of queueing frames.
        if (now - lastCaptureNanos >= captureIntervalNanos && !captureInFlight) {
            // Skip this frame while the encoder is backed up. Timestamps come from the wall
            // clock, so skipped frames don't change playback speed.
            if (encoder != null && encoder.isBacklogged()) {
                drainAudio();
                return;
            }
            lastCaptureNanos = now;
            captureInFlight = true;
            // Microseconds since start, taken when capture is requested, not when the worker
            // finishes.
            long timestampMicros = (now - startNanos) / 1_000L;
            Minecraft mc = Minecraft.getInstance();
            // Grab the just-rendered scene from the main framebuffer; the callback owns the
            // image and closes it.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
                boolean handedOff = false;
                try {
                    // Re-checked because the state or the encoder may have changed before the
                    // callback runs.
                    if (state != State.RECORDING || encoder == null || encoder.hasFailed()) {
                        return;
                    }

                    // Copy the pixels out as ABGR ints so the image can be closed right away.
                    int w = image.getWidth();
                    int h = image.getHeight();
                    int[] abgr = image.getPixelsABGR();

                    // Hand the CPU work (crop + scale) to a worker so the render thread
                    // never stalls on frame assembly.
                    VideoEncoder enc = encoder;
                    // Read from the config for every frame, not from the start snapshot.
                    int videoSize = TgConfig.get().videoSize;
                    FRAME_WORKER.execute(() -> {
                        try {
                            processAndSubmitFrame(enc, abgr, w, h, videoSize, timestampMicros);
                        } finally {
                            captureInFlight = false; // frame submitted: next capture may proceed
                        }
                    });
                    handedOff = true;
                } finally {
                    image.close();
                    if (!handedOff) {
                        // Any early return or exception lands here, so the flag can't stay set and
                        // block capture.
                        captureInFlight = false; // nothing handed off: this cycle must not wedge
                    }
                }
            });

            drainAudio();
        } else {
            drainAudio(); // not a video-frame render: just keep the audio queue drained
        }
    }

    /**
     * Worker-side: assemble the cropped or letterboxed square as raw RGBA and submit it with the captured timestamp.
     * Paths:
     * 
     * <ul>
     * <li>full view: the whole frame letterboxed onto a {@code videoSize} square;</li>
     * <li>crop ≥ 2x output: crop + box-downsample in one pass;</li>
     * <li>otherwise a direct row copy of the crop at its own size.</li>
     * </ul>
     */
    private static void processAndSubmitFrame(VideoEncoder enc, int[] abgr, int w, int h, int videoSize, long timestampMicros) {
        // Computed on the worker from each screenshot's size, so a window resize is picked up on
        // the next frame.
        CropArea area = CropArea.compute(w, h);
        int outSide;
        ByteBuffer rgba;
        if (area.letterbox()) {
            outSide = videoSize;
            rgba = letterboxToSquare(abgr, w, h, outSide);
        } else if (area.width() >= videoSize * 2) {
            // Integer-factor box-downsample.
            int factor = area.width() / videoSize;
            outSide = area.width() / factor;
            rgba = downscaleCrop(abgr, w, area.x(), area.y(), outSide, factor);
        } else {
            // No resampling for smaller crops: one row copy.
            outSide = area.width();
            rgba = FramePool.acquire(outSide * outSide * 4);
            IntBuffer asInts = rgba.asIntBuffer();
            for (int y = 0; y < outSide; y++) {
                // The int view uses the buffer's little-endian order, so ABGR ints become RGBA
                // bytes without conversion.
                asInts.put(abgr, (area.y() + y) * w + area.x(), outSide);
            }
            // Writing through the view never moves rgba's own position, and the pooled buffer may
            // be larger, so the limit is set by hand.
            rgba.limit(outSide * outSide * 4).position(0);
        }
        // A true result means the encoder now owns the buffer. Only a rejected buffer goes back to
        // the pool.
        if (!enc.submitFrame(rgba, outSide, outSide, timestampMicros)) {
            FramePool.release(rgba); // not accepted by the encoder: give the buffer back
        }
    }

    /**
     * Crops the {@code outSide*factor}-square at ({@code cropX},{@code cropY}) and box-downsamples by {@code factor} in
     * a single pass, straight from the screenshot's ABGR ints to the output buffer.
     */
    private static ByteBuffer downscaleCrop(int[] abgr, int srcW, int cropX, int cropY, int outSide, int factor) {
        // Pooled to avoid a fresh multi-MB buffer per processed frame.
        ByteBuffer out = FramePool.acquire(outSide * outSide * 4);
        IntBuffer asInts = out.asIntBuffer();
        // The average is a plain mean over factor x factor source pixels. Source alpha is ignored.
        int samples = factor * factor;
        for (int y = 0; y < outSide; y++) {
            int srcYBase = cropY + y * factor;
            for (int x = 0; x < outSide; x++) {
                int srcXBase = cropX + x * factor;
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < factor; dy++) {
                    // Stays inside the screenshot because CropArea keeps the crop inside the frame
                    // and outSide*factor never exceeds the crop width.
                    int row = (srcYBase + dy) * srcW + srcXBase;
                    for (int dx = 0; dx < factor; dx++) {
                        int px = abgr[row + dx]; // 0xAABBGGRR
                        r += px & 0xFF;
                        g += (px >> 8) & 0xFF;
                        b += (px >> 16) & 0xFF;
                    }
                }
                // A,B,G,R for LITTLE_ENDIAN in-memory bytes R,G,B,A; alpha forced opaque.
                asInts.put(0xFF000000 | ((b / samples) << 16) | ((g / samples) << 8) | (r / samples));
            }
        }
        out.limit(outSide * outSide * 4).position(0);
        return out;
    }

    /**
     * Builds a {@code side*side} RGBA square where the whole ({@code srcW}x{@code srcH}) frame is scaled to fit and
     * centered, with black bars. Reads the screenshot's ABGR ints directly. When the frame is already square it
     * degenerates into a simple full-frame scale.
     */
    private static ByteBuffer letterboxToSquare(int[] abgr, int srcW, int srcH, int side) {
        ByteBuffer out = FramePool.acquire(side * side * 4);
        // Example: 1920x1080 into 512 gives scale 0.2667, a 512x288 image and bars 112 px high
        // above and below.
        float scale = Math.min((float) side / srcW, (float) side / srcH);
        int dstW = Math.max(1, Math.round(srcW * scale));
        int dstH = Math.max(1, Math.round(srcH * scale));
        int offX = (side - dstW) / 2;
        int offY = (side - dstH) / 2;
        final int opaqueBlack = 0xFF << 24; // A=255, R=0,G=0,B=0 in ABGR
        for (int y = 0; y < side; y++) {
            // Nearest-neighbour row pick. Rows outside the image area give values that rowInside
            // rejects.
            int sy = (y - offY) * srcH / Math.max(1, dstH);
            boolean rowInside = y >= offY && y < offY + dstH && sy >= 0 && sy < srcH;
            int srcRow = rowInside ? sy * srcW : 0;
            for (int x = 0; x < side; x++) {
                if (!rowInside || x < offX || x >= offX + dstW) {
                    // putInt on the byte buffer advances its position, and flip() relies on that.
                    out.putInt(opaqueBlack); // bar
                } else {
                    int sx = (x - offX) * srcW / dstW;
                    // Guards against rounding, where dstW rounded below srcW*scale, pushing sx to
                    // srcW.
                    if (sx >= srcW) {
                        sx = srcW - 1;
                    }
                    out.putInt(abgr[srcRow + sx]);
                }
            }
        }
        // The buffer was filled completely, so flip() gives limit side*side*4 and position 0.
        out.flip(); // limit=side*side*4, position=0
        return out;
    }

    /** Pulls all currently-available audio and hands it to the encoder. Also powers the HUD level meter. */
    private void drainAudio() {
        if (audioSource == null || encoder == null) {
            return;
        }
        int peak = 0;
        boolean gotSamples = false;
        int n;
        // Pulls until the source is empty, the encoder refuses a chunk, or a short read shows
        // nothing more is buffered.
        while ((n = audioSource.drain(audioBuf, audioBuf.length)) > 0) {
            gotSamples = true;
            for (int i = 0; i < n; i++) {
                int abs = Math.abs(audioBuf[i]);
                if (abs > peak) {
                    peak = abs;
                }
            }
            // Copied because audioBuf is overwritten on the next pull while the encoder may still
            // hold the chunk.
            short[] chunk = new short[n];
            System.arraycopy(audioBuf, 0, chunk, 0, n);
            if (!encoder.submitAudio(chunk)) {
                droppedAudioSamples += n;
                // The rejected chunk is lost and counted in droppedAudioSamples.
                break; // encoder did not accept the chunk: stop pulling this tick
            }
            if (n < audioBuf.length) {
                break; // drained the buffer this tick
            }
        }
        if (gotSamples) {
            // Example: a peak of 8192 reads as 50, and 16384 or more reads as 100.
            int level = Math.min(100, peak * 100 / 16384); // half of int16 full scale reads as 100
            // A new peak shows at once. Otherwise the level falls 6 per call, so 100 reaches 0
            // after 17 calls.
            audioLevel = Math.max(level, Math.max(0, audioLevel - 6)); // instant attack, slow release
        } else {
            audioLevel = Math.max(0, audioLevel - 6);
        }
    }

    /** Live audio level 0..100 while recording, or -1 when not recording or audio is off. */
    public int audioLevel() {
        return state == State.RECORDING && audioSource != null ? audioLevel : -1;
    }

    // Stop + send  

    private void stopAndSend() {
        if (state != State.RECORDING) {
            return;
        }
        state = State.FINISHING; // the onFrame guards now bail out
        // Rounded and at least 1; for example 2.4 s gives 2 and 0.3 s gives 1.
        int duration = Math.max(1, Math.round(elapsedSeconds()));

        if (audioSource != null) {
            // Stopped before the final drain so the last captured samples still reach the encoder.
            audioSource.stop();
            drainAudio(); // pull whatever the capture produced before stopping
            if (droppedAudioSamples > 0) {
                ObsaRenClient.LOGGER.warn(
                        "[obsaren] Encoder audio queue was full; dropped {} samples",
                        droppedAudioSamples);
            }
            // A source that ran but delivered no samples gets a warning matching its type.
            if (audioSource instanceof MicAudioSourceBase mic && mic.capturedSampleCount() == 0) {
                message(Component.translatable("obsaren.msg.audio_silent")
                        .withStyle(ChatFormatting.YELLOW));
            } else if (audioSource instanceof GameAudioSource game && game.capturedSampleCount() == 0) {
                message(Component.translatable("obsaren.msg.game_audio_silent")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }

        // Locals again, because cleanup() clears these fields before the finisher is done with
        // them.
        VideoEncoder enc = encoder;
        Path file = outputFile;

        Thread finisher = new Thread(() -> {
            try {
                enc.finish();
                Minecraft.getInstance().execute(() -> {
                    cleanup();
                    message(Component.translatable("obsaren.msg.recording_done", duration)
                            .withStyle(ChatFormatting.GREEN));
                    // Opened only after the encoder has finished the file successfully.
                    Minecraft.getInstance().gui.setScreen(
                            new ChatSelectScreen(file, duration, TgConfig.get().videoSize));
                });
            } catch (Exception e) {
                ObsaRenClient.LOGGER.error("[obsaren] Encoding failed", e);
                try {
                    // A failed encode leaves an unusable file, so it is deleted before reporting.
                    Files.deleteIfExists(file);
                } catch (Exception cleanupException) {
                    ObsaRenClient.LOGGER.warn(
                            "[obsaren] Failed to delete broken recording {}",
                            file.getFileName(), cleanupException);
                }
                Minecraft.getInstance().execute(() -> {
                    cleanup();
                    message(Component.translatable("obsaren.msg.encode_failed", safeMessage(e))
                            .withStyle(ChatFormatting.RED));
                });
            }
        }, "obsaren-finisher");
        finisher.setDaemon(true);
        finisher.start();
    }

    /**
     * Callers only reach this through Minecraft.execute, so it always runs on the client thread.
     */
    private void cleanup() {
        if (audioSource != null) {
            final AudioSource closing = audioSource;
            audioSource = null;
            // Closing the audio source may block; do it on its own thread.
            Thread closer = new Thread(closing::close, "obsaren-audio-cleanup");
            closer.setDaemon(true);
            closer.start();
        }
        encoder = null;
        // Cleared so the next recording isn't blocked by a frame left over from this one.
        captureInFlight = false;
        // IDLE is set last, so a new start only sees the reset fields.
        state = State.IDLE;
    }

    private static String safeMessage(Throwable error) {
        String value = error.getMessage();
        // Falls back to the exception's class name when the message is null or blank.
        return value != null && !value.isBlank() ? value : error.getClass().getSimpleName();
    }

    private static void message(Component text) {
        StatusOverlay.notify(text);
    }
}
