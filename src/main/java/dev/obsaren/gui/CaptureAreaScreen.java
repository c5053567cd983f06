/*
 * Lets the player place and size the crop area over the running game by editing the shared
 * TgConfig directly. cropCenterX and cropCenterY hold the centre as a 0–100 share of the screen
 * width and height, and cropScale holds the size, which the wheel keeps between 30 and 100.
 * Rendering and mouse presses ask CropArea.compute for the current pixel rectangle, so config
 * changes show at once. Press, drag and release form one sequence: the press starts the drag,
 * drags move the centre without saving, and the release writes the config. Keys, wheel, reset and
 * closing save immediately.
 */
package dev.obsaren.gui;

import dev.obsaren.capture.CropArea;
import dev.obsaren.config.TgConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Полноэкранный режим настройки области обрезки: тёмная плёнка
 * затемняет всё вокруг рамки, а вписанный в неё круг показывает
 * вырезаемую окружностью часть экрана. Рамку можно перетаскивать,
 * центр двигается стрелками клавиатуры, а размер меняется колёсиком.
 */
public class CaptureAreaScreen extends Screen {

    private static final int COLOR_FRAME = 0xFFFFFFFF;
    private static final int COLOR_DIM = 0x88000000;

    private final Screen parent;
    /**
     * Set by a left press and cleared only by a left release; while it is set, drags move the
     * centre.
     */
    private boolean dragging;
    /**
     * Pixel distance from the grabbed point to the area centre at press time, so the area moves
     * with the cursor without its centre jumping onto it.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public CaptureAreaScreen(Screen parent) {
        super(Component.translatable("obsaren.screen.area"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        addRenderableWidget(Button.builder(Component.translatable("obsaren.button.reset_area"), b -> {
            TgConfig cfg = TgConfig.get();
            // Reset puts the centre back in the middle of the screen and the size at its upper
            // limit of 100, then saves.
            cfg.cropCenterX = 50;
            cfg.cropCenterY = 50;
            cfg.cropScale = 100;
            cfg.save();
        }).bounds(centerX - 102, this.height - 28, 100, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(centerX + 2, this.height - 28, 100, 20).build());
    }

    /**
     * Recomputed on every call rather than cached, so it follows config edits and the current
     * screen size.
     */
    private CropArea area() {
        return CropArea.compute(this.width, this.height);
    }

