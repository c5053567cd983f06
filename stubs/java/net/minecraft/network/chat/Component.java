package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;

/**
 * Stand-in for Minecraft's text component: a literal or a translation key with arguments, an
 * optional colour and appended siblings. Keys are translated through the en_us.json files of
 * the "minecraft" namespace and of every mod whose fabric.mod.json is on the class path.
 */
public class Component {
    /**
     * Loaded once on the first translation and then kept, and only en_us is read, where Minecraft
     * uses the selected language and reloads it with resources.
     */
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public Component withStyle(ChatFormatting format) {
        this.color = format;
        return this;
    }

    public Component copy() {
        Component copy = new Component(literal, key, args);
        copy.color = color;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The RGB colour of this component's style, or -1 when it has none. */
    public int color() {
        return color != null ? color.rgb() : -1;
    }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) {
            return key;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            // String.format takes any Java format specifier, whereas Minecraft's translations
            // accept only %s, positional %1$s and %%; a pattern that fails to format is shown
            // unfilled.
            return String.format(Locale.ROOT, pattern, shown);
        } catch (RuntimeException badPattern) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> loaded = new HashMap<>();
            ClassLoader loader = Component.class.getClassLoader();
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            try {
                Enumeration<URL> mods = loader.getResources("fabric.mod.json");
                while (mods.hasMoreElements()) {
                    namespaces.add(read(mods.nextElement().openStream()).get("id").getAsString());
                }
                for (String namespace : namespaces) {
                    try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                        if (in != null) {
                            read(in).entrySet().forEach(e -> loaded.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("language files unreadable", e);
            }
            language = loaded;
        }
        return language;
    }

    private static JsonObject read(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }
}
