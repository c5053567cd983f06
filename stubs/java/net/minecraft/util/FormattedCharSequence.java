package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for Minecraft's formatted character sequence: plain text in one style. */
public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text);
    }

    public String text() {
        return text;
    }
}
