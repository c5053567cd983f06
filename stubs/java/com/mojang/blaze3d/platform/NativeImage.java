package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's native image: pixels as ABGR ints (0xAABBGGRR). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, int[] abgr) {
        this.width = width;
        this.height = height;
        // Keeps the given array; Minecraft's image holds its pixels in native memory.
        this.pixels = abgr;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixelsABGR() {
        if (pixels == null) {
            throw new IllegalStateException("image is closed");
        }
        return pixels.clone();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
