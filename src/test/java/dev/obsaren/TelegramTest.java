/*
 * Tests the Telegram jobs end to end: a local Bot API server, started once, stores each note it
 * receives in a folder per chat and writes its JSON answer next to the note. The client is started
 * once on a game folder inside the temp directory. Before each test the config is reset and the
 * received notes, recordings and screenshots are deleted. Each test drives the client by keys,
 * clicks and typed text, then polls until notes, files or drawn texts appear. The helpers read
 * back what the server and the game wrote.
 */
package dev.obsaren;

import static dev.obsaren.TestClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.ChatSelectScreen;
import dev.obsaren.gui.SettingsScreen;
import dev.obsaren.telegram.ChatEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import stubs.TelegramBotApiServer;

/** The [telegram] jobs, against the stand-in Bot API server. */
class TelegramTest {
    private static final String TOKEN = "123:abc";
    /**
     * 12 MiB, or 12,582,912 bytes: every sent note or part must stay under it, and the big test
     * video must be over it.
     */
    private static final long CAP = 12L * 1024 * 1024;
    @TempDir
    static Path dir;
    private static Path received;
    private static String apiUrl;
    private static Path small;

    @BeforeAll
    static void launch() throws Exception {
        // Resolved before the server starts because the server is given this folder to write into.
        received = dir.resolve("telegram");
        // Port 0 lets the system pick a free port, so the URL below is built from the port the
        // server actually bound.
        HttpServer server = TelegramBotApiServer.start(0, TOKEN, "obsaren_test_bot", received);
        apiUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        start(dir.resolve("game"));
        // Shared by most tests as the file offered in the chat picker.
        small = noiseVideo(dir.resolve("small.mp4"), 2);
    }

    @BeforeEach
    void reset() throws Exception {
        configure(cfg -> {
            cfg.botToken = TOKEN;
            cfg.telegramApiUrl = apiUrl;
            cfg.chats = new ArrayList<>(List.of(new ChatEntry("Alice", "100"), new ChatEntry("", "@BobChan")));
            // Index 1 is @BobChan, so after a recording the quick send button names that chat.
            cfg.lastChatIndex = 1;
            cfg.keepLocalCopy = true;
            cfg.oversizeAction = TgConfig.OversizeAction.COMPRESS;
            cfg.audioSource = TgConfig.AudioSource.NONE;
            cfg.videoSize = 240;
        });
        // Clearing these folders makes the note counts and the archive counts in each test start
        // from zero.
        deleteTree(received);
        deleteTree(gameDir.resolve("obsaren"));
        deleteTree(gameDir.resolve("screenshots"));
        settle();
    }

