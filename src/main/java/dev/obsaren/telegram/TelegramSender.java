package dev.obsaren.telegram;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Delivers a recording to a Telegram chat as a video note. */
public interface TelegramSender {
    boolean isReady();

    /** A translation key saying why {@link #isReady()} is false. */
    String notReadyReason();

    /** Completes when Telegram has accepted the note; fails with Telegram's reason otherwise. */
    CompletableFuture<Void> sendVideoNote(ChatEntry chat, Path file, int duration, int length);
}
