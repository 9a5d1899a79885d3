// Stand-in for the game's server, which is not rebuilt: a small HTTP server on this machine that
// serves a folder of placeholder files (photos, theme packs, server_filesizes.txt) by their file
// name, and answers every command of the JSON API with status OK. It keeps what it was asked.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    private final HttpServer server;
    private final File folder;
    /** "GET name" for each file asked for, and the body of each command. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private GameServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the folder on 127.0.0.1, on a free port. */
    public static GameServer start(File folder) throws IOException {
        return new GameServer(folder);
    }

    /** The base URL, for the jigsaw.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.add("GET " + name);
            File file = new File(folder, name);
            if (!name.isEmpty() && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
