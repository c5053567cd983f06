package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obsaren.capture.CropArea;
import dev.obsaren.capture.RecordingController;
import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.StatusOverlay;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The [build] jobs: loading, recording, cancel, discard, status messages. */
class RecordingTest {
    @TempDir
    static Path dir;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static boolean configWrittenAtLoad;

    @BeforeAll
    static void launch() throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                err.write(b);
                LOG.write(b);
            }
        }, true));
        start(dir);
        configWrittenAtLoad = Files.exists(dir.resolve("config/obsaren.json"));
    }

    @BeforeEach
    void reset() throws Exception {
        key(GLFW.GLFW_KEY_F10);
        waitFor("idle", () -> RecordingController.get().state() == RecordingController.State.IDLE);
        configure(cfg -> {
            cfg.audioSource = TgConfig.AudioSource.NONE;
            cfg.cropMode = TgConfig.CropMode.CENTER;
            cfg.cropScale = 50;
            cfg.cropCenterX = 25;
            cfg.cropCenterY = 50;
            cfg.videoSize = 240;
            cfg.maxSeconds = 60;
            cfg.statusMode = TgConfig.StatusMode.HUD;
        });
        for (Path left : recordings()) {
            Files.delete(left);
        }
        settle();
    }

    /** F8, about a second of recording, F8, and the recording the picker was opened for. */
    private static Path recordOneSecond() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        waitFor("REC timer", () -> mc.frameTexts().stream().anyMatch(d -> d.text().matches("0:0\\d / 1:00")));
        Thread.sleep(1000);
        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        assertEquals(1, recordings().size());
        return recordings().get(0);
    }

    private static void assertColor(BufferedImage image, int x, int y, int r, int g, int b) {
        Color c = new Color(image.getRGB(x, y));
        int[] got = {c.getRed(), c.getGreen(), c.getBlue()};
        assertTrue(Math.abs(got[0] - r) < 24 && Math.abs(got[1] - g) < 24 && Math.abs(got[2] - b) < 24,
                "pixel " + x + "," + y + " is " + Arrays.toString(got) + ", expected about " + r + "," + g + "," + b);
    }

    @Test
    void loadsTheModBindsItsKeysAndWritesTheConfig() {
        assertTrue(LOG.toString().contains("[obsaren] Telegram Circles initialized"));
        assertArrayEquals(new int[]{GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_F10, GLFW.GLFW_KEY_F9},
                Arrays.stream(ObsaRenClient.keyMappings()).mapToInt(k -> k.getKey().getValue()).toArray());
        assertTrue(configWrittenAtLoad);
    }

    @Test
    void recordsTheCropAreaAsAnH264SquareWithTheHudShowingProgress() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        waitForSeen("Starting recording...");
        waitFor("REC timer", () -> mc.frameTexts().stream().anyMatch(d -> d.text().matches("0:0\\d / 1:00")));
        assertTrue(SEEN.contains("Starting..."));
        Thread.sleep(300);
        // Read on the client thread, between two frames.
        int[] px = onClient(() -> new int[]{
                mc.frame().getRGB(137, 360), mc.gameRenderer.mainRenderTarget().image().getRGB(137, 360),
                mc.frame().getRGB(20, 700), mc.gameRenderer.mainRenderTarget().image().getRGB(20, 700),
                mc.frame().getRGB(180, 42), mc.frame().getRGB(180, 56)});
        // The crop is 180 GUI units square at (70, 90): its left border lightens, outside is dimmed,
        // and the progress bar under the timer darkens further.
        assertTrue(new Color(px[0]).getRed() > new Color(px[1]).getRed() + 50);
        assertTrue(new Color(px[2]).getGreen() < new Color(px[3]).getGreen() - 50);
        assertTrue(new Color(px[4]).getGreen() < new Color(px[5]).getGreen() * 0.7);
        Thread.sleep(700);

        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        assertTrue(SEEN.contains("Finishing..."));
        // The message is drawn in the frame after the picker opens.
        waitFor("done message", () -> SEEN.stream().anyMatch(t -> t.matches("Recording done \\(\\d s\\)")));
        // The scene's red grows to the right and its green downwards: the frame's centre is the
        // crop's centre at 25 % and 50 % of the 1280x720 scene, its corner the crop's corner.
        BufferedImage frame = middleFrame(recordings().get(0), 240);
        assertColor(frame, 120, 120, 64, 128, 96);
        assertColor(frame, 3, 3, 29, 65, 96);
    }

    @Test
    void fullViewLetterboxesTheWholeScene() throws Exception {
        configure(cfg -> cfg.cropMode = TgConfig.CropMode.FULL);
        BufferedImage frame = middleFrame(recordOneSecond(), 240);
        assertColor(frame, 120, 20, 0, 0, 0);
        assertColor(frame, 120, 120, 128, 128, 96);
        assertColor(frame, 2, 120, 0, 128, 96);
    }

    @Test
    void stopsByItselfAtTheMaximumLength() throws Exception {
        configure(cfg -> cfg.maxSeconds = 2);
        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        waitForSeen("Duration: 2 s");
    }

    @Test
    void recordKeyWhileStartingCancelsTheStart() throws Exception {
        mc.pressKey(GLFW.GLFW_KEY_F8);
        mc.pressKey(GLFW.GLFW_KEY_F8);
        waitForSeen("Recording cancelled");
        Thread.sleep(1500);
        assertEquals(RecordingController.State.IDLE, RecordingController.get().state());
        assertEquals(0, recordings().size());
    }

    @Test
    void cancelKeyDeletesTheRecording() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        waitFor("recording", () -> RecordingController.get().state() == RecordingController.State.RECORDING);
        Thread.sleep(500);
        key(GLFW.GLFW_KEY_F10);
        waitForSeen("Recording cancelled");
        waitFor("file deleted", () -> {
            try {
                return recordings().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(null, mc.gui.screen());
    }

    @Test
    void discardDeletesTheRecording() throws Exception {
        Path file = recordOneSecond();
        click("Discard");
        assertTrue(Files.notExists(file));
        assertEquals(null, screen());
    }

    @Test
    void statusMessagesShowInTheChosenCornerOrInTheChat() throws Exception {
        int[][] places = {{4, 4}, {-1, 4}, {-1, 347}, {4, 347}};
        for (TgConfig.StatusCorner corner : TgConfig.StatusCorner.values()) {
            configure(cfg -> cfg.statusCorner = corner);
            String text = "note " + corner;
            StatusOverlay.notify(Component.literal(text));
            waitFor(text, () -> drawn(text) != null);
            GuiGraphicsExtractor.Drawn shown = drawn(text);
            int[] place = places[corner.ordinal()];
            assertEquals(place[0] < 0 ? 636 - mc.font.width(text) : place[0], shown.x(), corner.name());
            assertEquals(place[1], shown.y(), corner.name());
        }
        configure(cfg -> cfg.statusMode = TgConfig.StatusMode.CHAT);
        StatusOverlay.notify(Component.literal("in chat"));
        waitFor("chat line", () -> drawn("in chat") != null);
        assertEquals(4, drawn("in chat").x());
        assertEquals(320, drawn("in chat").y());
    }

    @Test
    void cropAreaFollowsScaleAndCentreAndStaysInTheFrame() throws Exception {
        configure(cfg -> {
            cfg.cropScale = 50;
            cfg.cropCenterX = 50;
        });
        assertEquals(new CropArea(690, 270, 540, 540, false), CropArea.compute(1920, 1080));
        configure(cfg -> {
            cfg.cropScale = 30;
            cfg.cropCenterX = 100;
            cfg.cropCenterY = 0;
        });
        assertEquals(new CropArea(1596, 0, 324, 324, false), CropArea.compute(1920, 1080));
    }
}
