/*
 * Stand-in for the internet radio stations and the cover-art service (a Last.fm-style
 * track.getInfo API), which can't be reached here. JDK only; it serves on 127.0.0.1:
 *   /stream/N        an ICY stream: generated audio bytes, and when the client sends
 *                    "Icy-MetaData: 1", a StreamTitle block every METAINT bytes; it ends after
 *                    BLOCKS blocks. Byte k of the audio is (k % 251), so a copy can be checked.
 *   /listen/N.pls    a .pls playlist and /listen/N.m3u an .m3u playlist naming /stream/N
 *   /2.0/?method=track.getInfo&api_key=K&artist=A&track=T&format=json   from its own catalog
 * Run: java stubs/RadioStub.java [port]   (8765 by default, as res/raw/stations.json names)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class RadioStub {

    /** The port that res/raw/stations.json names. */
    public static final int DEFAULT_PORT = 8765;
    public static final int METAINT = 4000;
    static final int BLOCKS = 600;
    /** Blocks a second, and blocks each title lasts. */
    static final int BLOCKS_PER_SECOND = 10;
    static final int BLOCKS_PER_TITLE = 10;

    /** Each station's titles, played in turn. */
    static final String[][] TRACKS = {
            {"Artist A - Song B", ""},
            {"Artist E - Song F", "Artist G - Song H"},
            {"Talk Host - Morning Show"},
    };
    /** The cover-art catalog: "artist|track" to its album images, small to large. */
    static final Map<String, String[]> COVERS = Map.of(
            "Artist A|Song B", new String[]{"/art/song-b-small.png", "/art/song-b-large.png"},
            "Artist E|Song F", new String[]{"/art/song-f.png"});

    private final HttpServer server;

    private RadioStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/stream/", this::stream);
        server.createContext("/listen/", this::playlist);
        server.createContext("/2.0/", this::trackInfo);
        server.start();
    }

    /** Starts it on the port, or on a free one for 0. */
    public static RadioStub start(int port) throws IOException {
        return new RadioStub(port);
    }

    public static void main(String[] args) throws IOException {
        RadioStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("radio stand-in on " + stub.url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static int station(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "");
        try {
            int n = Integer.parseInt(id);
            return n >= 1 && n <= TRACKS.length ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        int n = station(exchange);
        if (n < 0) {
            send(exchange, 404, "text/plain", "no such station");
            return;
        }
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-name", "Stub station " + n);
        if (metadata) {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        String[] titles = TRACKS[n - 1];
        byte[] audio = new byte[METAINT];
        long position = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int block = 0; block < BLOCKS; block++) {
                Thread.sleep(1000 / BLOCKS_PER_SECOND);
                for (int i = 0; i < METAINT; i++) {
                    audio[i] = (byte) (position++ % 251);
                }
                out.write(audio);
                if (metadata) {
                    out.write(metadataBlock(titles[block / BLOCKS_PER_TITLE % titles.length]));
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /** A length byte counting 16-byte units, then the text padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private void playlist(HttpExchange exchange) throws IOException {
        int n = station(exchange);
        String stream = url("/stream/" + n);
        String path = exchange.getRequestURI().getPath();
        if (n < 0) {
            send(exchange, 404, "text/plain", "no such station");
        } else if (path.endsWith(".pls")) {
            send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream
                    + "\nTitle1=Stub station " + n + "\nLength1=-1\nVersion=2\n");
        } else {
            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Stub station " + n + "\n"
                    + stream + "\n");
        }
    }

    private void trackInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String[] images = COVERS.get(query.get("artist") + "|" + query.get("track"));
        // Any non-empty api_key is accepted here, while Last.fm rejects keys that are not
        // registered; a missing or empty key gives error 10 with HTTP 403.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(exchange, 403, "application/json", "{\"error\":10,\"message\":\"Invalid API key\"}");
        } else if (!"track.getInfo".equals(query.get("method")) || images == null) {
            send(exchange, 404, "application/json", "{\"error\":6,\"message\":\"Track not found\"}");
        } else {
            StringBuilder list = new StringBuilder();
            // Only "small" and "large" sizes are produced, so a catalog entry with one image is
            // labelled "small"; Last.fm lists small, medium, large and extralarge images.
            String[] sizes = {"small", "large"};
            for (int i = 0; i < images.length; i++) {
                list.append(i > 0 ? "," : "").append("{\"#text\":\"").append(url(images[i]))
                        .append("\",\"size\":\"").append(sizes[i]).append("\"}");
            }
            // The reply holds only the track name and its album images, unlike Last.fm, whose
            // track.getInfo also returns fields such as the artist, duration and listener counts.
            send(exchange, 200, "application/json", "{\"track\":{\"name\":\"" + query.get("track")
                    + "\",\"album\":{\"image\":[" + list + "]}}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
