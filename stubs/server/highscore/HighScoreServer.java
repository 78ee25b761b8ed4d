package highscore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's high score server, which cannot be had: a small HTTP server on this
 * machine that keeps the uploads in memory. GET /highscore?name=&score=&level=&platform=&key=
 * answers with two lines: the score's world rank among all uploads so far, and the player's key
 * (a new one when none came). Start: java stubs/server/highscore/HighScoreServer.java [port], default 8321.
 */
public class HighScoreServer {
    public static final List<Map<String, String>> uploads = new ArrayList<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/highscore", HighScoreServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> upload = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                upload.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        upload.put("agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        int score;
        try {
            score = Integer.parseInt(upload.get("score"));
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String answer;
        synchronized (uploads) {
            if (upload.get("key") == null || upload.get("key").isEmpty()) {
                upload.put("key", "k" + (uploads.size() + 1));
            }
            uploads.add(upload);
            int rank = 1;
            for (Map<String, String> other : uploads) {
                if (Integer.parseInt(other.get("score")) > score) {
                    rank++;
                }
            }
            answer = rank + "\n" + upload.get("key") + "\n";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        start(port);
        System.out.println("High score stand-in on http://localhost:" + port + "/highscore");
    }
}
