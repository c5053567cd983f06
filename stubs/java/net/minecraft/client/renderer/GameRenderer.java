package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** Stand-in for Minecraft's game renderer: owns the main render target. */
public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
