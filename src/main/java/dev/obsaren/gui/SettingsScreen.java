/*
 * Builds a four-tab settings screen for the mod's Telegram, Discord, recording and hotkey options,
 * reading and writing the shared TgConfig instance returned by TgConfig.get(). Each init() builds
 * the tab row, the widgets of the current tab only, and two bottom buttons; switching tabs or
 * changing a setting that shows or hides rows calls rebuildWidgets(), which reruns init() with the
 * fields kept. Buttons and sliders save to config at once, while the two text boxes are saved by
 * saveFields() before any tab switch, check, test, screen change or close. Token and webhook
 * checks run asynchronously and report back on the client thread. Hotkey rebinding stores the
 * mapping in listening so that keyPressed() captures the next key.
 */
package dev.obsaren.gui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.obsaren.ObsaRenClient;
import dev.obsaren.config.TgConfig;
import dev.obsaren.discord.DiscordSender;
import dev.obsaren.gui.widget.IntSlider;
import dev.obsaren.telegram.BotApiSender;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class SettingsScreen extends Screen {

    /**
     * The constant order sets the order of the tab buttons and must match the translation keys
     * array in init(), which is indexed in parallel.
     */
    private enum Tab {TELEGRAM, DISCORD, RECORDING, HOTKEYS}

    private final Screen parent;
    /**
     * Read by init(), so it survives rebuildWidgets(); each new instance of the screen opens on
     * the Telegram tab.
     */
    private Tab tab = Tab.TELEGRAM;

    // ---- Telegram tab ----
    private EditBox botTokenBox;

    /**
     * Kept so the asynchronous token check can disable it while a request runs and re-enable it
     * when the result arrives.
     */
    private Button checkTokenButton;
    /**
     * Read by the token box formatter on every draw and kept across rebuilds, so the chosen
     * visibility stays after switching tabs.
     */
    private boolean tokenVisible = false;

    // ---- Discord tab ----
    private EditBox webhookBox;
    private boolean webhookVisible = false;
    private Button testWebhookButton;
    /**
     * Result of the last webhook test, drawn below the configured/missing line on the Discord tab.
     */
    private Component webhookStatus = Component.empty();

    // ---- Hotkeys tab ----
    private KeyMapping listening; // key whose rebind button waits for a keypress

    /**
     * Result of the last token check, drawn on the Telegram tab; it keeps its text across tab
     * switches.
     */
    private Component botStatus = Component.empty();

    // ---- Recording tab: dynamic row layout, since some rows are shown only for certain settings ----
    private int recordingSlot;
    /**
     * Set by advanceRecordingSlot() so the recording hint is drawn under the last occupied row.
     */
    private int recordingHintY;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("obsaren.screen.settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Horizontal centre; every widget is positioned relative to it, so the layout stays
        // centred at any window width.
        int cx = this.width / 2;
        Tab[] tabs = Tab.values();
        // Indexed in step with Tab.values(), so a new tab needs both a constant and a key at the
        // same position.
        String[] keys = {
                "obsaren.tab.telegram", "obsaren.tab.discord",
                "obsaren.tab.recording", "obsaren.tab.hotkeys"};

        // ---- Tab row ----
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            // Buttons are 63 wide and 65 apart starting at cx - 129, so the fourth ends at cx +
            // 129 (cx + 66 + 63), matching the divider drawn at y 55.
            Button b = this.addRenderableWidget(Button.builder(
                    Component.translatable(keys[i]),
                    btn -> switchTab(t)
            ).bounds(cx - 129 + i * 65, 30, 63, 20).build());
            // The button of the open tab is disabled, both to mark it and to stop a pointless
            // rebuild.
            b.active = tab != t;
        }

        switch (tab) {
            case TELEGRAM -> initTelegramTab(cx);
            case DISCORD -> initDiscordTab(cx);
            case RECORDING -> initRecordingTab(cx);
            case HOTKEYS -> initHotkeysTab(cx);
        }

        this.addRenderableWidget(Button.builder(
                        Component.translatable("obsaren.button.manage_chats"),
                        b -> {
                            // Stores the typed token or webhook first, because leaving this screen
                            // does not go through onClose().
                            saveFields();
                            this.minecraft.gui.setScreen(new ChatListScreen(this));
                        })
                .bounds(cx - 102, this.height - 56, 204, 20)
                .build());

        // Done goes through onClose(), so unsaved text fields are written before returning to the
        // parent.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(cx - 102, this.height - 32, 204, 20)
                .build());
    }

    private void switchTab(Tab newTab) {
        // Must run before tab changes, because saveFields() picks which box to read from the
        // current tab.
        saveFields();
        // A pending hotkey capture is dropped so a key pressed on another tab is not bound.
        listening = null;
        this.tab = newTab;
        // Reruns init(), which builds the widgets of the new tab.
        this.rebuildWidgets();
    }

    private void initTelegramTab(int cx) {
        TgConfig cfg = TgConfig.get();
        int y = 68;
        // The 112-wide box ends at cx + 10, leaving room for the two 42-wide buttons at cx + 14
        // and cx + 60.
        botTokenBox = new EditBox(this.font, cx - 102, y, 112, 18, Component.translatable("obsaren.field.bot_token"));
        botTokenBox.setMaxLength(80);
        botTokenBox.setValue(cfg.botToken);
        botTokenBox.setHint(Component.translatable("obsaren.field.bot_token"));
        botTokenBox.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.bot_token")));
        // When hidden, the text is replaced by one bullet per character, so the length and cursor
        // positions stay the same as the real text.
        botTokenBox.addFormatter((text, pos) -> tokenVisible
                ? FormattedCharSequence.forward(text, Style.EMPTY)
                : FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
        this.addRenderableWidget(botTokenBox);

        // Toggles visibility of the token text
        this.addRenderableWidget(Button.builder(
                Component.translatable(tokenVisible ? "obsaren.button.hide" : "obsaren.button.show"),
                b -> {
                    // Only the flag and the label change; the formatter reads the flag on the next
                    // draw, so no rebuild is needed.
                    tokenVisible = !tokenVisible;
                    b.setMessage(Component.translatable(tokenVisible ? "obsaren.button.hide" : "obsaren.button.show"));
                }
        ).bounds(cx + 14, y - 1, 42, 20).build());

        // Stored in a field so checkBotToken() can toggle its active state.
        checkTokenButton = this.addRenderableWidget(Button.builder(
                Component.translatable("obsaren.button.check"),
                b -> checkBotToken()
        ).bounds(cx + 60, y - 1, 42, 20).build());
    }

    private void checkBotToken() {
        // Whitespace is trimmed, the same way saveFields() stores it, so a token with stray spaces
        // is checked as saved.
        String token = botTokenBox.getValue().trim();
        // An empty token gets an error status without saving or sending any request.
        if (token.isEmpty()) {
            botStatus = Component.translatable("obsaren.status.no_token").withStyle(ChatFormatting.RED);
            return;
        }
        saveFields();
        botStatus = Component.translatable("obsaren.status.checking").withStyle(ChatFormatting.GRAY);
        // Disabled until the request finishes so repeated clicks cannot start overlapping checks.
        checkTokenButton.active = false;
        // whenComplete may run on a background thread, so the work is passed to Minecraft.execute
        // to touch widgets and status on the client thread.
        BotApiSender.checkToken(token).whenComplete((username, t) -> Minecraft.getInstance().execute(() -> {
            if (checkTokenButton != null)
                checkTokenButton.active = true;
            if (t == null) {
                botStatus = Component.translatable("obsaren.status.bot_ok", username).withStyle(ChatFormatting.GREEN);
            } else {
                // The reported exception is unwrapped one level when it has a cause, so the
                // message shown is the underlying error rather than the wrapper.
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                botStatus = Component.translatable("obsaren.status.bot_bad", cause.getMessage()).withStyle(ChatFormatting.RED);
            }
        }));
    }

    private void initDiscordTab(int cx) {
        TgConfig cfg = TgConfig.get();
        int y = 68;
        // The 156-wide box ends at cx + 54, leaving room for the 44-wide show/hide button at cx +
        // 58.
        webhookBox = new EditBox(this.font, cx - 102, y, 156, 18,
                Component.translatable("obsaren.field.discord_webhook"));
        webhookBox.setMaxLength(300);
        webhookBox.setValue(cfg.discordWebhookUrl);
        webhookBox.setHint(Component.translatable("obsaren.field.discord_webhook"));
        webhookBox.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.discord_webhook")));
        webhookBox.addFormatter((text, pos) -> webhookVisible
                ? FormattedCharSequence.forward(text, Style.EMPTY)
                : FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
        this.addRenderableWidget(webhookBox);

        this.addRenderableWidget(Button.builder(
                Component.translatable(webhookVisible ? "obsaren.button.hide" : "obsaren.button.show"),
                b -> {
                    // Same pattern as the token toggle: the formatter reads webhookVisible on each
                    // draw.
                    webhookVisible = !webhookVisible;
                    b.setMessage(Component.translatable(webhookVisible ? "obsaren.button.hide" : "obsaren.button.show"));
                }
        ).bounds(cx + 58, y - 1, 44, 20).build());

        // Moves to the next row, 26 below the box, for the full-width test button.
        y += 26;
        testWebhookButton = this.addRenderableWidget(Button.builder(
                Component.translatable("obsaren.button.test_webhook"),
                b -> testWebhook()
        ).bounds(cx - 102, y, 204, 20).build());
    }

    private void testWebhook() {
        // Saves first so discordConfigured() and the URL sent below both see what is typed in the
        // box, not the older stored value.
        saveFields();
        if (!TgConfig.get().discordConfigured()) {
            webhookStatus = Component.translatable("obsaren.status.discord_missing").withStyle(ChatFormatting.RED);
            return;
        }
        webhookStatus = Component.translatable("obsaren.status.checking").withStyle(ChatFormatting.GRAY);
        // Disabled while the test runs, re-enabled in the completion callback.
        testWebhookButton.active = false;
        DiscordSender.sendTest(TgConfig.get().discordWebhookUrl).whenComplete((v, t) -> Minecraft.getInstance().execute(() -> {
            if (testWebhookButton != null)
                testWebhookButton.active = true;
            if (t == null) {
                webhookStatus = Component.translatable("obsaren.status.webhook_ok").withStyle(ChatFormatting.GREEN);
            } else {
                // Unwraps one level of cause, as in the token check, to show the underlying error
                // message.
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                webhookStatus = Component.translatable("obsaren.status.webhook_bad", cause.getMessage()).withStyle(ChatFormatting.RED);
            }
        }));
    }

    /**
     * Two-column layout on the recording tab; x/y of the next free cell.
     */
    private int nextRecordingX(int cx) {
        // Even slots go to the left column at cx - 155, odd slots to the right at cx + 5; with
        // 150-wide widgets that leaves a 10 pixel gap. Slot 3 gives x = cx + 5.
        return cx - 155 + (recordingSlot % 2) * 160;
    }

    private int nextRecordingY() {
        // Two slots per row, rows 24 apart from y 68; slot 3 is in row 1, so y = 92.
        return 68 + (recordingSlot / 2) * 24;
    }

    /**
     * Must be called after placing the slot's widget. Pushes the hint below.
     */
    private void advanceRecordingSlot() {
        recordingSlot++;
        // After the increment recordingSlot counts placed widgets, and (slot + 1) / 2 rounds up to
        // the number of rows used. With 9 widgets that is 5 rows, so the hint sits at 68 + 120 + 4
        // = 192.
        recordingHintY = 68 + ((recordingSlot + 1) / 2) * 24 + 4;
    }

    private void initRecordingTab(int cx) {
        TgConfig cfg = TgConfig.get();
        // Reset on every init(), since each rebuild places all rows again from the first cell.
        recordingSlot = 0;

        Button audio = this.addRenderableWidget(Button.builder(audioLabel(), b -> {
            TgConfig c = TgConfig.get();
            // Cycles NONE, then MICROPHONE, then GAME_EXPERIMENTAL, then back to NONE.
            c.audioSource = switch (c.audioSource) {
                case NONE -> TgConfig.AudioSource.MICROPHONE;
                case MICROPHONE -> TgConfig.AudioSource.GAME_EXPERIMENTAL;
                case GAME_EXPERIMENTAL -> TgConfig.AudioSource.NONE;
            };
            c.save();
            // Rebuilding also refreshes this button's label, which is why setMessage is not called
            // here.
            this.rebuildWidgets(); // microphone rows appear/disappear
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build());
        audio.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.audio")));
        advanceRecordingSlot();

        // cfg was read at the start of this init(), so the rows match the setting as of this
        // build; each change triggers a new build.
        if (cfg.audioSource == TgConfig.AudioSource.MICROPHONE) {
            // The selector screen gets this screen as its parent to return to.
            Button mic = this.addRenderableWidget(Button.builder(microphoneLabel(),
                            b -> this.minecraft.gui.setScreen(new MicrophoneSelectScreen(this)))
                    .bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build());
            mic.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.microphone")));
            advanceRecordingSlot();

            // Like every slider on this tab, its callback writes the new value to the config and
            // saves at once.
            IntSlider micVolume = new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                    10, 400, 10, cfg.micVolume,
                    v -> Component.translatable("obsaren.slider.mic_volume", v),
                    v -> {
                        TgConfig.get().micVolume = v;
                        TgConfig.get().save();
                    });
            micVolume.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.mic_volume")));
            this.addRenderableWidget(micVolume);
            advanceRecordingSlot();
        }

        // Toggles between FULL and CENTER.
        Button crop = this.addRenderableWidget(Button.builder(cropLabel(), b -> {
            TgConfig c = TgConfig.get();
            c.cropMode = c.cropMode == TgConfig.CropMode.FULL
                    ? TgConfig.CropMode.CENTER : TgConfig.CropMode.FULL;
            c.save();
            b.setMessage(cropLabel());
            this.rebuildWidgets(); // capture area rows appear/disappear
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build());
        crop.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.crop")));
        advanceRecordingSlot();

        // Any mode other than FULL shows the area editor, zoom and dimming rows.
        if (cfg.cropMode != TgConfig.CropMode.FULL) {
            this.addRenderableWidget(Button.builder(Component.translatable("obsaren.button.edit_area"),
                            b -> this.minecraft.gui.setScreen(new CaptureAreaScreen(this)))
                    .bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build());
            advanceRecordingSlot();

            IntSlider zoom = new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                    30, 100, 5, cfg.cropScale,
                    v -> Component.translatable("obsaren.slider.crop_scale", v),
                    v -> {
                        TgConfig.get().cropScale = v;
                        TgConfig.get().save();
                    });
            zoom.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.crop_scale")));
            this.addRenderableWidget(zoom);
            advanceRecordingSlot();

            IntSlider dim = new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                    0, 80, 10, cfg.dimOutside,
                    v -> v == 0 ? Component.translatable("obsaren.slider.dim_off")
                            : Component.translatable("obsaren.slider.dim", v),
                    v -> {
                        TgConfig.get().dimOutside = v;
                        TgConfig.get().save();
                    });
            dim.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.dim")));
            this.addRenderableWidget(dim);
            advanceRecordingSlot();
        }

        this.addRenderableWidget(new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                240, 640, 16, cfg.videoSize,
                v -> Component.translatable("obsaren.slider.size", v),
                v -> {
                    TgConfig.get().videoSize = v;
                    TgConfig.get().save();
                }));
        advanceRecordingSlot();

        this.addRenderableWidget(new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                10, 60, 5, cfg.fps,
                v -> Component.translatable("obsaren.slider.fps", v),
                v -> {
                    TgConfig.get().fps = v;
                    TgConfig.get().save();
                }));
        advanceRecordingSlot();

        this.addRenderableWidget(new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                5, 60, 5, cfg.maxSeconds,
                v -> Component.translatable("obsaren.slider.max_seconds", v),
                v -> {
                    TgConfig.get().maxSeconds = v;
                    TgConfig.get().save();
                }));
        advanceRecordingSlot();

        IntSlider quality = new IntSlider(nextRecordingX(cx), nextRecordingY(), 150, 20,
                16, 35, 1, cfg.crf,
                v -> Component.translatable("obsaren.slider.quality", crfToPercent(v)),
                v -> {
                    TgConfig.get().crf = v;
                    TgConfig.get().save();
                });
        quality.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.quality")));
        this.addRenderableWidget(quality);
        advanceRecordingSlot();

        // No rows depend on this setting, so only the label is updated and no rebuild is needed.
        Button keepCopy = Button.builder(keepCopyLabel(), b -> {
            TgConfig c = TgConfig.get();
            c.keepLocalCopy = !c.keepLocalCopy;
            c.save();
            b.setMessage(keepCopyLabel());
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build();
        keepCopy.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.keep_copy")));
        this.addRenderableWidget(keepCopy);
        advanceRecordingSlot();

        Button oversize = Button.builder(oversizeLabel(), b -> {
            TgConfig c = TgConfig.get();
            // Toggles between COMPRESS and SPLIT; only the label changes afterwards.
            c.oversizeAction = c.oversizeAction == TgConfig.OversizeAction.COMPRESS
                    ? TgConfig.OversizeAction.SPLIT : TgConfig.OversizeAction.COMPRESS;
            c.save();
            b.setMessage(oversizeLabel());
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build();
        oversize.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.oversize")));
        this.addRenderableWidget(oversize);
        advanceRecordingSlot();

        Button folder = Button.builder(Component.translatable("obsaren.button.open_folder"), b -> {
            try {
                // The folder is gameDirectory/screenshots/obsaren. It is created first so that
                // opening it works before any video has been saved. Failures are only logged.
                java.nio.file.Path dir = this.minecraft.gameDirectory.toPath()
                        .resolve("screenshots").resolve("obsaren");
                java.nio.file.Files.createDirectories(dir);
                net.minecraft.util.Util.getPlatform().openPath(dir);
            } catch (Exception e) {
                ObsaRenClient.LOGGER.warn("[obsaren] Failed to open videos folder", e);
            }
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build();
        folder.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.open_folder")));
        this.addRenderableWidget(folder);
        advanceRecordingSlot();

        Button statusMode = Button.builder(statusModeLabel(), b -> {
            TgConfig c = TgConfig.get();
            // Toggles between HUD and CHAT; the corner row exists only in HUD mode, so the screen
            // is rebuilt.
            c.statusMode = c.statusMode == TgConfig.StatusMode.HUD
                    ? TgConfig.StatusMode.CHAT : TgConfig.StatusMode.HUD;
            c.save();
            this.rebuildWidgets(); // corner row appears/disappears
        }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build();
        statusMode.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.status_mode")));
        this.addRenderableWidget(statusMode);
        advanceRecordingSlot();

        if (cfg.statusMode == TgConfig.StatusMode.HUD) {
            Button corner = Button.builder(statusCornerLabel(), b -> {
                TgConfig c = TgConfig.get();
                // Cycles the corners clockwise, starting from top left.
                c.statusCorner = switch (c.statusCorner) {
                    case TOP_LEFT -> TgConfig.StatusCorner.TOP_RIGHT;
                    case TOP_RIGHT -> TgConfig.StatusCorner.BOTTOM_RIGHT;
                    case BOTTOM_RIGHT -> TgConfig.StatusCorner.BOTTOM_LEFT;
                    case BOTTOM_LEFT -> TgConfig.StatusCorner.TOP_LEFT;
                };
                c.save();
                b.setMessage(statusCornerLabel());
                // Shows a short preview through StatusOverlay so the new corner can be seen at
                // once.
                StatusOverlay.show(
                        Component.translatable("obsaren.status.preview")
                                .withStyle(ChatFormatting.GREEN), 2000);
            }).bounds(nextRecordingX(cx), nextRecordingY(), 150, 20).build();
            corner.setTooltip(Tooltip.create(Component.translatable("obsaren.tooltip.status_corner")));
            this.addRenderableWidget(corner);
            advanceRecordingSlot();
        }
    }

    /**
     * These label helpers read the config when called, so they must run after the value has been
     * changed to show the new state.
     */
    private static Component keepCopyLabel() {
        return Component.translatable("obsaren.button.keep_copy",
                Component.translatable(TgConfig.get().keepLocalCopy
                        ? "obsaren.value.on" : "obsaren.value.off"));
    }

    private static Component oversizeLabel() {
        return Component.translatable("obsaren.button.oversize",
                Component.translatable(TgConfig.get().oversizeAction == TgConfig.OversizeAction.COMPRESS
                        ? "obsaren.value.oversize.compress" : "obsaren.value.oversize.split"));
    }

    private static Component statusModeLabel() {
        return Component.translatable("obsaren.button.status_mode",
                Component.translatable(TgConfig.get().statusMode == TgConfig.StatusMode.HUD
                        ? "obsaren.value.status_hud" : "obsaren.value.status_chat"));
    }

    /**
     * The key is built from the enum constant name lowercased with Locale.ROOT, so TOP_LEFT maps
     * to obsaren.value.corner.top_left whatever the system locale; renaming a constant needs a
     * matching translation key.
     */
    private static Component statusCornerLabel() {
        return Component.translatable("obsaren.button.status_corner",
                Component.translatable("obsaren.value.corner."
                        + TgConfig.get().statusCorner.name().toLowerCase(java.util.Locale.ROOT)));
    }

    /**
     * CRF → approximate video quality in percent, for the slider label.
     */
    private static int crfToPercent(int crf) {
        // A linear mapping where CRF 35 gives 0 and CRF 16 gives 100; CRF 25 gives 100 * 10 / 19 =
        // 52.6, rounded to 53. Values outside 16 to 35 would fall below 0 or above 100.
        return Math.round(100f * (35 - crf) / 19f);
    }

    private void initHotkeysTab(int cx) {
        int y = 68;
        // One full-width button per mod key mapping, 24 pixels apart, followed by the reset button
        // 4 pixels further down.
        for (KeyMapping mapping : ObsaRenClient.keyMappings()) {
            this.addRenderableWidget(Button.builder(hotkeyLabel(mapping), b -> {
                // Marks this mapping as waiting for a key, and the rebuild redraws its label as
                // the press prompt.
                listening = mapping;
                this.rebuildWidgets();
            }).bounds(cx - 102, y, 204, 20).build());
            y += 24;
        }
        y += 4;
        this.addRenderableWidget(Button.builder(Component.translatable("obsaren.button.reset_keys"), b -> {
            for (KeyMapping mapping : ObsaRenClient.keyMappings()) {
                mapping.setKey(mapping.getDefaultKey());
            }
            // Rebuilds the key lookup after setKey so the new keys take effect, and options.save()
            // writes them to disk.
            KeyMapping.resetMapping();
            this.minecraft.options.save();
            this.rebuildWidgets();
        }).bounds(cx - 102, y, 204, 20).build());
    }

    private Component hotkeyLabel(KeyMapping mapping) {
        // Compared by identity, so only the exact mapping that was clicked shows the prompt.
        Component key = listening == mapping
                ? Component.translatable("obsaren.hotkey.press").withStyle(ChatFormatting.YELLOW)
                : mapping.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.AQUA);
        return Component.translatable(mapping.getName())
                .append(Component.literal(": "))
                .append(key);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While a capture is pending every key press is consumed here; true is returned so the
        // parent class does not also handle it, for example closing the screen on Escape.
        if (listening != null) {
            // Escape cancels the capture and leaves the binding unchanged.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                listening = null;
            } else {
                // Binds whatever key was pressed, then refreshes the key lookup and saves the
                // options, as the reset button does.
                listening.setKey(InputConstants.getKey(event));
                KeyMapping.resetMapping();
                this.minecraft.options.save();
                listening = null;
            }
            this.rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    private Component microphoneLabel() {
        String name = TgConfig.get().microphoneDevice;
        // A blank device name shows the translated "default" text instead.
        if (name.isBlank()) {
            name = Component.translatable("obsaren.microphone.default").getString();
        }
        // Names over 28 characters become the first 25 plus "...", exactly 28 characters; a
        // 30-character name loses its last 5.
        if (name.length() > 28) {
            name = name.substring(0, 25) + "...";
        }
        return Component.translatable("obsaren.label.microphone", name);
    }

    private Component audioLabel() {
        String key = switch (TgConfig.get().audioSource) {
            case NONE -> "obsaren.audio.none";
            case MICROPHONE -> "obsaren.audio.mic";
            case GAME_EXPERIMENTAL -> "obsaren.audio.game";
        };
        return Component.translatable("obsaren.label.audio", Component.translatable(key));
    }

    private Component cropLabel() {
        String key = TgConfig.get().cropMode == TgConfig.CropMode.FULL
                ? "obsaren.crop.full" : "obsaren.crop.square";
        return Component.translatable("obsaren.label.crop", Component.translatable(key));
    }

    private void saveFields() {
        TgConfig cfg = TgConfig.get();
        // Only the box of the current tab is read; the null checks cover a tab that has not been
        // built yet on this screen.
        if (tab == Tab.TELEGRAM && botTokenBox != null) {
            // Trimmed so stray spaces from pasting are not stored.
            cfg.botToken = botTokenBox.getValue().trim();
            cfg.save();
        } else if (tab == Tab.DISCORD && webhookBox != null) {
            cfg.discordWebhookUrl = webhookBox.getValue().trim();
            cfg.save();
        }
    }

    @Override
    public void onClose() {
        // Saves the text field of the open tab before returning to the parent screen.
        saveFields();
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        // Title at y 12, above the tab row at y 30.
        guiGraphics.centeredText(this.font, this.title, cx, 12, 0xFFFFFFFF);
        // Divider under the tab buttons, spanning the same cx - 129 to cx + 129 as the tab row.
        guiGraphics.horizontalLine(cx - 129, cx + 129, 55, 0xFF555555);

        switch (tab) {
            case TELEGRAM -> {
                guiGraphics.centeredText(this.font, botStatus, cx, 122, 0xFFFFFFFF);
                guiGraphics.centeredText(this.font,
                        Component.translatable("obsaren.label.bot_hint"), cx, 142, 0xFFAAAAAA);
            }
            case DISCORD -> {
                // Worked out from the config on every frame, so it reflects the last saved webhook
                // value.
                Component status = TgConfig.get().discordConfigured()
                        ? Component.translatable("obsaren.status.discord_ready").withStyle(ChatFormatting.GREEN)
                        : Component.translatable("obsaren.status.discord_missing").withStyle(ChatFormatting.GRAY);
                guiGraphics.centeredText(this.font, status, cx, 122, 0xFFFFFFFF);
                guiGraphics.centeredText(this.font, webhookStatus, cx, 136, 0xFFFFFFFF);
                guiGraphics.centeredText(this.font,
                        Component.translatable("obsaren.label.discord_hint1"), cx, 156, 0xFFAAAAAA);
                guiGraphics.centeredText(this.font,
                        Component.translatable("obsaren.label.discord_hint2"), cx, 168, 0xFFAAAAAA);
                guiGraphics.centeredText(this.font,
                        Component.translatable("obsaren.label.discord_hint3"), cx, 180, 0xFFAAAAAA);
            }
            case RECORDING -> guiGraphics.centeredText(this.font,
                    Component.translatable("obsaren.label.recording_hint"),
                    cx, Math.min(recordingHintY, this.height - 70), 0xFFAAAAAA);
            // Drawn at a fixed distance from the bottom, above the two bottom buttons.
            case HOTKEYS -> guiGraphics.centeredText(this.font,
                    Component.translatable("obsaren.label.hotkeys_hint"),
                    cx, this.height - 82, 0xFFAAAAAA);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game does not pause while this screen is open.
        return false;
    }
}
