package game.taptap.com.barboom.nextg.hotupdate;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The hot-update server of the tests: static files on 127.0.0.1, made by the tests themselves. */
final class HotUpdateServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Concurrent maps are used because requests are handled on the server's thread while the test
     * thread writes files and reads counts.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> gets = new ConcurrentHashMap<>();

    HotUpdateServer(int port) throws Exception {
        // Port 0 binds a free port. A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!head) {
                // Counts each non-HEAD request, including those answered 404.
                gets.merge(path, 1, Integer::sum);
            }
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // HEAD gets 200 with no body and so no length. GET sends the exact byte count
                // before writing.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            // The exchange is closed on every branch, including the 404 one.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Reads the bound port, so the URL is correct when the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the bytes at the path and returns its URL. */
    String put(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /** A zip of name/content pairs. */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs. For ("index.html", "v1") it writes one entry, index.html,
            // holding the bytes of v1. With an odd count the last name has no content and indexing
            // past the end throws.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        // Lowercase hex of the SHA-256 digest, in the same form as the sha256 field manifests
        // carry.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
