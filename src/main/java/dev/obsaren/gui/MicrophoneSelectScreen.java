/*
 * Lists input device names from MicAudioSource under a default entry and stores the choice in
 * TgConfig.microphoneDevice, saving immediately. The device list is read once when the screen is
 * constructed and again only on refresh. The visible window of up to seven rows starts at
 * scrollOffset. Every scroll, refresh or selection calls rebuildWidgets, which re-runs init with
 * the current fields. Back returns to the parent screen.
 */
package dev.obsaren.gui;

import dev.obsaren.capture.audio.MicAudioSource;
import dev.obsaren.config.TgConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the user pick the microphone input device. An empty selection means
 * the default device. The list scrolls when there are more devices than fit.
 */
public class MicrophoneSelectScreen extends Screen {

    private final Screen parent;
    /**
     * A snapshot taken at construction. Only the refresh button replaces it.
     */
    private List<String> devices;
    /**
     * Index of the first device row shown. The arrow handlers keep it between 0 and size -
     * VISIBLE_ROWS, and it survives rebuilds because it is a field.
     */
    private int scrollOffset;
    private static final int VISIBLE_ROWS = 7;

    public MicrophoneSelectScreen(Screen parent) {
        super(Component.translatable("obsaren.screen.microphone"));
        this.parent = parent;
        this.devices = MicAudioSource.availableDeviceNames();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int y = 48;
        String selected = TgConfig.get().microphoneDevice;

        // The default entry stores an empty string and is marked selected whenever the saved name
        // is blank.
        addRenderableWidget(Button.builder(entryLabel(
                Component.translatable("obsaren.microphone.default").getString(), selected.isBlank()),
                b -> choose("")).bounds(centerX - 130, y, 260, 20).build());
        y += 24;

        // Shows at most seven devices starting at scrollOffset: with 10 devices and offset 3, rows
        // 3 through 9 appear.
        int end = Math.min(devices.size(), scrollOffset + VISIBLE_ROWS);
        for (int i = scrollOffset; i < end; i++, y += 24) {
            String device = devices.get(i);
            addRenderableWidget(Button.builder(
                    entryLabel(device, device.equals(selected)),
                    b -> choose(device)).bounds(centerX - 130, y, 260, 20).build());
        }

        // The arrows appear only with more than seven devices, beside the first two device rows at
        // y 72 and 96. Each arrow is disabled at its end of the range.
        if (devices.size() > VISIBLE_ROWS) {
            Button up = this.addRenderableWidget(Button.builder(
                    Component.literal("▲"), b -> {
                scrollOffset = Math.max(0, scrollOffset - 1);
                rebuildWidgets();
            }).bounds(centerX + 136, 72, 20, 20).build());
            up.active = scrollOffset > 0;
            Button down = this.addRenderableWidget(Button.builder(
                    Component.literal("▼"), b -> {
                scrollOffset = Math.min(devices.size() - VISIBLE_ROWS, scrollOffset + 1);
                rebuildWidgets();
            }).bounds(centerX + 136, 96, 20, 20).build());
            down.active = scrollOffset < devices.size() - VISIBLE_ROWS;
        }

        this.addRenderableWidget(Button.builder(Component.translatable("obsaren.button.refresh_devices"),
                b -> {
                    // The offset resets to 0 because the new list may be shorter than the old one.
                    devices = MicAudioSource.availableDeviceNames();
                    scrollOffset = 0;
                    rebuildWidgets();
                }).bounds(centerX - 130, this.height - 32, 127, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                b -> onClose()).bounds(centerX + 3, this.height - 32, 127, 20).build());
    }

    private Component entryLabel(String name, boolean selected) {
        // Names longer than 38 characters are cut to 35 plus "...", so the shown text never
        // exceeds 38 characters.
        String shown = name.length() > 38 ? name.substring(0, 35) + "..." : name;
        return selected
                ? Component.literal("✔ " + shown).withStyle(ChatFormatting.GREEN)
                : Component.literal(shown);
    }

    /**
     * Rebuilding after saving moves the check mark to the new choice.
     */
    private void choose(String device) {
        TgConfig cfg = TgConfig.get();
        cfg.microphoneDevice = device;
        cfg.save();
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        // The empty-list notice sits at y 90, in the area where device rows would be.
        if (devices.isEmpty()) {
            guiGraphics.centeredText(this.font, Component.translatable("obsaren.microphone.none_found")
                    .withStyle(ChatFormatting.GRAY), this.width / 2, 90, 0xFFAAAAAA);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        this.minecraft.gui.setScreen(parent);
    }
}
