package dev.obsaren.gui;

import dev.obsaren.config.TgConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The mod's status messages. In HUD mode they stack for a few seconds in the configured corner;
 * in chat mode they go to the game's chat. {@link #notify} is also called from worker threads.
 */
public final class StatusOverlay {
    private static final long SHOWN_MILLIS = 4000;
    private static final int MARGIN = 4;
    private static final int LINE = 11;

    private record Message(Component text, long expiresAt) {
    }

    /** Guarded by itself: worker threads add, the client thread draws and drops. */
    private static final List<Message> MESSAGES = new ArrayList<>();

    private StatusOverlay() {
    }

    public static void notify(Component text) {
        if (TgConfig.get().statusMode == TgConfig.StatusMode.CHAT) {
            // The chat belongs to the client thread.
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> mc.gui.getChat().addMessage(text));
        } else {
            show(text, SHOWN_MILLIS);
        }
    }

    /** Shows the text on the HUD for {@code millis}, whatever the mode. */
    public static void show(Component text, long millis) {
        synchronized (MESSAGES) {
            MESSAGES.add(new Message(text, System.currentTimeMillis() + millis));
        }
    }

    public static void render(GuiGraphicsExtractor g, Minecraft mc, int screenW, int screenH) {
        List<Message> live;
        synchronized (MESSAGES) {
            long now = System.currentTimeMillis();
            MESSAGES.removeIf(m -> m.expiresAt() <= now);
            live = List.copyOf(MESSAGES);
        }
        TgConfig.StatusCorner corner = TgConfig.get().statusCorner;
        boolean right = corner == TgConfig.StatusCorner.TOP_RIGHT || corner == TgConfig.StatusCorner.BOTTOM_RIGHT;
        boolean bottom = corner == TgConfig.StatusCorner.BOTTOM_LEFT || corner == TgConfig.StatusCorner.BOTTOM_RIGHT;
        // The newest message sits nearest the corner, older ones stack away from it.
        for (int i = 0; i < live.size(); i++) {
            Component text = live.get(live.size() - 1 - i).text();
            int width = mc.font.width(text);
            int x = right ? screenW - MARGIN - width : MARGIN;
            int y = bottom ? screenH - MARGIN - mc.font.lineHeight - i * LINE : MARGIN + i * LINE;
            g.fill(x - 2, y - 1, x + width + 2, y + mc.font.lineHeight, 0x80000000);
            g.text(mc.font, text, x, y, 0xFFFFFFFF, true);
        }
    }
}
