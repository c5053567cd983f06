package dev.obsaren.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.obsaren.ObsaRenClient;
import dev.obsaren.telegram.ChatEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, stored as obsaren.json in the config directory. One instance is loaded on
 * the first {@link #get()}; every screen edits its fields and calls {@link #save()}.
 */
public class TgConfig {
    public enum CropMode { FULL, CENTER }

    public enum AudioSource { NONE, MICROPHONE, GAME_EXPERIMENTAL }

    public enum OversizeAction { COMPRESS, SPLIT }

    public enum StatusMode { HUD, CHAT }

    public enum StatusCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TgConfig instance;

    public String botToken = "";
    /** Where the Bot API is reached, so that a run can point the mod at another server. */
    public String telegramApiUrl = "https://api.telegram.org";
    public String discordWebhookUrl = "";
    public List<ChatEntry> chats = new ArrayList<>();
    public int lastChatIndex = -1;

    // Defaults stay inside the ranges of the sliders in SettingsScreen.
    public CropMode cropMode = CropMode.CENTER;
    public int cropScale = 100;
    public int cropCenterX = 50;
    public int cropCenterY = 50;
    public AudioSource audioSource = AudioSource.MICROPHONE;
    public String microphoneDevice = "";
    public int micVolume = 100;
    public int videoSize = 384;
    public int fps = 30;
    public int crf = 23;
    public int maxSeconds = 60;
    public int dimOutside = 40;
    public boolean keepLocalCopy = true;
    public OversizeAction oversizeAction = OversizeAction.COMPRESS;
    public StatusMode statusMode = StatusMode.HUD;
    public StatusCorner statusCorner = StatusCorner.TOP_RIGHT;

    public static synchronized TgConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("obsaren.json");
    }

    private static TgConfig load() {
        Path file = file();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                TgConfig loaded = GSON.fromJson(reader, TgConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception e) {
                // A broken file is replaced by the defaults rather than stopping the game.
                ObsaRenClient.LOGGER.warn("[obsaren] Could not read {}, using defaults: {}", file, e.getMessage());
            }
        }
        TgConfig defaults = new TgConfig();
        defaults.save();
        return defaults;
    }

    public synchronized void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ObsaRenClient.LOGGER.error("[obsaren] Could not save {}", file, e);
        }
    }

    public boolean botConfigured() {
        return botToken != null && !botToken.isBlank();
    }

    public boolean discordConfigured() {
        return discordWebhookUrl != null && !discordWebhookUrl.isBlank();
    }
}
