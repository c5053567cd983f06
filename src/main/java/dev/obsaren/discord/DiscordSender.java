package dev.obsaren.discord;

import com.google.gson.JsonObject;

import dev.obsaren.config.TgConfig;
import dev.obsaren.net.Http;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Posts recordings to the Discord webhook in {@link TgConfig#discordWebhookUrl}. */
public final class DiscordSender {
    private DiscordSender() {
    }

    /** Uploads the file as an attachment; fails with Discord's message on a refusal. */
    public static CompletableFuture<Void> send(Path file) {
        String url = TgConfig.get().discordWebhookUrl;
        return Http.send(() -> new Http.Multipart()
                        .file("files[0]", file, "video/mp4")
                        .post(HttpRequest.newBuilder(URI.create(url)))
                        .build(), "message")
                .thenApply(reply -> null);
    }

    /** Posts a short text message, so the user can see that the webhook works. */
    public static CompletableFuture<Void> sendTest(String webhookUrl) {
        JsonObject message = new JsonObject();
        message.addProperty("content", "obsaren: webhook test");
        return Http.send(() -> HttpRequest.newBuilder(URI.create(webhookUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(message.toString()))
                        .build(), "message")
                .thenApply(reply -> null);
    }
}
