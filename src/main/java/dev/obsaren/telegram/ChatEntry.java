package dev.obsaren.telegram;

/** A Telegram chat the user sends notes to: a display name and the chat id the Bot API takes. */
public class ChatEntry {
    public String name;
    public String id;

    public ChatEntry(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /** The name, or the id when no name was given. */
    public String displayName() {
        return name == null || name.isBlank() ? id : name;
    }
}
