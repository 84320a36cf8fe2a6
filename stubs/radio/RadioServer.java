/*
 * Stand-in for the stations' radio server, which can't be had here: an HTTP server on localhost.
 * It serves the files under its folder (the playlists that stations expand, remote audio files);
 * live streams at /stream/ID, which loop the audio files that streams/ID.txt lists ("Title|file"
 * a line); and each stream's statistics at /stats?sid=ID, a SHOUTcast-style XML document computed
 * from its state: the listeners of its open connections and the title it is sending. Start it with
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RadioServer {
    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;

    private final File root;
    private final HttpServer server;
    private final Map<String, Stream> streams = new HashMap<>();

    /** A live stream's state. */
    private static final class Stream {
        int listeners;
        int peakListeners;
        final Set<String> uniqueListeners = new HashSet<>();
        String title = "";
    }

    private RadioServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/stream/", this::serveStream);
        server.createContext("/stats", this::serveStats);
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

    /** The entries of a stream's list, or null for an unknown stream. */
    private List<String> entries(String sid) throws IOException {
        File list = new File(root, "streams/" + sid + ".txt");
        if (sid.contains("/") || sid.contains("..") || !list.isFile()) return null;
        return Files.readAllLines(list.toPath(), StandardCharsets.UTF_8);
    }

    private synchronized Stream stream(String sid) {
        return streams.computeIfAbsent(sid, id -> new Stream());
    }

    /** Sends the stream's files one after the other, for as long as the listener stays. */
    private void serveStream(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestURI().getPath().substring("/stream/".length());
        List<String> entries = entries(sid);
        if (entries == null || entries.isEmpty()) {
            send(exchange, 404, "text/plain", ("No stream " + sid).getBytes("UTF-8"));
            return;
        }
        Stream stream = stream(sid);
        synchronized (this) {
            stream.listeners++;
            stream.peakListeners = Math.max(stream.peakListeners, stream.listeners);
            stream.uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % entries.size()) {
                String[] entry = entries.get(i).split("\\|", 2);
                synchronized (this) {
                    stream.title = entry[0];
                }
                byte[] audio = Files.readAllBytes(new File(root, "streams/" + entry[1]).toPath());
                // Sent at about the stream's bitrate, so a title plays for a while.
                for (int offset = 0; offset < audio.length; offset += BITRATE * 128) {
                    out.write(audio, offset, Math.min(BITRATE * 128, audio.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                stream.listeners--;
            }
        }
    }

    /** The statistics of the stream ?sid= names. */
    private void serveStats(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String sid = query != null && query.startsWith("sid=") ? query.substring(4) : "";
        boolean up = entries(sid) != null;
        Stream stream = stream(sid);
        String xml;
        synchronized (this) {
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SHOUTCASTSERVER>"
                    + "<CURRENTLISTENERS>" + stream.listeners + "</CURRENTLISTENERS>"
                    + "<PEAKLISTENERS>" + stream.peakListeners + "</PEAKLISTENERS>"
                    + "<MAXLISTENERS>" + MAX_LISTENERS + "</MAXLISTENERS>"
                    + "<UNIQUELISTENERS>" + stream.uniqueListeners.size() + "</UNIQUELISTENERS>"
                    + "<STREAMSTATUS>" + (up ? 1 : 0) + "</STREAMSTATUS>"
                    + "<BITRATE>" + (up ? BITRATE : 0) + "</BITRATE>"
                    + "<SONGTITLE>" + escape(stream.title) + "</SONGTITLE>"
                    + "</SHOUTCASTSERVER>\n";
        }
        send(exchange, 200, "text/xml", xml.getBytes("UTF-8"));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String name) {
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html";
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
