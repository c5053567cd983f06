package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Stand-in for Fabric Loader: the game directory is the stand-in client's. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
