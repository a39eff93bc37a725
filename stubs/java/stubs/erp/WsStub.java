// Stand-in for the shop's ERP web service (api.php / api_post_pva.php), used for running and
// testing the SmartCAB app here. Not the real service: a minimal HTTP/1.1 server over SQLite.
package stubs.erp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Minimal HTTP/1.1 server (one request per connection, Connection: close). The request target is
 * everything between the first and the last space of the request line, so raw spaces and quotes
 * sent unencoded by the app survive. Only valid %XX sequences are decoded; '+' stays in query
 * strings and means space only in form bodies.
 */
public final class WsStub {
    private static final int MAX_HEAD = 64 * 1024, MAX_BODY = 4 * 1024 * 1024;

    private final ServerSocket server;
    private final ExecutorService pool;
    private final ErpApi api;
    private final Path imagesDir;
    private volatile boolean running = true;

    private WsStub(ServerSocket server, ErpApi api, Path imagesDir) {
        this.server = server;
        this.api = api;
        this.imagesDir = imagesDir;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ws-stub-conn");
            t.setDaemon(true);
            return t;
        });
    }

    public static WsStub start(int port, Path seedSql, Path imagesDir) throws Exception {
        ErpApi api = new ErpApi(seedSql);
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        WsStub stub = new WsStub(ss, api, imagesDir);
        Thread t = new Thread(stub::acceptLoop, "ws-stub-accept");
        t.setDaemon(true);
        t.start();
        return stub;
    }

    public int port() { return server.getLocalPort(); }

    /** The stub's database (single shared connection; synchronize on it when used concurrently). */
    public Connection db() { return api.connection(); }

    public void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
        api.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        Path seed = Paths.get(System.getProperty("stub.seed", "stubs/seed.sql"));
        Path images = Paths.get(System.getProperty("stub.images", "stubs/images"));
        WsStub stub = start(port, seed, images);
        System.out.println("ERP web service stub listening on http://127.0.0.1:" + stub.port()
                + "/SmartCAB/api.php (seed " + seed + ", images " + images + ")");
        new CountDownLatch(1).await();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                pool.execute(() -> handle(s));
            } catch (IOException e) {
                if (!running) return;
            } catch (RuntimeException e) { // pool shut down
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            byte[] head = readHead(in);
            if (head == null) return;
            String[] lines = decode(head).split("\r?\n");
            String reqLine = lines[0].trim();
            int sp1 = reqLine.indexOf(' '), sp2 = reqLine.lastIndexOf(' ');
            if (sp1 < 0 || sp2 <= sp1) { send(s, 400, "text/plain", bytes("Bad request")); return; }
            String method = reqLine.substring(0, sp1);
            String target = reqLine.substring(sp1 + 1, sp2).trim();
            int contentLength = 0;
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0 && lines[i].substring(0, c).trim().equalsIgnoreCase("Content-Length"))
                    contentLength = Integer.parseInt(lines[i].substring(c + 1).trim());
            }
            if (contentLength < 0 || contentLength > MAX_BODY) { send(s, 413, "text/plain", bytes("Too large")); return; }
            byte[] body = in.readNBytes(contentLength);
            route(s, method, target, decode(body));
        } catch (Exception e) {
            // connection dropped or garbage request: nothing to answer
        }
    }

    private void route(Socket s, String method, String target, String body) throws IOException {
        if (target.startsWith("http://") || target.startsWith("https://")) { // absolute-form
            int p = target.indexOf('/', target.indexOf("//") + 2);
            target = p < 0 ? "/" : target.substring(p);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        String json;
        if (name.equals("api.php")) {
            json = api.handleGet(parse(query, false));
        } else if (name.equals("api_post_pva.php")) {
            if (!method.equals("POST")) json = ErpApi.status("Error : POST expected");
            else json = api.handlePost(parse(body, true));
        } else if (name.toLowerCase(Locale.ROOT).endsWith(".jpg") && method.equals("GET")) {
            String file = percentDecode(name, false);
            Path img = imagesDir == null || file.contains("..") || file.contains("/") || file.contains("\\")
                    ? null : imagesDir.resolve(file);
            if (img != null && !Files.isRegularFile(img)) img = imagesDir.resolve(file.toLowerCase(Locale.ROOT));
            if (img != null && Files.isRegularFile(img)) send(s, 200, "image/jpeg", Files.readAllBytes(img));
            else send(s, 404, "text/plain", bytes("Not found"));
            return;
        } else {
            send(s, 404, "application/json; charset=utf-8", bytes(ErpApi.status("Error : not found")));
            return;
        }
        send(s, 200, "application/json; charset=utf-8", bytes(json));
    }

    /** Splits "a=1&b&c=x" into a case-insensitive map; a bare name maps to "". */
    static Map<String, String> parse(String query, boolean form) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            map.putIfAbsent(percentDecode(k, form).trim(), percentDecode(v, form));
        }
        return map;
    }

    /** Decodes valid %XX escapes (bytes as UTF-8, Latin-1 if not valid UTF-8); '+' is space only in forms. */
    static String percentDecode(String s, boolean plusIsSpace) {
        if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0)) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                out.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end - 1;
            }
        }
        return decode(out.toByteArray());
    }

    /** Bytes as UTF-8, or as Latin-1 when they are not valid UTF-8. */
    static String decode(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b, state = 0; // ends at CRLFCRLF or LFLF
        while ((b = in.read()) >= 0) {
            buf.write(b);
            if (b == '\n') {
                if (state == 1) break;
                state = 1;
            } else if (b != '\r') {
                state = 0;
            }
            if (buf.size() > MAX_HEAD) return null;
        }
        byte[] r = buf.toByteArray();
        return r.length == 0 ? null : r;
    }

    private static void send(Socket s, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 400 ? "Bad Request" : "Error";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
