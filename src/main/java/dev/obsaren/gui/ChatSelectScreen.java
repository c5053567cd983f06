/*
 * Builds the picker shown after a recording, which routes the recording file to a saved Telegram
 * chat, a typed chat id or Discord, or discards it. Each send path compares the file size to a
 * limit: the Telegram video-note maximum, or 10 MiB for Discord. Files within the limit are sent
 * as they are. Larger ones are compressed or split on a daemon thread, and the resulting parts are
 * sent one after another. On success, archiveOrDelete disposes of the recording. On failure the
 * recording stays on disk and reopenPicker rebuilds this screen from the same file, duration and
 * length. Worker and async callbacks hand their results to the client thread with
 * Minecraft.execute, and every outcome is reported through StatusOverlay.
 */
package dev.obsaren.gui;

import dev.obsaren.ObsaRenClient;
import dev.obsaren.capture.VideoPostProcessor;
import dev.obsaren.config.TgConfig;
import dev.obsaren.discord.DiscordSender;
import dev.obsaren.telegram.BotApiSender;
import dev.obsaren.telegram.ChatEntry;
import dev.obsaren.telegram.TelegramSender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown after a recording is captured. Lets the user choose where to send it,
 * or discard it. The whole screen is backed by the local .mp4 on disk, so a
 * failed send can always be retried or the file discarded safely.
 */
public class ChatSelectScreen extends Screen {

    /**
     * The recording on disk. Every send, archive or discard acts on this path, and a reopened
     * picker reuses it.
     */
    private final Path file;
    /**
     * Shown in the duration label and passed to sendVideoNote. When the file is split, it is
     * divided among the parts.
     */
    private final int duration;
    /**
     * Passed unchanged to every sendVideoNote call, including the call for each split part.
     */
    private final int length;

    /**
     * Recreated on each init, so typed text does not survive a rebuild of the widgets.
     */
    private EditBox newChatBox;
    /**
     * Recomputed on every init and drawn under the duration label.
     */
    private Component senderStatus = Component.empty();

    /**
     * Holds only the path and two numbers, so the screen can be rebuilt from them at any time,
     * which reopenPicker relies on.
     */
    public ChatSelectScreen(Path file, int duration, int length) {
        super(Component.translatable("obsaren.screen.select_chat"));
        this.file = file;
        this.duration = duration;
        this.length = length;
    }

