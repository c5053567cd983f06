package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's slider: a click or drag sets {@link #value} from 0 to 1. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onDrag(mouseX);
    }

    @Override
    public void onDrag(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - (x + 4)) / (width - 8)));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void render(GuiGraphicsExtractor g, Font font) {
        super.render(g, font);
        // The handle is a plain grey fill; Minecraft draws a sprite.
        int handle = x + (int) (value * (width - 8));
        g.fill(handle, y, handle + 8, y + height, 0xFFC0C0C0);
    }
}
