package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Discord's webhook endpoint, for one webhook: {@code POST /api/webhooks/<id>/<token>}
 * takes a JSON {@code content} message or a multipart upload, whose files are stored in the folder.
 * Arguments: port, webhook id, webhook token, folder.
 */
public final class DiscordWebhookServer {
    private static final int MAX_BODY = 10 * 1024 * 1024;
    private final String path;
    private final Path folder;
    private final AtomicInteger messageIds = new AtomicInteger();

    private DiscordWebhookServer(String id, String token, Path folder) {
        this.path = "/api/webhooks/" + id + "/" + token;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("[stand-in] Discord webhook URL: http://127.0.0.1:" + server.getAddress().getPort()
                + "/api/webhooks/" + args[1] + "/" + args[2]);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, String id, String token, Path folder) throws IOException {
        return StandInHttp.serve(port, new DiscordWebhookServer(id, token, folder)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Read first, so that the client is not cut off in the middle of its upload.
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Any path other than the one webhook gets 401 here; Discord answers an unknown webhook id
        // with 404 and code 10015.
        if (!exchange.getRequestURI().getPath().equals(path)) {
            StandInHttp.reply(exchange, 401, error(50027, "Invalid Webhook Token"));
            return;
        }
        if (body.length > MAX_BODY) {
            StandInHttp.reply(exchange, 413, error(40005, "Request entity too large"));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonArray attachments = new JsonArray();
        for (var part : StandInHttp.parse(type, body).values()) {
            if (part.filename() != null) {
                String name = Path.of(part.filename()).getFileName().toString();
                Files.createDirectories(folder);
                Files.write(folder.resolve(messageIds.get() + 1 + "-" + name), part.data());
                JsonObject attachment = new JsonObject();
                attachment.addProperty("filename", name);
                attachment.addProperty("size", part.data().length);
                attachments.add(attachment);
            }
        }
        // Returns the message with 200 even without ?wait=true, where Discord answers 204 with no
        // body.
        if (!attachments.isEmpty()) {
            JsonObject message = new JsonObject();
            message.addProperty("id", String.valueOf(messageIds.incrementAndGet()));
            message.add("attachments", attachments);
            StandInHttp.reply(exchange, 200, message);
            System.out.println("[stand-in] webhook message " + message);
        } else if (type != null && type.startsWith("application/json") && hasContent(body)) {
            exchange.sendResponseHeaders(204, -1);
            System.out.println("[stand-in] webhook text " + new String(body, StandardCharsets.UTF_8));
        } else {
            StandInHttp.reply(exchange, 400, error(50006, "Cannot send an empty message"));
        }
    }

    private static boolean hasContent(byte[] body) {
        try {
            JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("content") && !json.get("content").getAsString().isBlank();
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        reply.addProperty("code", code);
        return reply;
    }
}
