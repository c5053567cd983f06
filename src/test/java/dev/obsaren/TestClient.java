package dev.obsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.lwjgl.glfw.GLFW;

import stubs.Launcher;

/** Drives the stand-in client for the tests: starts it headless, presses keys and widgets, waits. */
final class TestClient {
    static Minecraft mc;
    static Path gameDir;
    /** Every text drawn in any frame since the last {@link #settle()}. */
    static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    /** Client ticks so far, counted after the mod's own tick handler has run. */
    private static final AtomicLong TICKS = new AtomicLong();

    private TestClient() {
    }

    static void start(Path dir) throws Exception {
        gameDir = dir;
        mc = Launcher.start(dir);
        mc.setPresenter(() -> mc.frameTexts().forEach(drawn -> SEEN.add(drawn.text())));
        ClientTickEvents.END_CLIENT_TICK.register(client -> TICKS.incrementAndGet());
    }

    static <T> T onClient(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void configure(Consumer<TgConfig> change) throws Exception {
        onClient(() -> {
            change.accept(TgConfig.get());
            TgConfig.get().save();
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(Class<?> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> type.isInstance(mc.gui.screen()));
    }

    /** Closes the screen and waits for the last status messages to go, then forgets what was seen. */
    static void settle() throws Exception {
        onClient(() -> {
            mc.gui.setScreen(null);
            return null;
        });
        waitFor("a frame without text", () -> mc.frameTexts().isEmpty());
        SEEN.clear();
    }

    static void waitForSeen(String text) throws InterruptedException {
        waitFor("\"" + text + "\" on screen", () -> SEEN.contains(text));
    }

    /** The text drawn in the current frame, or null. */
    static GuiGraphicsExtractor.Drawn drawn(String text) {
        return mc.frameTexts().stream().filter(d -> d.text().equals(text)).findFirst().orElse(null);
    }

    static Screen screen() throws Exception {
        return onClient(() -> mc.gui.screen());
    }

    static List<AbstractWidget> widgets() throws Exception {
        return onClient(() -> mc.gui.screen().children());
    }

    static AbstractWidget widget(String label) throws Exception {
        return widgets().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget \"" + label + "\" in " + labels()));
    }

    static List<String> labels() {
        try {
            return widgets().stream().map(w -> w.getMessage().getString()).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    static void click(String label) throws Exception {
        click(widget(label));
    }

    static void click(AbstractWidget widget) throws Exception {
        clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    static void clickAt(double x, double y) throws Exception {
        mc.mouse(0, x, y, 0);
        mc.mouse(2, x, y, 0);
        onClient(() -> null);
    }

    static void type(String text) throws Exception {
        text.chars().forEach(c -> mc.typeChar((char) c));
        onClient(() -> null);
    }

    static void key(int glfwKey) throws Exception {
        mc.pressKey(glfwKey);
        // Waits for the tick that reads the press, so that two keys pressed one after the other
        // are never read in the same tick, where F8 then F10 would start and cancel at once.
        long pressed = onClient(TICKS::get);
        waitFor("a tick", () -> TICKS.get() > pressed);
    }

    static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Opens the picker over a copy of {@code source} in the recordings folder. */
    static Path picker(Path source, String name) throws Exception {
        Path file = Files.createDirectories(gameDir.resolve("obsaren")).resolve(name);
        Files.copy(source, file);
        onClient(() -> {
            mc.gui.setScreen(new ChatSelectScreen(file, 3, 240));
            return null;
        });
        return file;
    }

    static void replaceText(EditBox box, String text) throws Exception {
        click(box);
        // Sends one Backspace for each character of the value as read before typing.
        for (int i = box.getValue().length(); i > 0; i--) {
            mc.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
        type(text);
    }

    static EditBox editBox() throws Exception {
        return (EditBox) widgets().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
    }

    static List<Path> recordings() throws Exception {
        Path dir = gameDir.resolve("obsaren");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    /** The frame at the middle of the video, and checks that it is an H.264 square of {@code side}. */
    static BufferedImage middleFrame(Path mp4, int side) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4.toFile());
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            grabber.start();
            assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
            assertEquals(side, grabber.getImageWidth());
            assertEquals(side, grabber.getImageHeight());
            // The length is in microseconds, so this seeks to the middle of the video.
            grabber.setTimestamp(grabber.getLengthInTime() / 2);
            Frame frame = grabber.grabImage();
            return converter.convert(frame);
        }
    }

    /** A lossless video of random noise, which compresses badly: about 0.6 MiB a frame. */
    static Path noiseVideo(Path file, int frames) throws Exception {
        return noiseVideo(file, frames, 10);
    }

    static Path noiseVideo(Path file, int frames, int fps) throws Exception {
        // The fixed seed makes every run produce the same video.
        Random random = new Random(7);
        // The video is 640 × 640 with no audio channels. In YUV 4:2:0 one frame holds 640 × 640 ×
        // 1.5 = 614400 bytes, about 0.6 MiB, and lossless coding of random noise cannot shrink
        // that much.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 640, 640, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(fps);
            recorder.setVideoOption("crf", "0");
            recorder.setVideoOption("preset", "ultrafast");
            recorder.start();
            BufferedImage image = new BufferedImage(640, 640, BufferedImage.TYPE_3BYTE_BGR);
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                for (int i = 0; i < frames; i++) {
                    for (int y = 0; y < 640; y++) {
                        for (int x = 0; x < 640; x++) {
                            image.setRGB(x, y, random.nextInt());
                        }
                    }
                    recorder.record(converter.convert(image));
                }
            }
            recorder.stop();
        }
        return file;
    }
}
