/*
 * Stand-in for the app's three servers, which can't be had here: https://labels.example (the posts
 * JSON and their images), https://labelcheck.example (the zipped pages) and
 * https://upload-service.example (the photo upload that answers which label a photo shows).
 * Serves HTTPS on 127.0.0.1:443 from the files beside it.
 *
 * Run: java stubs/server/LabelServer.java <PKCS12 keystore, password changeit> <this folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LabelServer {

    private static final Pattern POST = Pattern.compile(
            "\"id\":\\s*(\\d+).*?\"medium\":\\s*\\{\"url\":\\s*\"[^\"]*/([^\"/]+)\"");

    private final Path data;

    LabelServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        LabelServer handler = new LabelServer(Path.of(args[1]));
        server.createContext("/", exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("LabelServer listening on https://127.0.0.1:443");
    }

    void handle(HttpExchange exchange) throws Exception {
        // One process answers for all three hosts and tells them apart by the Host header with any
        // port removed, so "labels.example:443" routes like "labels.example". A missing header
        // becomes the string "null" and gets the 404 reply.
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (host.equals("labels.example") && path.equals("/api/core/get_posts/")) {
            send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("posts.json")), null);
        } else if (host.equals("labels.example") && path.startsWith("/wp-content/uploads/")) {
            Path image = data.resolve("images").resolve(Path.of(path).getFileName().toString());
            sendFile(exchange, image, "image/jpeg");
        } else if (host.equals("labelcheck.example") && path.matches("/[a-z0-9-]+\\.zip")) {
            Path folder = data.resolve("pages").resolve(path.substring(1, path.length() - 4));
            if (!Files.isDirectory(folder)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            byte[] zip = zip(folder);
            String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)) + "\"";
            // If-None-Match counts only when it is exactly this one quoted tag. A list of tags or
            // "*", which HTTP also allows, gets the full 200 reply here.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.getResponseHeaders().set("ETag", etag);
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            send(exchange, 200, "application/zip", zip, etag);
        } else if (host.equals("upload-service.example") && path.equals("/image/upload") && method.equals("POST")) {
            byte[] image = multipartPart(exchange, "image");
            // A service that recognizes the label in a photo would not need an exact copy. This
            // stub finds a post only when the uploaded bytes equal one of the image files, so a
            // re-encoded or cropped photo gets the not-found reply.
            String id = image == null ? null : findPostByImage(image);
            String reply = id == null ? "{\"status\": \"not found\"}" : "{\"id\": \"" + id + "\"}";
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8), null);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file), null);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder's files zipped, with their modification times, so an unchanged page keeps its ETag. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The post whose image has exactly these bytes, from the posts JSON and the images folder. */
    private String findPostByImage(byte[] image) throws IOException {
        String json = Files.readString(data.resolve("posts.json"));
        Matcher m = POST.matcher(json);
        while (m.find()) {
            Path file = data.resolve("images").resolve(m.group(2));
            if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), image)) {
                return m.group(1);
            }
        }
        return null;
    }

    /** The content of the multipart/form-data part of the given name, or null. */
    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            return null;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new java.util.ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            starts.add(i);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int partStart = starts.get(k) + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0) {
                continue;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, starts.get(k + 1) - 2);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
