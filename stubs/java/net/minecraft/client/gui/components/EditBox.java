package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's text box: typing appends, Backspace removes the last character. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();
    private TextFormatter formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height, narration);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    public void addFormatter(TextFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Always appends at the end, with no cursor or character filter, where Minecraft's box inserts
     * at its cursor and skips characters not allowed in chat.
     */
    @Override
    public boolean charTyped(char c) {
        if (value.length() < maxLength) {
            value += c;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    /** The text as the box shows it, after its formatter. */
    public String shownText() {
        return formatter != null ? formatter.format(value, 0).text() : value;
    }

    @Override
    public void render(GuiGraphicsExtractor g, Font font) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        if (value.isEmpty()) {
            g.text(font, hint.getString(), x + 4, y + (height - 8) / 2, 0xFF707070, false);
        } else {
            g.text(font, shownText(), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, false);
        }
    }

    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }
}
