package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's screen: holds its widgets, hands clicks, drags and keys to them, and
 * closes on Escape.
 */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the host when the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children()) {
            widget.render(graphics, font);
        }
    }

    /**
     * Ignores which mouse button was pressed and tries the most recently added widget first; in
     * Minecraft each widget checks the button, and children are tried in the order they were
     * added.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        List<AbstractWidget> current = children();
        for (int i = current.size() - 1; i >= 0; i--) {
            AbstractWidget widget = current.get(i);
            if (widget.active && widget.isMouseOver(event.x(), event.y())) {
                focused = widget;
                dragging = true;
                widget.onClick(event.x(), event.y());
                return true;
            }
        }
        focused = null;
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging && focused != null) {
            focused.onDrag(event.x());
            return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        boolean was = dragging;
        dragging = false;
        return was;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape closes every screen here, while Minecraft's screens first ask shouldCloseOnEsc.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event.key());
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }
}
