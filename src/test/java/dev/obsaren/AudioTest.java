package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obsaren.capture.RecordingController;
import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.MicrophoneSelectScreen;
import dev.obsaren.gui.SettingsScreen;

import java.awt.Color;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import stubs.ToneMixerProvider;

/** The [audio] jobs, with the stand-in microphone's 440 Hz tone. */
class AudioTest {
    @TempDir
    static Path dir;

    private static boolean xtAudioStartedAtLoad;

    @BeforeAll
    static void launch() throws Exception {
        start(dir);
        Thread.sleep(500);
        xtAudioStartedAtLoad = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("obsaren-xtaudio"));
    }

    @BeforeEach
    void reset() throws Exception {
        key(GLFW.GLFW_KEY_F10);
        waitFor("idle", () -> RecordingController.get().state() == RecordingController.State.IDLE);
        configure(cfg -> {
            cfg.audioSource = TgConfig.AudioSource.MICROPHONE;
            cfg.microphoneDevice = "";
            cfg.micVolume = 100;
            cfg.videoSize = 240;
        });
        settle();
    }

    private static void startRecording() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        waitFor("recording", () -> RecordingController.get().state() == RecordingController.State.RECORDING);
    }

    /** Stops the recording and returns its file. */
    private static Path stopRecording() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        List<Path> files = recordings();
        return files.get(files.size() - 1);
    }

    /** The highest level over a third of a second: the meter falls between two chunks of audio. */
    private static int peakLevel() throws InterruptedException {
        int peak = -1;
        for (int i = 0; i < 20; i++, Thread.sleep(16)) {
            peak = Math.max(peak, RecordingController.get().audioLevel());
        }
        return peak;
    }

    /** The mean power of the signal at {@code hz}, by the Goertzel filter. */
    private static double power(short[] samples, int rate, double hz) {
        double coefficient = 2 * Math.cos(2 * Math.PI * hz / rate);
        double previous = 0;
        double beforePrevious = 0;
        for (short sample : samples) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        return (previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious)
                / samples.length;
    }

    private static int audioChannels(Path mp4) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4.toFile())) {
            grabber.start();
            return grabber.getAudioChannels();
        }
    }

    @Test
    void microphoneAudioIsRecordedAsMonoAacWithTheLevelOnTheHud() throws Exception {
        startRecording();
        Thread.sleep(1500);
        int level = peakLevel();
        // A tone at 8000 of 32767 reads about 48; the meter under the progress bar fills that far.
        assertTrue(level > 35 && level < 60, "level " + level);
        int meter = onClient(() -> mc.frame().getRGB(40, 53));
        assertTrue(new Color(meter).getGreen() > 150, "meter pixel " + Integer.toHexString(meter));
        Path file = stopRecording();

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file.toFile())) {
            grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
            grabber.start();
            assertEquals(avcodec.AV_CODEC_ID_AAC, grabber.getAudioCodec());
            assertEquals(1, grabber.getAudioChannels());
            assertEquals(48000, grabber.getSampleRate());
            short[] samples = new short[24000];
            int got = 0;
            Frame frame;
            while (got < samples.length && (frame = grabber.grabSamples()) != null) {
                ShortBuffer buffer = (ShortBuffer) frame.samples[0];
                int n = Math.min(buffer.remaining(), samples.length - got);
                buffer.get(samples, got, n);
                got += n;
            }
            assertEquals(samples.length, got);
            assertTrue(power(samples, 48000, 440) > 100 * power(samples, 48000, 1000));
        }

        configure(cfg -> cfg.micVolume = 200);
        settle();
        startRecording();
        Thread.sleep(1000);
        int louder = peakLevel();
        assertTrue(louder > level * 1.6, "level " + level + " at 100 %, " + louder + " at 200 %");
        stopRecording();
    }

    @Test
    void microphonePickerListsStoresAndRefreshes() throws Exception {
        key(GLFW.GLFW_KEY_F9);
        waitForScreen(SettingsScreen.class);
        click("Recording");
        click("Mic: Default");
        waitForScreen(MicrophoneSelectScreen.class);
        assertEquals(List.of("✔ Default", ToneMixerProvider.DEVICE_NAME, "Refresh", "Back"), labels());
        click(ToneMixerProvider.DEVICE_NAME);
        assertEquals(ToneMixerProvider.DEVICE_NAME, TgConfig.get().microphoneDevice);
        assertEquals(List.of("Default", "✔ " + ToneMixerProvider.DEVICE_NAME, "Refresh", "Back"), labels());
        click("Refresh");
        assertEquals(List.of("Default", "✔ " + ToneMixerProvider.DEVICE_NAME, "Refresh", "Back"), labels());
        click("Back");
        waitForScreen(SettingsScreen.class);
        assertTrue(labels().contains("Mic: " + ToneMixerProvider.DEVICE_NAME));
    }

    @Test
    void aMissingMicrophoneWarnsAndRecordsVideoOnly() throws Exception {
        configure(cfg -> cfg.microphoneDevice = "Gone Mic");
        startRecording();
        waitForSeen(("Microphone failed, recording video only: Selected microphone is disconnected: Gone Mic"));
        Thread.sleep(500);
        assertEquals(0, audioChannels(stopRecording()));
    }

    @Test
    void gameAudioOffWindowsWarnsAndRecordsVideoOnly() throws Exception {
        configure(cfg -> cfg.audioSource = TgConfig.AudioSource.GAME_EXPERIMENTAL);
        startRecording();
        waitForSeen(("Game audio failed, recording video only: WASAPI loopback requires Windows 10 or 11"));
        Thread.sleep(500);
        assertEquals(0, audioChannels(stopRecording()));
        // Off Windows the warm-up at load does nothing, not even start XT-Audio's thread.
        assertFalse(xtAudioStartedAtLoad);
    }

    @Test
    void withoutAudioThereIsNoTrackAndNoMeter() throws Exception {
        configure(cfg -> cfg.audioSource = TgConfig.AudioSource.NONE);
        startRecording();
        Thread.sleep(500);
        assertEquals(-1, RecordingController.get().audioLevel());
        int meter = onClient(() -> mc.frame().getRGB(40, 53));
        assertTrue(new Color(meter).getGreen() < 100, "meter pixel " + Integer.toHexString(meter));
        assertEquals(0, audioChannels(stopRecording()));
    }
}
