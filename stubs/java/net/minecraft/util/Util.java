package net.minecraft.util;

import java.nio.file.Path;

/** Stand-in for Minecraft's Util: opening a folder only logs its path. */
public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openPath(Path path) {
            System.out.println("[stand-in] open folder: " + path.toAbsolutePath());
        }
    }
}
