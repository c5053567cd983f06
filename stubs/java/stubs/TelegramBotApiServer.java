package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Telegram's Bot API server, for one bot: {@code getMe} and {@code sendVideoNote}
 * under {@code /bot<token>/}. Received notes are stored under {@code <folder>/<chat_id>/}.
 * Arguments: port, bot token, bot username, folder.
 */
public final class TelegramBotApiServer {
    private final String token;
    private final String username;
    private final Path folder;
    private final AtomicInteger messageIds = new AtomicInteger();

    private TelegramBotApiServer(String token, String username, Path folder) {
        this.token = token;
        this.username = username;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("[stand-in] Telegram Bot API on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, String token, String username, Path folder) throws IOException {
        return StandInHttp.serve(port, new TelegramBotApiServer(token, username, folder)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Read first, so that the client is not cut off in the middle of its upload.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 3 || !path[1].startsWith("bot")) {
            StandInHttp.reply(exchange, 404, error(404, "Not Found"));
        } else if (!path[1].substring(3).equals(token)) {
            StandInHttp.reply(exchange, 401, error(401, "Unauthorized"));
        } else if (path[2].equals("getMe")) {
            JsonObject bot = new JsonObject();
            bot.addProperty("id", 1);
            bot.addProperty("is_bot", true);
            bot.addProperty("first_name", username);
            bot.addProperty("username", username);
            StandInHttp.reply(exchange, 200, ok(bot));
        } else if (path[2].equals("sendVideoNote")) {
            sendVideoNote(exchange, body);
        } else {
            StandInHttp.reply(exchange, 404, error(404, "Not Found: method not found"));
        }
    }

    private void sendVideoNote(HttpExchange exchange, byte[] body) throws IOException {
        // Reads fields only from a multipart body, so chat_id in the query string, JSON or a
        // urlencoded form counts as empty here, though Telegram accepts all of these.
        Map<String, StandInHttp.Part> form = StandInHttp.parse(
                exchange.getRequestHeaders().getFirst("Content-Type"), body);
        StandInHttp.Part chat = form.get("chat_id");
        StandInHttp.Part note = form.get("video_note");
        if (chat == null || chat.text().isBlank()) {
            StandInHttp.reply(exchange, 400, error(400, "Bad Request: chat_id is empty"));
            return;
        }
        // A file_id string is refused here; Telegram accepts one in place of an upload.
        if (note == null || note.filename() == null) {
            StandInHttp.reply(exchange, 400, error(400, "Bad Request: there is no video note in the request"));
            return;
        }
        int messageId = messageIds.incrementAndGet();
        Path dir = Files.createDirectories(folder.resolve(chat.text()));
        Path stored = dir.resolve(messageId + "-" + Path.of(note.filename()).getFileName());
        Files.write(stored, note.data());

        JsonObject chatJson = new JsonObject();
        chatJson.addProperty("id", chat.text());
        // The note lacks file_id and file_unique_id, and the chat lacks its numeric id and type,
        // all of which Telegram returns.
        JsonObject noteJson = new JsonObject();
        noteJson.addProperty("duration", number(form.get("duration")));
        noteJson.addProperty("length", number(form.get("length")));
        noteJson.addProperty("file_size", note.data().length);
        JsonObject message = new JsonObject();
        message.addProperty("message_id", messageId);
        message.add("chat", chatJson);
        message.add("video_note", noteJson);
        // The answer is kept beside the note, so a run can see what arrived with it.
        Files.writeString(Path.of(stored + ".json"), message.toString());
        StandInHttp.reply(exchange, 200, ok(message));
        System.out.println("[stand-in] video note " + messageId + " for chat " + chat.text() + ": " + noteJson);
    }

    private static int number(StandInHttp.Part part) {
        try {
            return part == null ? 0 : Integer.parseInt(part.text().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok(JsonObject result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.add("result", result);
        return reply;
    }

    private static JsonObject error(int code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("error_code", code);
        reply.addProperty("description", description);
        return reply;
    }
}
