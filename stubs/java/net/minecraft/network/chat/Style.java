package net.minecraft.network.chat;

/** Stand-in for Minecraft's text style: the mod only passes the empty style. */
public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