    private void moveCenterTo(double px, double py) {
        TgConfig cfg = TgConfig.get();
        // Converts a pixel position to a whole percentage of the screen, clamped to 0–100 so a
        // cursor past the edge pins the centre to that edge; for example px 200 on an 800-wide
        // screen gives 25. It does not save, so callers decide when to write.
        cfg.cropCenterX = (int) Math.round(Math.max(0, Math.min(100, px * 100.0 / this.width)));
        cfg.cropCenterY = (int) Math.round(Math.max(0, Math.min(100, py * 100.0 / this.height)));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so pressing Reset or Done never starts a drag.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() == 0) {
            CropArea a = area();
            double cx = a.x() + a.width() / 2.0;
            double cy = a.y() + a.height() / 2.0;
            // Если клик внутри рамки - захватываем перетаскивание, иначе сразу переносим туда центр
            boolean inside = event.x() >= a.x() && event.x() < a.x() + a.width()
                    && event.y() >= a.y() && event.y() < a.y() + a.height();
            if (inside) {
                this.dragging = true;
                // Example: a centre at x 400 and a click at 420 give an offset of 20; dragging to
                // 500 then sets the centre to 480.
                this.dragOffsetX = event.x() - cx;
                this.dragOffsetY = event.y() - cy;
            } else {
                this.dragging = true;
                this.dragOffsetX = 0;
                this.dragOffsetY = 0;
                moveCenterTo(event.x(), event.y());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.dragging) {
            // Moves the centre to the cursor minus the grab offset; the config is saved only on
            // release.
            moveCenterTo(event.x() - this.dragOffsetX, event.y() - this.dragOffsetY);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the left button ends the drag, matching the button that started it.
        if (this.dragging && event.button() == 0) {
            this.dragging = false;
            TgConfig.get().save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // A horizontal-only scroll leaves the size alone.
        if (deltaY == 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        TgConfig cfg = TgConfig.get();
        // Колёсико уменьшает/увеличивает размер круга шагами по 5%
        cfg.cropScale = Math.max(30, Math.min(100, cfg.cropScale + (deltaY > 0 ? 5 : -5)));
        cfg.save();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        TgConfig cfg = TgConfig.get();
        // Стрелки двигают центр фиксированными шагами
        int step = 2; // процент за нажатие
        // Arrow keys are consumed here and never reach super.keyPressed, and each press saves at
        // once.
        switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT:
                cfg.cropCenterX = Math.max(0, cfg.cropCenterX - step);
                cfg.save();
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                cfg.cropCenterX = Math.min(100, cfg.cropCenterX + step);
                cfg.save();
                return true;
            case GLFW.GLFW_KEY_UP:
                cfg.cropCenterY = Math.max(0, cfg.cropCenterY - step);
                cfg.save();
                return true;
            case GLFW.GLFW_KEY_DOWN:
                cfg.cropCenterY = Math.min(100, cfg.cropCenterY + step);
                cfg.save();
                return true;
            default:
                return super.keyPressed(event);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        CropArea a = area();
        int x0 = a.x();
        int y0 = a.y();
        int x1 = x0 + a.width();
        int y1 = y0 + a.height();

        // Затемняем всё вокруг рамки
        if (y0 > 0) g.fill(0, 0, this.width, y0, COLOR_DIM);
        if (y1 < this.height) g.fill(0, y1, this.width, this.height, COLOR_DIM);
        if (x0 > 0) g.fill(0, y0, x0, y1, COLOR_DIM);
        if (x1 < this.width) g.fill(x1, y0, this.width, y1, COLOR_DIM);

        // Тонкая рамка вокруг области
        g.fill(x0, y0, x1, y0 + 1, COLOR_FRAME);
        g.fill(x0, y1 - 1, x1, y1, COLOR_FRAME);
        g.fill(x0, y0, x0 + 1, y1, COLOR_FRAME);
        g.fill(x1 - 1, y0, x1, y1, COLOR_FRAME);

        // Круг показывается вписанным в эту рамку - рисуем его контур (тонкое кольцо)
        int ccx = x0 + a.width() / 2;
        int ccy = y0 + a.height() / 2;
        // The radius comes from the width and is one pixel short of half, so the dots sit just
        // inside the frame edge.
        float r = a.width() / 2.0f - 1.0f;
        // The ring is drawn as separate dots, so larger areas get more of them: a 300-pixel width
        // gives 150 points, and any width below 96 still gets 48.
        int segments = Math.max(48, a.width() / 2);
        for (int i = 0; i < segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            int px = ccx + (int) Math.round(r * Math.cos(angle));
            int py = ccy + (int) Math.round(r * Math.sin(angle));
            g.fill(px, py, px + 1, py + 1, COLOR_FRAME);
        }

        g.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        g.centeredText(this.font, Component.translatable("obsaren.area.hint1"), this.width / 2, 26, 0xFFCCCCCC);
        g.centeredText(this.font, Component.translatable("obsaren.area.hint2"), this.width / 2, 38, 0xFFCCCCCC);
        g.centeredText(this.font, Component.translatable("obsaren.slider.crop_scale", TgConfig.get().cropScale),
                this.width / 2, 50, 0xFFAAAAAA);

        // Called last so the buttons draw above the dim bands.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the area is edited.
        return false;
    }

    @Override
    public void onClose() {
        // Saves before returning to the parent, so every way out of this screen leaves the config
        // written.
        TgConfig.get().save();
        this.minecraft.gui.setScreen(this.parent);
    }
}
