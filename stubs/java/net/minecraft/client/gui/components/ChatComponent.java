package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's chat: each message shows at the bottom left for ten seconds. */
public class ChatComponent {
    private static final long SHOWN_MILLIS = 10_000;
    private final List<Component> messages = new ArrayList<>();
    private final List<Long> added = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        added.add(System.currentTimeMillis());
    }

    /** Draws the recent messages, newest lowest. Called by the host on the client thread. */
    public void render(GuiGraphicsExtractor g, Font font, int screenHeight) {
        long now = System.currentTimeMillis();
        int y = screenHeight - 40;
        for (int i = messages.size() - 1; i >= 0 && now - added.get(i) < SHOWN_MILLIS; i--, y -= font.lineHeight) {
            g.fill(2, y - 1, 322, y + font.lineHeight, 0x80000000);
            g.text(font, messages.get(i), 4, y, 0xFFFFFFFF, true);
        }
    }
}
