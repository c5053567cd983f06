package dev.obsaren.telegram;

import dev.obsaren.config.TgConfig;
import dev.obsaren.net.Http;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Sends video notes through a Telegram bot, over the Bot API at {@link TgConfig#telegramApiUrl}. */
public class BotApiSender implements TelegramSender {
    private final String token;
    private final String apiUrl;

    public BotApiSender() {
        TgConfig cfg = TgConfig.get();
        this.token = cfg.botToken;
        this.apiUrl = cfg.telegramApiUrl;
    }

    @Override
    public boolean isReady() {
        return token != null && !token.isBlank();
    }

    @Override
    public String notReadyReason() {
        return "obsaren.status.bot_missing";
    }

    @Override
    public CompletableFuture<Void> sendVideoNote(ChatEntry chat, Path file, int duration, int length) {
        return Http.send(() -> new Http.Multipart()
                        .field("chat_id", chat.id)
                        .field("duration", String.valueOf(duration))
                        .field("length", String.valueOf(length))
                        .file("video_note", file, "video/mp4")
                        .post(HttpRequest.newBuilder(method(apiUrl, token, "sendVideoNote")))
                        .build(), "description")
                .thenApply(reply -> null);
    }

    /** Asks the Bot API who the token belongs to; completes with the bot's username. */
    public static CompletableFuture<String> checkToken(String token) {
        String apiUrl = TgConfig.get().telegramApiUrl;
        return Http.send(() -> HttpRequest.newBuilder(method(apiUrl, token, "getMe")).GET().build(), "description")
                .thenApply(reply -> reply.getAsJsonObject("result").get("username").getAsString());
    }

    private static URI method(String apiUrl, String token, String name) {
        String base = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        return URI.create(base + "/bot" + token + "/" + name);
    }
}
