// Stand-in for the servers the app talks to and that can't be reached here: the station list at
// Constant.API_URL, the station images, the radio streams with ICY metadata, and Last.fm's
// track.getinfo at Constant.LAST_FM_URL. Everything it answers comes from the data files beside
// it (stations.xml, streams.txt, tracks.txt, images/) and from the request.
// On its own, from the project folder: java stubs/standin/StandInServer.java 8347
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Every context is registered and the server started in the constructor, so a new instance is
 * already answering. port() reports the bound port, which differs from the argument when that was
 * 0.
 */
public class StandInServer {
    /**
     * A path relative to the working directory, so the server must run from the project folder to
     * find its data.
     */
    static final File DATA = new File("stubs/standin");
    /**
     * Audio bytes between metadata blocks, also sent as icy-metaint so a reader knows where each
     * block starts.
     */
    static final int METAINT = 1024;
    /**
     * With the one-second pause after each block, a stream response lasts about 40 seconds and
     * then closes.
     */
    static final int BLOCKS = 40;
    /**
     * Matched by position to a tracks.txt line's comma-separated files: first small, second
     * medium, and so on.
     */
    static final String[] SIZES = {"small", "medium", "large", "extralarge"};

    private final HttpServer server;
    private final String base;

    public static void main(String[] args) throws IOException {
        System.out.println("stand-in server at " + new StandInServer(Integer.parseInt(args[0])).base);
    }

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool lets a long stream response run beside other requests instead of holding
        // the single dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/stations.xml", exchange ->
                send(exchange, 200, "text/xml", read("stations.xml").replace("{base}", base)));
        server.createContext("/images/", exchange -> {
            // The request path still starts with /images/, so the file is looked up under
            // DATA/images/.
            File image = new File(DATA, exchange.getRequestURI().getPath());
            if (!image.isFile()) send(exchange, 404, "text/plain", "no such image");
            else send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        });
        server.createContext("/streams/", this::stream);
        server.createContext("/2.0/", this::trackInfo);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Audio bytes with a metadata block after every METAINT of them, the stream's titles in turn. */
    private void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/streams/".length());
        String name = null;
        List<String> titles = new ArrayList<>();
        // Each line whose first column equals the path adds its title in file order; the name kept
        // is the last matching line's.
        for (String[] line : lines("streams.txt")) {
            if (line[0].equals(path)) {
                name = line[1];
                titles.add(line[2]);
            }
        }
        if (name == null) {
            send(exchange, 404, "text/plain", "no such stream");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-name", name);
        exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        // Length 0 makes the response chunked with no fixed length, as for a live stream.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int block = 0; block < BLOCKS; block++) {
                out.write(new byte[METAINT]);
                // Titles repeat in turn: with three titles, blocks 0, 3, 6 and so on carry the
                // first.
                byte[] meta = ("StreamTitle='" + titles.get(block % titles.size()) + "';")
                        .getBytes(StandardCharsets.UTF_8);
                // The length byte counts 16-byte units rounded up: a 37-byte string gives (37 +
                // 15) / 16 = 3, and 11 zero bytes pad it to 48.
                int length = (meta.length + 15) / 16;
                out.write(length);
                out.write(meta);
                out.write(new byte[length * 16 - meta.length]);
                out.flush();
                // An interrupted sleep or a closed connection ends the response quietly.
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    /** Last.fm's track.getinfo: the track with its album and images, or Last.fm's error 6. */
    private void trackInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            // Each pair splits at its first '='; a pair with no '=' maps to an empty value, and
            // only values are URL-decoded.
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        for (String[] line : lines("tracks.txt")) {
            // Artist and track are matched against the first two columns, ignoring case; the first
            // matching line wins.
            if (line[0].equalsIgnoreCase(query.get("artist")) && line[1].equalsIgnoreCase(query.get("track"))) {
                String album = "";
                // An empty album column leaves album empty, so the reply carries only the track
                // name and artist.
                if (!line[2].isEmpty()) {
                    List<String> images = new ArrayList<>();
                    String[] files = line[3].split(",");
                    for (int i = 0; i < files.length; i++) {
                        images.add("{\"#text\":" + quote(base + "/images/" + files[i])
                                + ",\"size\":\"" + SIZES[i] + "\"}");
                    }
                    album = ",\"album\":{\"artist\":" + quote(line[0]) + ",\"title\":" + quote(line[2])
                            + ",\"image\":[" + String.join(",", images) + "]}";
                }
                send(exchange, 200, "application/json", "{\"track\":{\"name\":" + quote(line[1])
                        + ",\"artist\":{\"name\":" + quote(line[0]) + "}" + album + "}}");
                return;
            }
        }
        // A track that is not found still gets status 200, so a caller must read the JSON to tell.
        send(exchange, 200, "application/json", "{\"error\":6,\"message\":\"Track not found\"}");
    }

    private static String quote(String text) {
        // Backslashes are escaped first, so the backslashes added before quotes are not doubled
        // again.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, file).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String[]> lines(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : read(file).split("\n")) {
            // Limit -1 keeps trailing empty columns, so an empty album column still gives line[2]
            // as "".
            if (!line.isEmpty()) lines.add(line.split("\t", -1));
        }
        return lines;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
