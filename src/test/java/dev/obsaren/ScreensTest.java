/*
 * Drives the settings, hotkeys, chat list and capture-area screens on one shared client through
 * simulated clicks, key presses, scrolls and drags. It checks both the widget labels and what
 * reaches the settings file on disk. Because the client is shared, each test relies on reset to
 * restore the same config, key bindings and empty screen. Most checks read the file through
 * saved(), so they prove that a change was written out and not only held in memory.
 */
package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.obsaren.capture.RecordingController;
import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.CaptureAreaScreen;
import dev.obsaren.gui.ChatEditScreen;
import dev.obsaren.gui.ChatListScreen;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.SettingsScreen;
import dev.obsaren.telegram.ChatEntry;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import stubs.Launcher;

/** The [screens] jobs: settings, hotkeys, chats and the capture area, driven as a player would. */
class ScreensTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void launch() throws Exception {
        start(dir);
    }

    /**
     * Lets the tests run in any order. Every value a test changes is put back, Alice and Bob are
     * restored with Alice as the last chat, and each key mapping returns to its default. All of
     * this happens in one client task that ends with a save.
     */
    @BeforeEach
    void reset() throws Exception {
        configure(cfg -> {
            cfg.audioSource = TgConfig.AudioSource.NONE;
            cfg.cropMode = TgConfig.CropMode.CENTER;
            cfg.cropScale = 100;
            cfg.cropCenterX = 50;
            cfg.cropCenterY = 50;
            cfg.videoSize = 240;
            cfg.statusMode = TgConfig.StatusMode.HUD;
            cfg.statusCorner = TgConfig.StatusCorner.TOP_RIGHT;
            cfg.chats = new ArrayList<>(List.of(new ChatEntry("Alice", "100"), new ChatEntry("Bob", "200")));
            cfg.lastChatIndex = 0;
            for (KeyMapping mapping : ObsaRenClient.keyMappings()) {
                mapping.setKey(mapping.getDefaultKey());
            }
        });
        settle();
    }

    /**
     * Parses the settings file anew instead of using the live instance, so an assertion on it
     * fails if a change was only made in memory.
     */
    private static TgConfig saved() throws Exception {
        return new Gson().fromJson(Files.readString(gameDir.resolve("config/obsaren.json")), TgConfig.class);
    }

    private static void openSettings(String tab) throws Exception {
        // F9 is the default settings key. tab is the label of a tab button, or null to stay on the
        // tab the screen opens with.
        key(GLFW.GLFW_KEY_F9);
        waitForScreen(SettingsScreen.class);
        if (tab != null) {
            click(tab);
        }
    }

    /** Clicks a slider at {@code fraction} of its travel. */
    private static void slide(String labelStart, double fraction) throws Exception {
        AbstractWidget slider = widgets().stream().filter(w -> w.getMessage().getString().startsWith(labelStart))
                .findFirst().orElseThrow();
        // The travel leaves 4 units at each end. For a slider 150 wide at x 10, a fraction of 0.5
        // clicks at 10 + 4 + 0.5 × 142 = 85, while 0 and 1 land on the two extreme values.
        clickAt(slider.getX() + 4 + fraction * (slider.getWidth() - 8), slider.getY() + 10);
    }

    private static List<AbstractWidget> rowButtons(String label) throws Exception {
        // Sorted top to bottom, so for labels that repeat on every row, such as the arrows and X,
        // index 0 is the first row.
        return widgets().stream().filter(w -> w.getMessage().getString().equals(label))
                .sorted(Comparator.comparingInt(AbstractWidget::getY)).toList();
    }

    private static List<String> chatNames() {
        return TgConfig.get().chats.stream().map(ChatEntry::displayName).toList();
    }

    @Test
    void settingsOpenFromTheKeyOnlyOverNoScreenAndFromModMenuOverItsParent() throws Exception {
        openSettings(null);
        settle();
        // The press is registered and another screen opened in the same client task, so a screen
        // is already up when the press is read. The sleep then gives the client ticks in which the
        // key must not replace that screen.
        onClient(() -> {
            KeyMapping.click(GLFW.GLFW_KEY_F9);
            mc.gui.setScreen(new ChatListScreen(null));
            return null;
        });
        Thread.sleep(200);
        assertInstanceOf(ChatListScreen.class, screen());

        settle();
        Launcher.openModMenuScreen(mc);
        waitForScreen(SettingsScreen.class);
        // Opened without a parent, Done leaves no screen. Opened over a parent, Done must return
        // to that same instance.
        click("Done");
        assertNull(screen());
        Screen parent = new ChatListScreen(null);
        onClient(() -> {
            mc.gui.setScreen(new ModMenuIntegration().getModConfigScreenFactory().create(parent));
            return null;
        });
        assertInstanceOf(SettingsScreen.class, screen());
        click("Done");
        assertSame(parent, screen());
    }

    @Test
    void secretsAreMaskedUntilShownAndTypedTextIsKept() throws Exception {
        openSettings(null);
        replaceText(editBox(), "777:abc");
        // Each character is masked as one bullet: 7 for the token here, and 11 for the webhook
        // below.
        assertEquals("•••••••", editBox().shownText());
        click("Show");
        assertEquals("777:abc", editBox().shownText());
        // Switching tabs copies the token into the live config, and leaving for the chat list does
        // the same for the webhook. Done comes back to the Discord tab with the webhook still in
        // the box.
        click("Discord");
        assertEquals("777:abc", TgConfig.get().botToken);
        replaceText(editBox(), "http://hook");
        assertEquals("•••••••••••", editBox().shownText());
        click("Manage chats...");
        waitForScreen(ChatListScreen.class);
        assertEquals("http://hook", TgConfig.get().discordWebhookUrl);
        click("Done");
        assertEquals("http://hook", editBox().getValue());
        click("Telegram");
        assertEquals("777:abc", editBox().getValue());
        replaceText(editBox(), "888:def");
        // Escape closes settings and writes the last typed token to disk.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(screen());
        assertEquals("888:def", saved().botToken);
    }

    @Test
    void recordingTabRowsFollowTheChoicesAndEveryValueIsSaved() throws Exception {
        openSettings("Recording");
        assertFalse(labels().contains("Mic: Default"));
        // Audio cycles through None, Microphone and Game, and the mic rows show only for
        // Microphone. Four clicks here end on Microphone, so the volume slider is present to set.
        click("Audio: None");
        assertTrue(labels().containsAll(List.of("Audio: Microphone", "Mic: Default", "Mic volume: 100%")));
        click("Audio: Microphone");
        assertTrue(labels().contains("Audio: Game (experimental)"));
        assertFalse(labels().contains("Mic: Default"));
        click("Audio: Game (experimental)");
        click("Audio: None");
        slide("Mic volume:", 1);

        // Crop toggles between Square (CENTER) and Full view, and the area rows show only for
        // Square. Two clicks return to CENTER with those rows visible.
        click("Crop: Square");
        assertTrue(labels().contains("Crop: Full view"));
        assertFalse(labels().contains("Edit area..."));
        click("Crop: Full view");
        assertTrue(labels().containsAll(List.of("Crop: Square", "Edit area...", "Area size: 100%", "Dim outside: 40%")));
        // Area size 0 is the 30 % floor and size 0.5 gives 448 px. Quality at the far end saves
        // crf 35, which the label shows as 0 %.
        slide("Area size:", 0);
        slide("Dim outside:", 0);
        slide("Size:", 0.5);
        slide("FPS:", 1);
        slide("Max length:", 0);
        slide("Quality:", 1);
        assertTrue(labels().containsAll(List.of("Area size: 30%", "Dim outside: off", "Size: 448 px", "FPS: 60",
                "Max length: 5 s", "Quality: 0%", "Mic volume: 400%")), labels().toString());
        // Both toggles flip away from their reset values, so the local copy ends off and the
        // oversize action ends on SPLIT.
        click("Keep a local copy: On");
        click("Over the size cap: Compress");

        // Status mode toggles between HUD and Chat, and the corner row shows only for HUD. Two
        // clicks therefore return to HUD with the corner button back, and one corner click moves
        // it from top right to bottom right.
        click("Status messages: HUD");
        assertFalse(labels().contains("Corner: Top right"));
        click("Status messages: Chat");
        click("Corner: Top right");
        assertTrue(labels().contains("Corner: Bottom right"));
        // The HUD preview is drawn while settings are open, so its y position shows that the
        // bottom corner took effect.
        waitFor("preview", () -> drawn("Status messages show here") != null);
        assertEquals(347, drawn("Status messages show here").y());
        click("Open videos folder");
        assertTrue(Files.isDirectory(gameDir.resolve("screenshots/obsaren")));

        TgConfig saved = saved();
        assertEquals(TgConfig.AudioSource.MICROPHONE, saved.audioSource);
        assertEquals(TgConfig.CropMode.CENTER, saved.cropMode);
        assertEquals(List.of(400, 30, 0, 448, 60, 5, 35), List.of(saved.micVolume, saved.cropScale,
                saved.dimOutside, saved.videoSize, saved.fps, saved.maxSeconds, saved.crf));
        assertFalse(saved.keepLocalCopy);
        assertEquals(TgConfig.OversizeAction.SPLIT, saved.oversizeAction);
        assertEquals(TgConfig.StatusMode.HUD, saved.statusMode);
        assertEquals(TgConfig.StatusCorner.BOTTOM_RIGHT, saved.statusCorner);
    }

    @Test
    void hotkeysWaitForAKeyEscapeCancelsAndResetRestoresTheDefaults() throws Exception {
        openSettings("Hotkeys");
        // A click makes the binding wait for a key. Escape then only cancels the wait, and
        // settings stay open.
        click("Start / stop recording: F8");
        assertTrue(labels().contains("Start / stop recording: > press a key <"));
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(SettingsScreen.class, screen());
        click("Start / stop recording: F8");
        key(GLFW.GLFW_KEY_F7);
        assertTrue(labels().contains("Start / stop recording: F7"));
        // A new binding is written to options.txt at once: F7 is saved as 296, and after the reset
        // F8 is saved as 297.
        assertTrue(Files.readAllLines(gameDir.resolve("options.txt")).contains("key_key.obsaren.record:296"));
        click("Reset to defaults");
        assertTrue(labels().containsAll(List.of("Start / stop recording: F8", "Cancel recording: F10",
                "Open settings: F9")));
        assertTrue(Files.readAllLines(gameDir.resolve("options.txt")).contains("key_key.obsaren.record:297"));

        // After rebinding to F7 and closing the screen, F7 itself must start a recording and F10
        // must cancel it.
        click("Start / stop recording: F8");
        key(GLFW.GLFW_KEY_F7);
        settle();
        key(GLFW.GLFW_KEY_F7);
        waitFor("a recording", () -> RecordingController.get().state() != RecordingController.State.IDLE);
        key(GLFW.GLFW_KEY_F10);
        waitFor("idle", () -> RecordingController.get().state() == RecordingController.State.IDLE);
    }

    @Test
    void chatsAreAddedEditedMovedAndDeletedWithTheLastChatFollowing() throws Exception {
        onClient(() -> {
            mc.gui.setScreen(new ChatListScreen(null));
            return null;
        });
        click("Add chat");
        waitForScreen(ChatEditScreen.class);
        List<EditBox> boxes = widgets().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
        replaceText(boxes.get(0), "Carol");
        // Save refuses a chat with a name but no id: the editor stays open and the list stays at
        // two. Once the id is typed into the same editor, Save appends Carol.
        click("Save");
        assertInstanceOf(ChatEditScreen.class, screen());
        assertEquals(2, TgConfig.get().chats.size());
        replaceText(boxes.get(1), "300");
        click("Save");
        assertEquals(List.of("Alice", "Bob", "Carol"), chatNames());

        // Clicking a chat's name opens its editor, where Cancel discards the rename and Save keeps
        // it.
        click("Carol");
        replaceText(editBox(), "Caroline");
        click("Cancel");
        assertEquals(List.of("Alice", "Bob", "Carol"), chatNames());
        click("Carol");
        replaceText(editBox(), "Caroline");
        click("Save");
        assertEquals(List.of("Alice", "Bob", "Caroline"), chatNames());

        // The last chat index follows the chat it pointed at. Alice moves from 0 to 1, then to 2
        // when Caroline is moved above her.
        click(rowButtons("▼").get(0));
        assertEquals(List.of("Bob", "Alice", "Caroline"), chatNames());
        assertEquals(1, TgConfig.get().lastChatIndex);
        click(rowButtons("▲").get(2));
        assertEquals(List.of("Bob", "Caroline", "Alice"), chatNames());
        assertEquals(2, TgConfig.get().lastChatIndex);
        // Deleting Alice, who is the last chat, leaves no last chat, which is saved as -1.
        click(rowButtons("X").get(2));
        assertEquals(List.of("Bob", "Caroline"), chatNames());
        assertEquals(-1, saved().lastChatIndex);
        assertEquals(2, saved().chats.size());
    }

    @Test
    void captureAreaMovesResizesNudgesAndResetsAndTheRecordingFollows() throws Exception {
        openSettings("Recording");
        click("Edit area...");
        waitForScreen(CaptureAreaScreen.class);
        // The editor maps the 640 × 360 GUI to percent, so a click at (40, 40) gives 40/640 ≈ 6 %
        // and 40/360 ≈ 11 %.
        clickAt(40, 40);
        assertEquals(List.of(6, 11), List.of(saved().cropCenterX, saved().cropCenterY));
        // Each scroll down shrinks the area by 5, stopping at 30 %. Twenty steps reach that floor,
        // and one step up gives 35.
        for (int i = 0; i < 20; i++) {
            mc.scroll(320, 180, -1);
        }
        onClient(() -> null);
        assertEquals(30, saved().cropScale);
        mc.scroll(320, 180, 1);
        onClient(() -> null);
        assertEquals(35, saved().cropScale);
        click("Reset");
        assertEquals(List.of(50, 50, 100), List.of(saved().cropCenterX, saved().cropCenterY, saved().cropScale));

        // Ten steps take the scale from 100 to 50, which is a frame of 180 units on the 360-unit
        // height.
        for (int i = 0; i < 10; i++) {
            mc.scroll(320, 180, -1);
        }
        // Drag the 180-unit frame by its middle, 64 units (10 %) to the right.
        mc.mouse(0, 320, 180, 0);
        mc.mouse(1, 352, 180, 0);
        mc.mouse(1, 384, 180, 0);
        mc.mouse(2, 384, 180, 0);
        onClient(() -> null);
        assertEquals(List.of(60, 50, 50), List.of(saved().cropCenterX, saved().cropCenterY, saved().cropScale));
        // Each arrow key nudges the centre by 2 percent, and up lowers y. The two opposite keys
        // then put the centre back at 60, 50.
        key(GLFW.GLFW_KEY_RIGHT);
        key(GLFW.GLFW_KEY_UP);
        assertEquals(List.of(62, 48), List.of(saved().cropCenterX, saved().cropCenterY));
        key(GLFW.GLFW_KEY_LEFT);
        key(GLFW.GLFW_KEY_DOWN);
        click("Done");
        assertInstanceOf(SettingsScreen.class, screen());

        settle();
        key(GLFW.GLFW_KEY_F8);
        waitFor("recording", () -> RecordingController.get().state() == RecordingController.State.RECORDING);
        // The HUD frame's left border now lies at 294 GUI units, where the scene is lightened.
        int[] px = onClient(() -> new int[]{mc.frame().getRGB(585, 360),
                mc.gameRenderer.mainRenderTarget().image().getRGB(585, 360)});
        assertTrue(new Color(px[0]).getRed() > new Color(px[1]).getRed() + 30);
        Thread.sleep(800);
        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        BufferedImage frame = middleFrame(recordings().get(0), 240);
        // The centre at 60 % of the scene's width: red 153 of 255.
        Color centre = new Color(frame.getRGB(120, 120));
        assertTrue(Math.abs(centre.getRed() - 153) < 24 && Math.abs(centre.getGreen() - 128) < 24, centre.toString());
    }
}
