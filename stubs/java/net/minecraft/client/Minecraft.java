package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Stand-in for the Minecraft client: one client thread that runs queued tasks, fires the end of
 * each tick 20 times a second, and each frame paints the game scene into the main render target,
 * then the HUD elements, the chat and the open screen into the window's picture. There is no
 * world: the scene is the picture named by the system property {@code standin.scene}, or a
 * generated one, with a small square moving across it.
 */
public class Minecraft {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(WIDTH, HEIGHT);
    public final Font font = new Font();
    public final Options options;
    private final Window window = new Window(WIDTH, HEIGHT, 2);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final BufferedImage scene;
    private final BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private volatile List<GuiGraphicsExtractor.Drawn> frameTexts = List.of();
    private volatile Runnable presenter = () -> { };
    private double mouseX;
    private double mouseY;
    private long frames;

    public Minecraft(Path gameDir) throws Exception {
        instance = this;
        this.gameDirectory = gameDir.toFile();
        this.options = new Options(gameDir);
        this.scene = loadScene();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Window getWindow() {
        return window;
    }

    // The host's own part: the loop, input and what tests read.

    /** Starts the client thread. */
    public void start() {
        new Thread(this::loop, "Render thread").start();
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (true) {
            long frameStart = System.nanoTime();
            Runnable task;
            while ((task = tasks.poll()) != null) {
                runSafely(task);
            }
            if (frameStart >= nextTick) {
                nextTick += TICK_NANOS;
                for (ClientTickEvents.EndTick handler : ClientTickEvents.END_CLIENT_TICK.handlers()) {
                    runSafely(() -> handler.onEndTick(this));
                }
            }
            runSafely(this::renderFrame);
            long sleep = FRAME_NANOS - (System.nanoTime() - frameStart);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("[stand-in] error on the client thread: " + e);
            e.printStackTrace();
        }
    }

    private void renderFrame() {
        Graphics2D sceneGraphics = gameRenderer.mainRenderTarget().image().createGraphics();
        sceneGraphics.drawImage(scene, 0, 0, null);
        // A 24 px square crosses the lower part of the scene every four seconds.
        int squareX = (int) (frames++ % 240 * (WIDTH - 24) / 240);
        sceneGraphics.setColor(Color.WHITE);
        sceneGraphics.fillRect(squareX, HEIGHT - 60, 24, 24);
        sceneGraphics.dispose();

        Graphics2D g = frame.createGraphics();
        g.drawImage(gameRenderer.mainRenderTarget().image(), 0, 0, null);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(window.getGuiScale(), window.getGuiScale());
        List<GuiGraphicsExtractor.Drawn> texts = new ArrayList<>();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(g, texts);
        for (HudElement element : HudElementRegistry.elements()) {
            element.extractRenderState(graphics, DeltaTracker.ONE);
        }
        gui.getChat().render(graphics, font, window.getGuiScaledHeight());
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0);
        }
        g.dispose();
        frameTexts = texts;
        presenter.run();
    }

    private static BufferedImage loadScene() throws Exception {
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        String file = System.getProperty("standin.scene");
        if (file != null) {
            Graphics2D g = picture.createGraphics();
            g.drawImage(ImageIO.read(new File(file)), 0, 0, WIDTH, HEIGHT, null);
            g.dispose();
            return picture;
        }
        // Red grows to the right and green downwards, so any part of a frame tells where it came from.
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                picture.setRGB(x, y, (x * 255 / (WIDTH - 1)) << 16 | (y * 255 / (HEIGHT - 1)) << 8 | 0x60);
            }
        }
        return picture;
    }

    /** A key press: to the open screen, else to the key bindings. */
    public void pressKey(int key) {
        execute(() -> {
            Screen screen = gui.screen();
            if (screen != null) {
                screen.keyPressed(new KeyEvent(key));
            } else {
                KeyMapping.click(key);
            }
        });
    }

    public void typeChar(char c) {
        execute(() -> {
            if (gui.screen() != null) {
                gui.screen().charTyped(c);
            }
        });
    }

    /** Mouse input in GUI units: action 0 press, 1 drag, 2 release. */
    public void mouse(int action, double x, double y, int button) {
        execute(() -> {
            double dx = x - mouseX;
            double dy = y - mouseY;
            mouseX = x;
            mouseY = y;
            Screen screen = gui.screen();
            if (screen == null) {
                return;
            }
            MouseButtonEvent event = new MouseButtonEvent(x, y, button);
            switch (action) {
                case 0 -> screen.mouseClicked(event, false);
                case 1 -> screen.mouseDragged(event, dx, dy);
                default -> screen.mouseReleased(event);
            }
        });
    }

    public void scroll(double x, double y, double delta) {
        execute(() -> {
            if (gui.screen() != null) {
                gui.screen().mouseScrolled(x, y, 0, delta);
            }
        });
    }

    /** The window's picture: scene, HUD and screen. */
    public BufferedImage frame() {
        return frame;
    }

    /** The texts drawn in the last frame. */
    public List<GuiGraphicsExtractor.Drawn> frameTexts() {
        return frameTexts;
    }

    public void setPresenter(Runnable presenter) {
        this.presenter = presenter;
    }
}
