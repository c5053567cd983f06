/*
 * Form for adding one ChatEntry to TgConfig.chats or replacing an existing one. The index given at
 * construction decides the mode. A valid index prefills both fields from that entry, and saving
 * overwrites it. -1, or any index outside the list, leaves the fields empty, and saving appends.
 * Saving writes the config and returns to the parent screen, but only when the id field holds more
 * than whitespace.
 */
package dev.obsaren.gui;

import dev.obsaren.config.TgConfig;
import dev.obsaren.telegram.ChatEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChatEditScreen extends Screen {
    private final Screen parent;
    private final int index; // -1 = добавление нового
    private EditBox nameBox;
    private EditBox idBox;

    public ChatEditScreen(Screen parent, int index) {
        super(Component.translatable(index < 0 ? "obsaren.screen.add_chat" : "obsaren.screen.edit_chat"));
        this.parent = parent;
        this.index = index;
    }

    @Override
    protected void init() {
        TgConfig cfg = TgConfig.get();
        // save repeats this bounds check, so an index that is out of range here also appends there
        // rather than failing.
        ChatEntry existing = (index >= 0 && index < cfg.chats.size()) ? cfg.chats.get(index) : null;

        int centerX = this.width / 2;

        this.nameBox = new EditBox(this.font, centerX - 100, 50, 200, 18, Component.translatable("obsaren.field.chat_name"));
        this.nameBox.setMaxLength(48);
        this.nameBox.setHint(Component.translatable("obsaren.field.chat_name"));
        if (existing != null) this.nameBox.setValue(existing.name);
        this.addRenderableWidget(this.nameBox);

        this.idBox = new EditBox(this.font, centerX - 100, 84, 200, 18, Component.translatable("obsaren.field.chat_id"));
        this.idBox.setMaxLength(64);
        this.idBox.setHint(Component.translatable("obsaren.field.chat_id"));
        if (existing != null) this.idBox.setValue(existing.id);
        this.addRenderableWidget(this.idBox);

        this.addRenderableWidget(Button.builder(Component.translatable("obsaren.button.save"), b -> save())
                .bounds(centerX - 100, 120, 98, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(centerX + 2, 120, 98, 20).build());
    }

    private void save() {
        String id = idBox.getValue().trim();
        // A blank id makes Save do nothing: the screen stays open and shows no message.
        if (id.isEmpty()) return;
        TgConfig cfg = TgConfig.get();
        // The name is trimmed but may end up empty; only the id is required.
        ChatEntry entry = new ChatEntry(nameBox.getValue().trim(), id);
        if (index >= 0 && index < cfg.chats.size()) {
            cfg.chats.set(index, entry);
        } else {
            cfg.chats.add(entry);
        }
        cfg.save();
        onClose();
    }

    @Override
    public void onClose() {
        // Cancel leaves the config untouched, because edits live only in the text boxes until save
        // runs.
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, Component.translatable("obsaren.label.chat_id_hint"), this.width / 2, this.height - 60, 0xFFAAAAAA);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
