package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in launcher for Fabric Loader and the Minecraft client: reads the mod's fabric.mod.json
 * from the class path, starts its client entrypoint, keeps its modmenu entrypoint, loads the saved
 * key bindings and runs the client, in an AWT window unless the JVM is headless.
 * The one argument is the game directory (default {@code run}).
 */
public final class Launcher {
    /** The key that opens the mod's Mod Menu config screen, as Mod Menu's config button does. */
    public static final int MOD_MENU_KEY = GLFW.GLFW_KEY_F12;
    private static ModMenuApi modMenu;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("[stand-in] F8 records, F10 cancels, F9 opens settings; F12 opens the Mod Menu config screen");
        if (!GraphicsEnvironment.isHeadless()) {
            openWindow(mc);
        }
    }

    /** Loads the mod and starts the client thread. */
    public static Minecraft start(Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Minecraft mc = new Minecraft(gameDir);
        JsonObject mod;
        // Reads only the first fabric.mod.json on the class path; Fabric Loader discovers every
        // mod and checks its dependencies before any entrypoint runs.
        try (InputStreamReader reader = new InputStreamReader(
                Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) instantiate(client)).onInitializeClient();
        }
        if (entrypoints.has("modmenu")) {
            modMenu = (ModMenuApi) instantiate(entrypoints.getAsJsonArray("modmenu").get(0));
        }
        // As in Minecraft, saved bindings are read once the mods have registered their keys.
        mc.options.load();
        mc.start();
        return mc;
    }

    private static Object instantiate(JsonElement entry) throws Exception {
        // Handles plain class names only and calls the no-argument constructor, whereas Fabric's
        // default adapter also accepts Class::method and Class::field references.
        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /** Opens the screen that the mod's Mod Menu factory gives, with no parent. */
    public static void openModMenuScreen(Minecraft mc) {
        mc.execute(() -> mc.gui.setScreen(modMenu.getModConfigScreenFactory().create(null)));
    }

    private static void openWindow(Minecraft mc) {
        Canvas canvas = new Canvas() {
            @Override
            public void update(Graphics g) {
                paint(g);
            }

            @Override
            public void paint(Graphics g) {
                g.drawImage(mc.frame(), 0, 0, null);
            }
        };
        canvas.setPreferredSize(new Dimension(1280, 720));
        // Read once when the window opens, so a later change of GUI scale does not reach the mouse
        // coordinates, unlike Minecraft, which rescales on resize.
        int scale = mc.getWindow().getGuiScale();
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = glfwKey(e.getKeyCode());
                if (key == MOD_MENU_KEY) {
                    openModMenuScreen(mc);
                } else if (key >= 0) {
                    mc.pressKey(key);
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() >= ' ' && e.getKeyChar() != 127) {
                    mc.typeChar(e.getKeyChar());
                }
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mc.mouse(0, (double) e.getX() / scale, (double) e.getY() / scale, e.getButton() - 1);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mc.mouse(1, (double) e.getX() / scale, (double) e.getY() / scale, 0);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mc.mouse(2, (double) e.getX() / scale, (double) e.getY() / scale, e.getButton() - 1);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                mc.scroll((double) e.getX() / scale, (double) e.getY() / scale, -e.getPreciseWheelRotation());
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        Frame window = new Frame("Minecraft (stand-in) with obsaren");
        window.add(canvas);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.pack();
        window.setVisible(true);
        canvas.requestFocus();
        mc.setPresenter(canvas::repaint);
    }

    /**
     * Only F1 to F12, letters, digits and the listed keys are passed on; any other key gives -1
     * and is dropped, so modifiers and Tab never reach the client.
     */
    private static int glfwKey(int awtKey) {
        if (awtKey >= KeyEvent.VK_F1 && awtKey <= KeyEvent.VK_F12) {
            return GLFW.GLFW_KEY_F1 + awtKey - KeyEvent.VK_F1;
        }
        if ((awtKey >= KeyEvent.VK_A && awtKey <= KeyEvent.VK_Z) || (awtKey >= KeyEvent.VK_0 && awtKey <= KeyEvent.VK_9)) {
            return awtKey;
        }
        return switch (awtKey) {
            case KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
            case KeyEvent.VK_ENTER -> GLFW.GLFW_KEY_ENTER;
            case KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE;
            case KeyEvent.VK_LEFT -> GLFW.GLFW_KEY_LEFT;
            case KeyEvent.VK_RIGHT -> GLFW.GLFW_KEY_RIGHT;
            case KeyEvent.VK_UP -> GLFW.GLFW_KEY_UP;
            case KeyEvent.VK_DOWN -> GLFW.GLFW_KEY_DOWN;
            default -> -1;
        };
    }
}
