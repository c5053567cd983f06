package net.minecraft.client;

/** Stand-in for Minecraft's frame timing; the mod only passes it through. */
public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
