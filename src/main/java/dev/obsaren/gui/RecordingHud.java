package dev.obsaren.gui;

import dev.obsaren.capture.CropArea;
import dev.obsaren.capture.RecordingController;
import dev.obsaren.config.TgConfig;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The single HUD layer for obsaren. Every overlay the mod draws — the live
 * recording indicator <em>and</em> the transient status messages shown after a
 * send / failure — comes through here.
 */
public class RecordingHud implements HudElement {

    private static final int COLOR_REC = 0xFFFF3333;
    private static final int COLOR_FRAME = 0x80FFFFFF;
    private static final int COLOR_BAR_BG = 0x80000000;

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker) {
        RecordingController controller = RecordingController.get();
        // This runs on every HUD pass, idle or not, because it is what advances the recorder.
        controller.onFrame(); // per-frame update of the recorder

        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Status messages draw regardless of whether we're currently recording.
        StatusOverlay.render(guiGraphics, mc, screenW, screenH);

        if (controller.state() == RecordingController.State.IDLE) {
            return;
        }

        if (controller.state() == RecordingController.State.RECORDING) {
            drawCropFrame(guiGraphics, screenW, screenH);
            drawTimerAndBar(guiGraphics, mc, screenW);
        } else {
            String key = controller.state() == RecordingController.State.STARTING
                    ? "obsaren.hud.starting" : "obsaren.hud.finishing";
            guiGraphics.text(mc.font, Component.translatable(key), 8, 8, 0xFFFFFF55, true);
        }
    }

    /** Border of the square circle region, optionally dimming everything outside it. */
    private static void drawCropFrame(GuiGraphicsExtractor g, int screenW, int screenH) {
        CropArea area = CropArea.compute(screenW, screenH);
        if (area.letterbox()) {
            return; // nothing is being cropped, so there is no region to frame
        }

        int x0 = area.x();
        int y0 = area.y();
        // The right and bottom edges are inclusive pixel indices, hence the + 1 in the fills
        // below.
        int x1 = x0 + area.width() - 1;
        int y1 = y0 + area.height() - 1;
        int dim = TgConfig.get().dimOutside;

        // Dim everything outside the circle region.
        if (dim > 0) {
            // Only the alpha byte is set, giving translucent black. For example, dim 50 → 128 →
            // 0x80000000.
            int shade = Math.round(255f * dim / 100f) << 24;
            if (y0 > 0) g.fill(0, 0, screenW, y0, shade);
            if (y1 + 1 < screenH) g.fill(0, y1 + 1, screenW, screenH, shade);
            // The side strips cover only y0 to y1 + 1, so they never overlap the top and bottom
            // strips and double the shade.
            if (x0 > 0) g.fill(0, y0, x0, y1 + 1, shade);
            if (x1 + 1 < screenW) g.fill(x1 + 1, y0, screenW, y1 + 1, shade);
        }

        // Draw a 2px border around the square crop region.
        int t = 2;
        // The border is clamped to the screen, and each side is drawn only when the crop leaves
        // room on that side.
        int bx0 = Math.max(0, x0 - t);
        int by0 = Math.max(0, y0 - t);
        int bx1 = Math.min(screenW, x1 + 1 + t);
        int by1 = Math.min(screenH, y1 + 1 + t);

        if (y0 > 0) {
            g.fill(bx0, by0, bx1, y0, COLOR_FRAME);
        }
        if (y1 + 1 < screenH) {
            g.fill(bx0, y1 + 1, bx1, by1, COLOR_FRAME);
        }
        if (x0 > 0) {
            g.fill(bx0, y0, x0, y1 + 1, COLOR_FRAME);
        }
        if (x1 + 1 < screenW) {
            g.fill(x1 + 1, y0, bx1, y1 + 1, COLOR_FRAME);
        }
    }

    private static void drawTimerAndBar(GuiGraphicsExtractor g, Minecraft mc, int screenW) {
        RecordingController controller = RecordingController.get();
        float elapsed = controller.elapsedSeconds();
        int max = TgConfig.get().maxSeconds;

        int x = 8;
        int y = 8;

        // Blinking REC indicator.
        boolean visible = (System.currentTimeMillis() / 500) % 2 == 0;
        if (visible) {
            g.fill(x, y + 2, x + 6, y + 8, COLOR_REC);
        }

        // Elapsed time is truncated to whole seconds. For example, 75.4 s shows as 1:15.
        String time = String.format("%d:%02d / %d:%02d",
                (int) elapsed / 60, (int) elapsed % 60,
                max / 60, max % 60);
        g.text(mc.font, Component.literal(time), x + 10, y, 0xFFFFFFFF, true);

        // Progress bar.
        int barW = 90;
        int barY = y + 12;
        // Clamped so the bar never overruns once elapsed passes the limit. It turns red past 85 %.
        float progress = Math.min(1f, elapsed / max);
        int fillColor = progress > 0.85f ? COLOR_REC : 0xFFFFFFFF;
        g.fill(x, barY, x + barW, barY + 3, COLOR_BAR_BG);
        g.fill(x, barY, x + (int) (barW * progress), barY + 3, fillColor);

        // Live audio level beneath the progress bar, hidden when no level is
        // reported. Green once the level reaches 25.
        int level = controller.audioLevel();
        if (level >= 0) {
            int meterY = barY + 6;
            g.fill(x, meterY, x + barW, meterY + 3, COLOR_BAR_BG);
            if (level > 0) {
                int meterColor = level >= 25 ? 0xFF44CC44 : 0xFFCCCC44;
                // The level is scaled against 100, so 50 fills 45 of the 90 px. Any nonzero level
                // draws at least 1 px.
                g.fill(x, meterY, x + Math.max(1, barW * level / 100), meterY + 3, meterColor);
            }
        }
    }
}