    /** The notes the server stored for a chat, in the order they arrived. */
    static List<Path> notes(String chatId) throws Exception {
        Path chat = received.resolve(chatId);
        // A chat that has received nothing has no folder yet, which counts as zero notes, so
        // polling just goes on.
        if (!Files.isDirectory(chat)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(chat)) {
            // The answer is written after the note, so a note with an answer is complete.
            return files.filter(p -> p.toString().endsWith(".mp4.json"))
                    .map(p -> Path.of(p.toString().replaceFirst("\\.json$", "")))
                    .sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getFileName().toString().split("-")[0])))
                    .toList();
        }
    }

    /** How many recordings were kept as local copies. */
    static long archived() throws Exception {
        Path dir = gameDir.resolve("screenshots/obsaren");
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    static JsonObject answer(Path note) throws Exception {
        // The answer sits beside the note, at the note's path plus ".json".
        return JsonParser.parseString(Files.readString(Path.of(note + ".json"))).getAsJsonObject();
    }

    static void waitForNotes(String chatId, int count) throws InterruptedException {
        waitFor(count + " notes for " + chatId, () -> {
            try {
                return notes(chatId).size() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void checkShowsTheBotNameTheServersErrorOrThatNoTokenIsSet() throws Exception {
        key(GLFW.GLFW_KEY_F9);
        waitForScreen(SettingsScreen.class);
        EditBox token = editBox();
        // A wrong token, then the right one, then an empty one, each checked in turn to show all
        // three messages.
        replaceText(token, "999:wrong");
        click("Check");
        waitFor("refusal", () -> drawn("Token rejected: Unauthorized") != null);
        replaceText(token, TOKEN);
        click("Check");
        waitFor("bot name", () -> drawn("Bot: @obsaren_test_bot") != null);
        replaceText(token, "");
        click("Check");
        waitFor("no token", () -> drawn("Enter a token first") != null);
    }

    @Test
    void aRecordingGoesToTheLastChatWithItsDurationAndLength() throws Exception {
        key(GLFW.GLFW_KEY_F8);
        // Waits until "Starting..." has been seen and is gone again, so the recording is really
        // running before the timed wait.
        waitFor("recording", () -> drawn("Starting...") == null && SEEN.contains("Starting..."));
        // Records for 1.5 s so the reported duration is at least one second.
        Thread.sleep(1500);
        key(GLFW.GLFW_KEY_F8);
        waitForScreen(ChatSelectScreen.class);
        click("Send to @BobChan");
        waitForNotes("@BobChan", 1);
        JsonObject note = answer(notes("@BobChan").get(0)).getAsJsonObject("video_note");
        assertTrue(note.get("duration").getAsInt() >= 1);
        // The note's length matches the configured video size of 240.
        assertEquals(240, note.get("length").getAsInt());
        waitForSeen("Sent to @BobChan");
        // Kept as a local copy: moved out of the recordings folder.
        waitFor("archived", () -> Files.isDirectory(gameDir.resolve("screenshots/obsaren")));
        assertEquals(0, recordings().size());
        assertEquals(1, archived());
    }

    @Test
    void sendsToAListedChatOrToATypedId() throws Exception {
        picker(small, "a.mp4");
        click("Alice");
        waitForNotes("100", 1);
        // Equal sizes show the small file was sent without re-encoding.
        assertEquals(Files.size(small), Files.size(notes("100").get(0)));

        picker(small, "b.mp4");
        EditBox id = editBox();
        click("Send");
        // Sending with an empty id box leaves the chat screen open.
        assertInstanceOf(ChatSelectScreen.class, screen());
        replaceText(id, "555");
        click("Send");
        waitForNotes("555", 1);
        assertEquals(3, TgConfig.get().chats.size());
        // The typed id is added as a third chat and becomes the last one used.
        assertEquals(2, TgConfig.get().lastChatIndex);

        picker(small, "c.mp4");
        id = editBox();
        // A lower-case id still reaches the existing @BobChan folder, and no chat is added.
        replaceText(id, "@bobchan");
        click("Send");
        waitForNotes("@BobChan", 1);
        assertEquals(3, TgConfig.get().chats.size());
    }

    @Test
    void withoutATokenItSaysSoAndOpensSettings() throws Exception {
        configure(cfg -> cfg.botToken = "");
        Path file = picker(small, "d.mp4");
        click("Alice");
        waitForSeen("No bot token set: add one in Settings");
        assertInstanceOf(SettingsScreen.class, screen());
        // With no token, the picked recording is left where it was.
        assertTrue(Files.exists(file));
    }

    @Test
    void withoutALocalCopyTheSentRecordingIsDeletedAndAFailureKeepsIt() throws Exception {
        configure(cfg -> cfg.keepLocalCopy = false);
        Path sent = picker(small, "e.mp4");
        long archivedBefore = archived();
        click("Alice");
        waitForNotes("100", 1);
        waitFor("deleted", () -> Files.notExists(sent));
        // Without a local copy, the sent file is deleted and nothing is archived.
        assertEquals(archivedBefore, archived());

        configure(cfg -> cfg.botToken = "999:wrong");
        Path failed = picker(small, "f.mp4");
        click("Alice");
        waitForSeen("Send failed: Unauthorized");
        waitForScreen(ChatSelectScreen.class);
        // A rejected send reopens the chat screen and keeps the file.
        assertTrue(Files.exists(failed));
    }

    @Test
    void anOversizeRecordingIsCompressedOrSplitUnderTheCap() throws Exception {
        Path big = noiseVideo(dir.resolve("big.mp4"), 24);
        assertTrue(Files.size(big) > CAP, "the test video must be over the cap");
        Path compressed = picker(big, "g.mp4");
        click("Alice");
        waitForNotes("100", 1);
        assertTrue(Files.size(notes("100").get(0)) < CAP);
        // With local copies on, the original is moved out of the recordings folder after sending.
        waitFor("archived", () -> Files.notExists(compressed));
        assertEquals(0, recordings().size());

        // Past the note's 60 s cap only the first 59.8 s are kept, and the whole budget goes to them.
        picker(noiseVideo(dir.resolve("long.mp4"), 120, 1), "l.mp4");
        click("Alice");
        waitForNotes("100", 2);
        long fitted = Files.size(notes("100").get(1));
        // The lower bound is three quarters of the cap, or 9,437,184 bytes, so the trimmed clip
        // has to use most of the budget.
        assertTrue(fitted < CAP && fitted > CAP * 3 / 4, "fitted size " + fitted);

        configure(cfg -> cfg.oversizeAction = TgConfig.OversizeAction.SPLIT);
        picker(big, "h.mp4");
        click("Alice");
        waitForSeen("Sent 2 parts to Alice");
        // Notes 0 and 1 came from the two sends earlier in this test, so the split parts are
        // entries 2 and 3.
        List<Path> parts = notes("100").subList(2, 4);
        assertTrue(parts.get(0).getFileName().toString().endsWith("h-part1.mp4"));
        assertTrue(parts.get(1).getFileName().toString().endsWith("h-part2.mp4"));
        for (Path part : parts) {
            assertTrue(Files.size(part) < CAP);
        }
        // The split parts are removed from the recordings folder after sending.
        waitFor("parts removed", () -> {
            try {
                return recordings().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }
}
