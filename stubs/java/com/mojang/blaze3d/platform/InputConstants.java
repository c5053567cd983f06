package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's input constants: keyboard keys by GLFW code. */
public final class InputConstants {
    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    public enum Type {
        KEYSYM;

        /**
         * Builds a new key on each call, where Minecraft caches one key per code.
         */
        public Key getOrCreate(int code) {
            return new Key(code);
        }
    }

    public record Key(int getValue) {
        /** Function and named keys are translated; letters and digits show as themselves. */
        public Component getDisplayName() {
            if ((getValue >= 'A' && getValue <= 'Z') || (getValue >= '0' && getValue <= '9')) {
                return Component.literal(String.valueOf((char) getValue));
            }
            String name = switch (getValue) {
                case 256 -> "escape";
                case 257 -> "enter";
                case 262 -> "right";
                case 263 -> "left";
                case 264 -> "down";
                case 265 -> "up";
                default -> getValue >= 290 && getValue <= 301 ? "f" + (getValue - 289) : null;
            };
            return name != null ? Component.translatable("key.keyboard." + name) : Component.literal("#" + getValue);
        }
    }
}
