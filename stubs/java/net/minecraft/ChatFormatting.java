package net.minecraft;

/** Stand-in for Minecraft's chat colours, with the colours the mod uses. */
public enum ChatFormatting {
    AQUA(0x55FFFF), GRAY(0xAAAAAA), GREEN(0x55FF55), LIGHT_PURPLE(0xFF55FF), RED(0xFF5555), YELLOW(0xFFFF55);

    private final int rgb;

    ChatFormatting(int rgb) {
        this.rgb = rgb;
    }

    public int rgb() {
        return rgb;
    }
}
