package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's GUI draw list: draws straight to a Java2D surface in GUI units and
 * keeps every text it draws, with its place, for the frame.
 */
public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final List<Drawn> texts;

    public GuiGraphicsExtractor(Graphics2D g, List<Drawn> texts) {
        this.g = g;
        this.texts = texts;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void horizontalLine(int x0, int x1, int y, int argb) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, argb);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        int styled = text.color();
        text(font, text.getString(), x, y, styled >= 0 ? (argb & 0xFF000000) | styled : argb, shadow);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        texts.add(new Drawn(text, x, y));
        g.setFont(font.awtFont);
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
            g.drawString(text, x + 1, y + 1 + font.ascent());
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + font.ascent());
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    /** A text drawn in a frame, at its place in GUI units. */
    public record Drawn(String text, int x, int y) {
    }
}
