/*
 * Lists the configured chats as rows of buttons: the name opens ChatEditScreen for that index, the
 * arrows swap the chat with a neighbour, and X deletes it. Every change edits TgConfig.chats in
 * place, keeps lastChatIndex pointing at the same entry, and saves. It then rebuilds the widgets,
 * because each row's lambdas hold the index they were built with.
 */
package dev.obsaren.gui;

import dev.obsaren.config.TgConfig;
import dev.obsaren.telegram.ChatEntry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChatListScreen extends Screen {
    private final Screen parent;

    public ChatListScreen(Screen parent) {
        super(Component.translatable("obsaren.screen.chats"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        TgConfig cfg = TgConfig.get();
        int centerX = this.width / 2;
        int y = 36;
        int rowHeight = 24;

        for (int i = 0; i < cfg.chats.size(); i++) {
            // Rows stop once they would reach the Add and Done buttons, and further chats are not
            // shown. Example: with a height of 240 the limit is 156, so rows at 36, 60, 84, 108,
            // 132 and 156 fit and the loop stops at 180.
            if (y > this.height - 84) break;
            ChatEntry chat = cfg.chats.get(i);
            final int index = i;
            this.addRenderableWidget(Button.builder(Component.literal(chat.displayName()),
                    b -> this.minecraft.gui.setScreen(new ChatEditScreen(this, index)))
                    .bounds(centerX - 124, y, 172, 20).build());

            Button up = this.addRenderableWidget(Button.builder(Component.literal("\u25B2"), b -> moveChat(index, -1))
                    .bounds(centerX + 52, y, 22, 20).build());
            // The first row cannot move up and the last cannot move down; moveChat's own range
            // check is a second guard.
            up.active = index > 0;

            Button down = this.addRenderableWidget(Button.builder(Component.literal("\u25BC"), b -> moveChat(index, 1))
                    .bounds(centerX + 76, y, 22, 20).build());
            down.active = index < cfg.chats.size() - 1;

            this.addRenderableWidget(Button.builder(Component.literal("X").withStyle(ChatFormatting.RED), b -> {
                TgConfig c = TgConfig.get();
                c.chats.remove(index);
                // Deleting the remembered chat clears the memory to -1, and deleting one before it
                // shifts it down: 3 becomes 2 after index 1 is removed.
                if (c.lastChatIndex == index) {
                    c.lastChatIndex = -1;
                } else if (c.lastChatIndex > index) {
                    c.lastChatIndex--;
                }
                c.save();
                this.rebuildWidgets();
            }).bounds(centerX + 100, y, 24, 20).build());
            y += rowHeight;
        }

        this.addRenderableWidget(Button.builder(Component.translatable("obsaren.button.add_chat"),
                b -> this.minecraft.gui.setScreen(new ChatEditScreen(this, -1)))
                .bounds(centerX - 100, this.height - 56, 200, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(centerX - 100, this.height - 32, 200, 20).build());
    }

    private void moveChat(int index, int delta) {
        TgConfig c = TgConfig.get();
        int target = index + delta;
        if (target < 0 || target >= c.chats.size()) return;
        ChatEntry tmp = c.chats.get(index);
        c.chats.set(index, c.chats.get(target));
        c.chats.set(target, tmp);
        // The remembered index follows the swap. If it was 2 and row 2 moves up, it becomes 1. If
        // it was 1, that same chat now sits at 2, so it becomes 2.
        if (c.lastChatIndex == index) {
            c.lastChatIndex = target;
        } else if (c.lastChatIndex == target) {
            c.lastChatIndex = index;
        }
        c.save();
        this.rebuildWidgets();
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        if (TgConfig.get().chats.isEmpty()) {
            guiGraphics.centeredText(this.font, Component.translatable("obsaren.label.no_chats"), this.width / 2, this.height / 2 - 20, 0xFFAAAAAA);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