    @Override
    protected void init() {
        TgConfig cfg = TgConfig.get();
        int centerX = this.width / 2;
        // Rows start at y 52, below the title, duration and status lines drawn at y 15, 27 and 39.
        int y = 52;

        // Runs on every init, including a rebuild after a resize or after returning to this
        // screen, so a bot configured in the meantime shows as ready.
        refreshSenderStatus();

        // Quick-resend of the most recently used chat.
        if (cfg.lastChatIndex >= 0 && cfg.lastChatIndex < cfg.chats.size()) {
            // The bounds check above skips the quick-resend row when lastChatIndex is -1 or points
            // past a list that has since shrunk.
            ChatEntry last = cfg.chats.get(cfg.lastChatIndex);
            // The index is copied into a local so the lambda can capture it. The button reuses
            // send, which writes the same index back.
            int lastIndex = cfg.lastChatIndex;
            this.addRenderableWidget(Button.builder(
                    Component.translatable("obsaren.button.send_last", last.displayName())
                            .withStyle(ChatFormatting.AQUA),
                    b -> send(last, lastIndex)).bounds(centerX - 100, y, 200, 20).build());
            // This row advances 28 pixels instead of 24, which leaves a gap before the full list.
            y += 28;
        }

        // One button per configured chat.
        for (int i = 0; i < cfg.chats.size() && y <= this.height - 140; i++, y += 24) {
            // The loop stops once y passes height - 140, reserving room for the id row and the
            // bottom actions. For example, with height 240 and no quick-resend row, buttons land
            // at 52, 76 and 100, and the fourth row (124) is dropped. Dropped chats can still be
            // reached by typing their id.
            ChatEntry chat = cfg.chats.get(i);
            int index = i;
            this.addRenderableWidget(Button.builder(
                    Component.literal(chat.displayName()),
                    b -> send(chat, index)).bounds(centerX - 100, y, 200, 20).build());
        }

        // "Send to another chat" row: an id box plus submit.
        y += 4;
        // The 130-pixel box plus the submit button, which runs from centerX + 34 to centerX + 100,
        // span the same 200 pixels as the buttons above.
        newChatBox = new EditBox(this.font, centerX - 100, y, 130, 18,
                Component.translatable("obsaren.field.chat_id"));
        newChatBox.setMaxLength(64);
        newChatBox.setHint(Component.translatable("obsaren.field.chat_id"));
        this.addRenderableWidget(newChatBox);
        this.addRenderableWidget(Button.builder(
                Component.translatable("obsaren.button.submit"),
                b -> sendToNewChat()).bounds(centerX + 34, y - 1, 66, 20).build());

        // Discord button, pinned near the bottom above the other persistent
        // actions, shown only once Discord has been configured.
        if (cfg.discordConfigured()) {
            // Placed at height - 80, one 24-pixel step above the manage and discard buttons at
            // height - 56 and height - 32.
            this.addRenderableWidget(Button.builder(
                    Component.translatable("obsaren.button.send_discord")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    b -> sendToDiscord()).bounds(centerX - 100, this.height - 80, 200, 20).build());
        }

        // Persistent actions.
        this.addRenderableWidget(Button.builder(
                Component.translatable("obsaren.button.manage_chats"),
                b -> this.minecraft.gui.setScreen(new SettingsScreen(this)))
                .bounds(centerX - 100, this.height - 56, 200, 20).build());

        // Discard removes the recording from disk and closes the screen without sending anything.
        this.addRenderableWidget(Button.builder(
                Component.translatable("obsaren.button.discard"),
                b -> { deleteFile(); onClose(); })
                .bounds(centerX - 100, this.height - 32, 200, 20).build());
    }

