package dev.obsaren;

import com.mojang.blaze3d.platform.InputConstants;

import dev.obsaren.capture.RecordingController;
import dev.obsaren.capture.VideoEncoder;
import dev.obsaren.capture.audio.GameAudioSource;
import dev.obsaren.config.TgConfig;
import dev.obsaren.gui.RecordingHud;
import dev.obsaren.gui.SettingsScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side entry point for the Telegram Circles mod.
 */
public class ObsaRenClient implements ClientModInitializer {

    /** Mod id used as the namespace of all our resources. */
    public static final String MOD_ID = "obsaren";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static KeyMapping recordKey;
    private static KeyMapping cancelKey;
    private static KeyMapping settingsKey;

    /** All keybindings, for the options/controls screens. */
    public static KeyMapping[] keyMappings() {
        return new KeyMapping[]{
                recordKey, cancelKey, settingsKey
        };
    }

    @Override
    public void onInitializeClient() {
        // Runs before the warm-ups and key registration, so everything after this line sees a
        // loaded config.
        TgConfig.get(); // load/create the config file at startup
        VideoEncoder.warmUp(); // warm up the encoder before any recording starts
        GameAudioSource.warmUp(); // warm up game audio capture before any recording starts

        // Rebindable controls: F8 starts/stops a recording (default), F10 cancels it, F9
        // opens settings.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        recordKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.obsaren.record", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, category));
        cancelKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.obsaren.cancel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F10, category));
        settingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.obsaren.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, category));

        // This handler runs on the client thread, the same thread that receives the controller's
        // Minecraft.execute callbacks.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The while loop consumes every press queued since the last tick. Two record presses
            // in one tick therefore start a recording and then cancel it.
            while (recordKey.consumeClick()) {
                RecordingController.get().toggle();
            }
            while (cancelKey.consumeClick()) {
                RecordingController.get().cancel();
            }
            // Drained even when a screen is open, so presses made over a screen are dropped rather
            // than replayed later.
            while (settingsKey.consumeClick()) {
                // Never replace an open screen.
                if (client.gui.screen() == null) {
                    // Opened with no parent, because this branch only runs when no screen is
                    // showing.
                    client.gui.setScreen(new SettingsScreen(null));
                }
            }
        });

        // Added last, so the recording indicator draws over the other HUD elements.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "recording_hud"),
                new RecordingHud());

        LOGGER.info("[{}] Telegram Circles initialized", MOD_ID);
    }
}
