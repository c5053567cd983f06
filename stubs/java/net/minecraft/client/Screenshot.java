package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

/** Stand-in for Minecraft's screenshot: hands over a copy of the render target at once. */
public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        int[] pixels = target.image().getRGB(0, 0, target.width, target.height, null, 0, target.width);
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i];
            // 0x00RRGGBB to 0xFFBBGGRR.
            pixels[i] = 0xFF000000 | (rgb & 0x00FF00) | ((rgb >> 16) & 0xFF) | ((rgb & 0xFF) << 16);
        }
        consumer.accept(new NativeImage(target.width, target.height, pixels));
    }
}
