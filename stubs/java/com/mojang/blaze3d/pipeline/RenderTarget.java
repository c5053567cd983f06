/*
 * Here a memory image; Minecraft's render target is a GPU framebuffer.
 */
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** Stand-in for Minecraft's framebuffer: an RGB picture in memory. */
public class RenderTarget {
    public final int width;
    public final int height;
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public BufferedImage image() {
        return image;
    }
}
