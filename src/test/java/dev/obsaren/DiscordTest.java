package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.SettingsScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import stubs.DiscordWebhookServer;

/** The [discord] jobs, against the stand-in webhook server. */
class DiscordTest {
    private static final long CAP = 10L * 1024 * 1024;
    @TempDir
    static Path dir;
    private static Path received;
    private static String url;
    private static Path small;

    @BeforeAll
    static void launch() throws Exception {
        received = dir.resolve("discord");
        HttpServer server = DiscordWebhookServer.start(0, "42", "hook", received);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/webhooks/42/hook";
        start(dir.resolve("game"));
        small = noiseVideo(dir.resolve("small.mp4"), 2);
    }

    @BeforeEach
    void reset() throws Exception {
        configure(cfg -> {
            cfg.discordWebhookUrl = url;
            cfg.keepLocalCopy = true;
            cfg.oversizeAction = TgConfig.OversizeAction.COMPRESS;
        });
        deleteTree(received);
        deleteTree(gameDir.resolve("obsaren"));
        deleteTree(gameDir.resolve("screenshots"));
        settle();
    }

    /** The files the webhook stored, in the order they arrived. */
    static List<Path> uploads() throws Exception {
        try (Stream<Path> files = Files.list(received)) {
            return files.sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getFileName().toString().split("-")[0])))
                    .toList();
        }
    }

    /** The names of the uploads, without the server's numbering. */
    static List<String> uploadNames() throws Exception {
        return uploads().stream().map(p -> p.getFileName().toString().replaceFirst("^\\d+-", "")).toList();
    }

    @Test
    void testWebhookShowsOkTheServersMessageOrMissing() throws Exception {
        key(GLFW.GLFW_KEY_F9);
        waitForScreen(SettingsScreen.class);
        click("Discord");
        replaceText(editBox(), url);
        click("Test webhook");
        waitFor("ok", () -> drawn("Webhook works") != null);
        replaceText(editBox(), url.replace("/hook", "/nope"));
        click("Test webhook");
        waitFor("refusal", () -> drawn("Webhook failed: Invalid Webhook Token") != null);
        replaceText(editBox(), "");
        click("Test webhook");
        waitFor("missing", () -> mc.frameTexts().stream().anyMatch(d -> d.text().equals("No webhook set") && d.y() == 136));
    }

    @Test
    void sendToDiscordShowsOnlyWithAWebhookAndSendsTheFileAsItIs() throws Exception {
        configure(cfg -> cfg.discordWebhookUrl = "");
        picker(small, "a.mp4");
        assertFalse(labels().contains("Send to Discord"));
        configure(cfg -> cfg.discordWebhookUrl = url);
        Path file = picker(small, "b.mp4");
        click("Send to Discord");
        waitForSeen("Sent to Discord");
        assertEquals(List.of("b.mp4"), uploadNames());
        assertEquals(Files.size(small), Files.size(uploads().get(0)));
        waitFor("archived", () -> Files.notExists(file) && Files.isDirectory(gameDir.resolve("screenshots/obsaren")));
    }

    @Test
    void aLargerFileIsCompressedOrSplitAndTheRecordingDeleted() throws Exception {
        configure(cfg -> cfg.keepLocalCopy = false);
        Path big = noiseVideo(dir.resolve("big.mp4"), 24);
        Path compressed = picker(big, "c.mp4");
        click("Send to Discord");
        waitForSeen("Sent to Discord");
        assertEquals(List.of("c-fit.mp4"), uploadNames());
        assertTrue(Files.size(uploads().get(0)) < CAP);
        waitFor("deleted", () -> Files.notExists(compressed));

        configure(cfg -> cfg.oversizeAction = TgConfig.OversizeAction.SPLIT);
        picker(big, "d.mp4");
        click("Send to Discord");
        waitFor("parts sent", () -> SEEN.stream().anyMatch(t -> t.matches("Sent \\d parts to Discord")));
        List<String> names = uploadNames();
        assertTrue(names.size() >= 3);
        for (int i = 1; i < names.size(); i++) {
            assertEquals("d-part" + i + ".mp4", names.get(i));
        }
        for (Path part : uploads()) {
            assertTrue(Files.size(part) < CAP);
        }
        waitFor("all removed", () -> {
            try {
                return recordings().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(Files.exists(gameDir.resolve("screenshots/obsaren")));
    }

    @Test
    void aRefusedSendSaysWhyAndReopensThePickerWithTheFileKept() throws Exception {
        configure(cfg -> cfg.discordWebhookUrl = url.replace("/hook", "/nope"));
        Path file = picker(small, "e.mp4");
        click("Send to Discord");
        waitForSeen("Send failed: Invalid Webhook Token");
        waitForScreen(ChatSelectScreen.class);
        assertTrue(Files.exists(file));
    }
}