    /** Sends to Discord, compressing or splitting first when the file is over 10 MiB. */
    private void sendToDiscord() {
        // If the size cannot be read, size stays 0 and the file takes the direct-send branch.
        long size = 0;
        try { size = Files.size(file); } catch (IOException ignored) {
        }

        // 10485760 bytes is 10 × 1024 × 1024, i.e. 10 MiB. A file of exactly that size is still
        // sent unmodified.
        if (size <= 10485760L) {
            message(Component.translatable("obsaren.msg.sending", "Discord").withStyle(ChatFormatting.GRAY));
            // The screen closes before the upload starts, and the outcome arrives later as a
            // status message.
            onClose();
            // whenComplete may run off the client thread, so the result is handed over with
            // execute before touching files or screens.
            DiscordSender.send(file).whenComplete((v, t) ->
                    Minecraft.getInstance().execute(() -> {
                        if (t == null) {
                            message(Component.translatable("obsaren.msg.sent", "Discord").withStyle(ChatFormatting.GREEN));
                            archiveOrDelete();
                        } else {
                            reportSendFailure(t);
                        }
                    }));
            return;
        }

        // The oversize setting decides between splitting into several parts and compressing into
        // one file under the limit.
        boolean splitMode = TgConfig.get().oversizeAction == TgConfig.OversizeAction.SPLIT;
        if (splitMode) {
            int parts = VideoPostProcessor.estimateParts(size, 10485760L);
            message(Component.translatable("obsaren.msg.splitting", parts).withStyle(ChatFormatting.YELLOW));
        } else {
            // The size is shown in whole MiB, truncated: for example, 15,728,640 bytes shows as
            // 15.
            message(Component.translatable("obsaren.msg.compressing_discord", size / (1024 * 1024))
                    .withStyle(ChatFormatting.YELLOW));
        }
        onClose();

        // crf is read on the client thread before the worker starts and is captured by the lambda.
        int crf = TgConfig.get().crf;
        // Post-processing runs off the client thread so the game keeps rendering. The daemon flag
        // lets the JVM exit while it is still working.
        Thread worker = new Thread(() -> {
            final List<Path> partFiles;
            try {
                // Both branches yield a list so that one send loop handles them: split yields the
                // parts, and compress yields a single file.
                partFiles = splitMode
                        ? VideoPostProcessor.split(file, 10485760L, crf)
                        : List.of(VideoPostProcessor.compressToLimit(file, 10485760L));
            } catch (Exception e) {
                ObsaRenClient.LOGGER.error("[obsaren] Post-processing failed", e);
                // If post-processing fails, the error is reported on the client thread and the
                // picker reopens over the untouched recording.
                Minecraft.getInstance().execute(() -> {
                    message(Component.translatable("obsaren.msg.postprocess_failed",
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                            .withStyle(ChatFormatting.RED));
                    reopenPicker();
                });
                return;
            }
            // Sending stays on this worker thread, which is why the send loop can block on each
            // upload.
            sendDiscordParts(partFiles);
        }, "obsaren-postprocess");
        worker.setDaemon(true);
        worker.start();
    }

    /** Sends the prepared Discord part files in order on the post-processing thread. */
    private void sendDiscordParts(List<Path> parts) {
        // Same flow as sendParts, without a chat or a per-part duration.
        int total = parts.size();
        try {
            for (int i = 0; i < total; i++) {
                // Part counters appear only with several parts. With three parts, the messages
                // read part 1, 2 and 3 of 3.
                if (total > 1) {
                    message(Component.translatable("obsaren.msg.sending_part", i + 1, total).withStyle(ChatFormatting.GRAY));
                } else {
                    message(Component.translatable("obsaren.msg.sending", "Discord").withStyle(ChatFormatting.GRAY));
                }
                // join blocks until this upload finishes, so parts go out strictly in order. The
                // first failure skips the remaining parts and lands in the catch.
                DiscordSender.send(parts.get(i)).join();
            }

            message((total > 1
                    ? Component.translatable("obsaren.msg.sent_parts", total, "Discord")
                    : Component.translatable("obsaren.msg.sent", "Discord")).withStyle(ChatFormatting.GREEN));

            // Temporary parts are removed on both success and failure. The recording itself is
            // handled on the client thread.
            cleanupParts(parts);
            Minecraft.getInstance().execute(this::archiveOrDelete);
        } catch (Exception t) {
            cleanupParts(parts);
            Minecraft.getInstance().execute(() -> reportSendFailure(t));
        }
    }

    /** Resolves/creates the entry for the manually-entered id and sends to it. */
    private void sendToNewChat() {
        // Surrounding whitespace is dropped, and blank input does nothing.
        String id = newChatBox.getValue().trim();
        if (id.isEmpty()) {
            return;
        }

        TgConfig cfg = TgConfig.get();
        int existing = -1;
        // Ids are compared case-insensitively, so typing an existing id in a different case reuses
        // that entry instead of adding a duplicate.
        for (int i = 0; i < cfg.chats.size(); i++) {
            if (cfg.chats.get(i).id.equalsIgnoreCase(id)) {
                existing = i;
                break;
            }
        }
        if (existing < 0) {
            // An unknown id is appended as a new entry with an empty first argument and saved
            // before sending. Its index is the last position in the list.
            cfg.chats.add(new ChatEntry("", id));
            cfg.save();
            existing = cfg.chats.size() - 1;
        }

        send(cfg.chats.get(existing), existing);
    }

    /** Shows whether the Telegram sender is configured. */
    private void refreshSenderStatus() {
        senderStatus = TgConfig.get().botConfigured()
                ? Component.translatable("obsaren.status.bot_ready").withStyle(ChatFormatting.GREEN)
                : Component.translatable("obsaren.status.bot_missing").withStyle(ChatFormatting.RED);
    }

    /**
     * Sends the recording as a video note. Files over 12 MiB are compressed or split
     * per the oversize setting off-thread, then the prepared parts are sent in order.
     * A failed send leaves the recording on disk for retry.
     */
    private void send(ChatEntry chat, int index) {
        // The index is saved as lastChatIndex first, so the quick-resend row points at this chat
        // even if the send then fails.
        TgConfig cfg = TgConfig.get();
        cfg.lastChatIndex = index;
        cfg.save();

        // A new BotApiSender is built for each send. If it is not ready, the reason key is shown
        // and SettingsScreen opens with this screen as parent, leaving the recording untouched.
        TelegramSender sender = new BotApiSender();
        if (!sender.isReady()) {
            message(Component.translatable(sender.notReadyReason()).withStyle(ChatFormatting.RED));
            // Take the user straight to where the bot is configured.
            this.minecraft.gui.setScreen(new SettingsScreen(this));
            return;
        }

        // An unreadable size stays 0 and is treated as small enough to send directly.
        long size = 0;
        try {
            size = Files.size(file);
        } catch (IOException ignored) {
        }

        // The comparison is inclusive, so a file exactly at TG_VIDEO_NOTE_MAX_BYTES is sent
        // unmodified.
        if (size <= VideoPostProcessor.TG_VIDEO_NOTE_MAX_BYTES) {
            // Small enough to send the original file as-is.
            message(Component.translatable("obsaren.msg.sending", chat.displayName()).withStyle(ChatFormatting.GRAY));
            onClose();

            // The original duration and length are passed unchanged because the file is sent
            // whole.
            sender.sendVideoNote(chat, file, duration, length).whenComplete((v, t) ->
                    Minecraft.getInstance().execute(() -> {
                        if (t == null) {
                            message(Component.translatable("obsaren.msg.sent", chat.displayName()).withStyle(ChatFormatting.GREEN));
                            archiveOrDelete();
                        } else {
                            reportSendFailure(t);
                        }
                    }));
            return;
        }

        // Same oversize handling as the Discord path, but with the Telegram video-note limit.
        boolean splitMode = cfg.oversizeAction == TgConfig.OversizeAction.SPLIT;
        if (splitMode) {
            int parts = VideoPostProcessor.estimateParts(size, VideoPostProcessor.TG_VIDEO_NOTE_MAX_BYTES);
            message(Component.translatable("obsaren.msg.splitting", parts).withStyle(ChatFormatting.YELLOW));
        } else {
            message(Component.translatable("obsaren.msg.compressing", size / (1024 * 1024))
                    .withStyle(ChatFormatting.YELLOW));
        }
        onClose();

        // Captured before the thread starts, so the worker never reads the config itself.
        int crf = cfg.crf;
        Thread worker = new Thread(() -> {
            final List<Path> partFiles;
            try {
                partFiles = splitMode
                        ? VideoPostProcessor.split(file, VideoPostProcessor.TG_VIDEO_NOTE_MAX_BYTES, crf)
                        : List.of(VideoPostProcessor.compressToLimit(file, VideoPostProcessor.TG_VIDEO_NOTE_MAX_BYTES));
            } catch (Exception e) {
                ObsaRenClient.LOGGER.error("[obsaren] Post-processing failed", e);
                Minecraft.getInstance().execute(() -> {
                    message(Component.translatable("obsaren.msg.postprocess_failed",
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                            .withStyle(ChatFormatting.RED));
                    reopenPicker(); // original kept on disk, user can retry or discard
                });
                return;
            }

            // The same sender instance is reused for every part on this thread.
            sendParts(sender, chat, partFiles);
        }, "obsaren-postprocess");
        worker.setDaemon(true);
        worker.start();
    }

    /** Sends the prepared parts in order on the post-processing thread, then cleans up. */
    private void sendParts(TelegramSender sender, ChatEntry chat, List<Path> parts) {
        int total = parts.size();
        // Each part is labelled with an equal integer share of the total duration, never below 1.
        // For example, 50 seconds over 3 parts gives 16 each, and 2 seconds over 3 parts gives 0,
        // which is raised to 1.
        int partDuration = Math.max(1, duration / total);

        try {
            for (int i = 0; i < total; i++) {
                if (total > 1) {
                    message(Component.translatable("obsaren.msg.sending_part", i + 1, total).withStyle(ChatFormatting.GRAY));
                } else {
                    message(Component.translatable("obsaren.msg.sending", chat.displayName()).withStyle(ChatFormatting.GRAY));
                }
                // join() so parts are delivered in order and a failure surfaces below.
                sender.sendVideoNote(chat, parts.get(i), partDuration, length).join();
            }

            message((total > 1
                    ? Component.translatable("obsaren.msg.sent_parts", total, chat.displayName())
                    : Component.translatable("obsaren.msg.sent", chat.displayName()))
                    .withStyle(ChatFormatting.GREEN));

            // Parts are removed before archiving, so only the recording remains for
            // archiveOrDelete.
            cleanupParts(parts);
            Minecraft.getInstance().execute(this::archiveOrDelete);
        } catch (Exception t) {
            cleanupParts(parts);
            Minecraft.getInstance().execute(() -> reportSendFailure(t));
        }
    }

    /** Deletes the temporary prepared parts, never the user's original recording. */
    private void cleanupParts(List<Path> parts) {
        // A part path equal to the recording is skipped, so the recording survives even when
        // post-processing returns the original path. Deletion errors are ignored.
        for (Path part : parts) {
            if (!part.equals(file)) {
                try {
                    Files.deleteIfExists(part);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void reportSendFailure(Throwable t) {
        // Unwraps one level because join rethrows failures inside a CompletionException, and the
        // cause holds the real message. A throwable without a cause is reported as it is.
        Throwable cause = (t.getCause() != null) ? t.getCause() : t;
        ObsaRenClient.LOGGER.error("[obsaren] Send failed", cause);
        message(Component.translatable("obsaren.msg.send_failed", cause.getMessage()).withStyle(ChatFormatting.RED));
        reopenPicker(); // keep the original file on disk so the user can retry or discard
    }

    /** Re-opens the chat picker if nothing else has taken the screen. */
    private void reopenPicker() {
        // A fresh picker is built from the same file, duration and length, but only when no screen
        // is open, so a screen the user opened meanwhile is not replaced.
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() == null) {
            mc.gui.setScreen(new ChatSelectScreen(file, duration, length));
        }
    }

    private void deleteFile() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    /**
     * Files the finished recording away after a send: moves it into
     * {@code screenshots/obsaren/} when "Keep a local copy" is enabled,
     * otherwise deletes it.
     */
    private void archiveOrDelete() {
        // Without the keep option the recording is simply deleted.
        if (!TgConfig.get().keepLocalCopy) {
            deleteFile();
            return;
        }

        try {
            // The folder lives under the game directory and is created on first use.
            Path dir = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("screenshots").resolve("obsaren");
            Files.createDirectories(dir);

            // Names have one-second resolution. If a file with that name already exists,
            // Files.move throws and the catch deletes the recording instead.
            String name = "circle-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"))
                    + ".mp4";
            // The file is moved rather than copied, so no second copy remains at the original
            // path.
            Files.move(file, dir.resolve(name));
            ObsaRenClient.LOGGER.info("[obsaren] Saved local copy: {}", dir.resolve(name));
        } catch (IOException e) {
            ObsaRenClient.LOGGER.warn("[obsaren] Failed to archive local copy, deleting instead", e);
            deleteFile();
        }
    }

    // --- Rendering ----------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first. Title, duration and status are then drawn at y 15, 27 and
        // 39, above the first button row at 52.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font,
                Component.translatable("obsaren.label.duration", duration),
                this.width / 2, 27, 0xFFAAAAAA);
        guiGraphics.centeredText(this.font, senderStatus, this.width / 2, 39, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the picker is open.
        return false;
    }

    /**
     * Feedback goes to StatusOverlay rather than to this screen, so it stays visible after the
     * picker closes and can be posted from the worker.
     */
    private static void message(Component text) {
        StatusOverlay.notify(text);
    }
}
