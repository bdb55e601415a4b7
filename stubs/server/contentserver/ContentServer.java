/*
 * Stand-in for the app's content server, which can't be had here. It serves the feeds, images and
 * audio of its content folder by URL path, and keeps the likes and comments it is sent:
 *   GET  likes/<controller>/<guid>?user=U     the count (the file likes/<controller>/<guid> holds
 *                                             the likes of other users) and whether U likes it
 *   POST likes/<controller>/<guid>?user=U     likes or unlikes it for U, answering the same
 *   GET  comments/<type>/<guid>               the comments (the file of that path holds one a line)
 *   POST comments/<type>/<guid>               adds the body as a comment, answering the list
 * Run: java stubs/server/contentserver/ContentServer.java [port] [content folder]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class ContentServer {

    public static final int DEFAULT_PORT = 8093;

    private final File content;
    private final Map<String, Set<String>> likers = new HashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    public ContentServer(File content) {
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File content = new File(args.length > 1 ? args[1] : "stubs/server/content");
        new ContentServer(content).start(port);
        System.out.println("Serving " + content + " on http://127.0.0.1:" + port + "/");
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = null;
        String type = "application/json";
        if (path.startsWith("likes/")) {
            String query = exchange.getRequestURI().getQuery();
            String user = query != null && query.startsWith("user=") ? query.substring(5) : "";
            body = likes(path, user, post).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("comments/")) {
            String posted = null;
            if (post) {
                try (InputStream in = exchange.getRequestBody()) {
                    posted = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            body = comments(path, posted).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(content, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(content.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav" : type;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized String likes(String path, String user, boolean toggle) throws IOException {
        Set<String> users = likers.computeIfAbsent(path, k -> new HashSet<>());
        if (toggle && !users.remove(user)) {
            users.add(user);
        }
        File seed = new File(content, path);
        int others = seed.isFile() ? Integer.parseInt(new String(Files.readAllBytes(seed.toPath())).trim()) : 0;
        return "{\"data\":[{\"count\":\"" + (others + users.size()) + "\",\"liked\":\"" + users.contains(user) + "\"}]}";
    }

    private synchronized String comments(String path, String posted) throws IOException {
        List<String> list = comments.get(path);
        if (list == null) {
            File seed = new File(content, path);
            list = seed.isFile() ? new ArrayList<>(Files.readAllLines(seed.toPath())) : new ArrayList<>();
            comments.put(path, list);
        }
        if (posted != null) {
            list.add(posted);
        }
        StringBuilder b = new StringBuilder("{\"data\":[");
        for (int i = 0; i < list.size(); i++) {
            b.append(i > 0 ? "," : "").append("{\"text\":\"");
            for (char c : list.get(i).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append("\"}");
        }
        return b.append("]}").toString();
    }
}
