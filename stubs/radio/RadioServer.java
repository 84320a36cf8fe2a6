/*
 * Stand-in for the stations' radio server, which can't be had here: an HTTP server on localhost
 * that serves the files under its folder (the playlists that stations expand). Start it with
 *   java stubs/radio/RadioServer.java [port] [folder]
 * (defaults: 8765, stubs/radio/files); tests start it in-process with RadioServer.start.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class RadioServer {
    public static final int DEFAULT_PORT = 8765;

    private final File root;
    private final HttpServer server;

    private RadioServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** Starts a server on the port, or returns null when one is already listening there. */
    public static RadioServer start(int port, File root) throws IOException {
        try {
            return new RadioServer(port, root);
        } catch (BindException e) {
            return null;
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI().getPath()).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/radio/files");
        if (start(port, root) == null) throw new BindException("Port " + port + " is in use");
        System.out.println("Radio server on http://localhost:" + port + "/ serving " + root);
    }
}
