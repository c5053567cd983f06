/*
 * Writes a settings file and a key binding into an empty game folder before the client starts. It
 * then checks that the loaded values, the default for a missing field and the rebound record key
 * all take effect, testing the key by starting and cancelling a real recording.
 */
package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.obsaren.capture.RecordingController;
import dev.obsaren.config.TgConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** A client started over the files that an earlier session saved. */
class RestartTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void launch() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The only chat has an empty name, so its display name falls back to the id "42". The file
        // leaves out fps, so its default can be checked.
        Files.writeString(dir.resolve("config/obsaren.json"), "{\"videoSize\": 448, \"cropMode\": \"FULL\","
                + " \"audioSource\": \"NONE\", \"statusCorner\": \"BOTTOM_LEFT\", \"chats\": [{\"name\": \"\", \"id\": \"42\"}]}");
        // 296 is the GLFW code for F7, which replaces the record key's default of F8.
        Files.writeString(dir.resolve("options.txt"), "key_key.obsaren.record:296\n");
        start(dir);
    }

    @Test
    void savedSettingsAndKeyBindingsHoldAfterARestart() throws Exception {
        TgConfig cfg = TgConfig.get();
        assertEquals(448, cfg.videoSize);
        assertEquals(TgConfig.CropMode.FULL, cfg.cropMode);
        assertEquals(TgConfig.StatusCorner.BOTTOM_LEFT, cfg.statusCorner);
        assertEquals("42", cfg.chats.get(0).displayName());
        // A setting the file does not name keeps its default.
        assertEquals(30, cfg.fps);

        assertEquals(GLFW.GLFW_KEY_F7, ObsaRenClient.keyMappings()[0].getKey().getValue());
        key(GLFW.GLFW_KEY_F7);
        waitFor("a recording", () -> RecordingController.get().state() != RecordingController.State.IDLE);
        // F10 is the default cancel key, and it returns the controller to IDLE.
        key(GLFW.GLFW_KEY_F10);
        waitFor("idle", () -> RecordingController.get().state() == RecordingController.State.IDLE);
    }
}
