package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

/** Stand-in for Minecraft's options: key bindings in options.txt as "key_NAME:CODE" lines. */
public class Options {
    private final Path file;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
    }

    public void load() throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file)) {
            int colon = line.lastIndexOf(':');
            if (!line.startsWith("key_") || colon < 0) {
                continue;
            }
            String name = line.substring(4, colon);
            int code = Integer.parseInt(line.substring(colon + 1).trim());
            for (KeyMapping mapping : KeyMapping.all()) {
                if (mapping.getName().equals(name)) {
                    mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(code));
                }
            }
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping mapping : KeyMapping.all()) {
            // Writes only key lines, as numeric codes; Minecraft writes every option and names
            // keys like key.keyboard.w.
            lines.add("key_" + mapping.getName() + ":" + mapping.getKey().getValue());
        }
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
