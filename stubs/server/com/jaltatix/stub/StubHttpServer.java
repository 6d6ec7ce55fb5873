// Stand-in for the app's fixed HTTP hosts (the vendor's sign-in service, GPS track server and report server), not rebuilt; a plain stand-in.
package com.jaltatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers, on 127.0.0.1:${stub.http.port} (default 18089), the requests the app sends through
 * -Dhttp.proxyHost/-Dhttp.proxyPort (absolute URL in the request line), by host, path and headers:
 * gps.track-server.example (GetLatLngV2, GetTrackV2, GetTrack) and www.report-server.example
 * (sendException). login.example (aoc_login) answers over TLS only: on 127.0.0.1:${stub.https.port}
 * (default 18090), the -Dhttps.proxyHost/-Dhttps.proxyPort, a CONNECT to login.example:443 is
 * tunnelled to a TLS server with the key in ${stub.tls.keystore} (password "stubtls"), whose
 * certificate the test JVM trusts. Anything else: 404.
 * Data files (re-read per request, as is the property) live in ${stub.server.dir} (default stubs/server):
 * accounts.txt ({@code <email> <password> <id> <token>}) and positions.txt
 * ({@code <userId> <lat> <lng> <yyyy-MM-dd HH:mm:ss GMT-7 | -15m | -2h>}).
 */
public final class StubHttpServer {

    private static final ZoneOffset SERVER_ZONE = ZoneOffset.ofHours(-7);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Pattern RELATIVE = Pattern.compile("-(\\d+)([smhd])");
    private static StubHttpServer instance;

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final ExecutorService executor;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile Map<String, String> lastLoginForm;
    private volatile Map<String, String> lastTrackHeaders;
    private volatile String lastExceptionReport;

    private record Point(long userId, String lat, String lng, LocalDateTime time) {
        String text() {
            return lat + "," + lng + "," + TIME.format(time);
        }
    }

    private StubHttpServer(int port, int tlsPort) throws IOException, GeneralSecurityException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tlsServer.setExecutor(executor);
        tlsServer.createContext("/", this::handle);
        tunnel = new ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        char[] password = "stubtls".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/stub-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** the HTTPS proxy's part: answers a CONNECT to login.example:443, then carries the bytes both ways */
    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client; Socket tls = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT login.example:443 ")) {
                client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            executor.execute(() -> {
                try {
                    in.transferTo(tls.getOutputStream());
                    tls.shutdownOutput();
                } catch (IOException ignored) {
                    // the other direction ends the relay
                }
            });
            tls.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // the app closed its connection
        }
    }

    /** Starts the server once per JVM on System.getProperty("stub.http.port", "18089") and "stub.https.port"; later calls return it. */
    public static synchronized StubHttpServer start() {
        if (instance != null) {
            return instance;
        }
        int port = Integer.parseInt(System.getProperty("stub.http.port", "18089"));
        int tlsPort = Integer.parseInt(System.getProperty("stub.https.port", "18090"));
        try {
            StubHttpServer s = new StubHttpServer(port, tlsPort);
            // the JDK's dispatcher thread inherits the daemon flag of the thread that starts it
            Thread starter = new Thread(() -> {
                s.server.start();
                s.tlsServer.start();
            }, "stub-http-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            Thread tunnels = new Thread(s::acceptTunnels, "stub-https-proxy");
            tunnels.setDaemon(true);
            tunnels.start();
            instance = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("stub HTTP server cannot listen on 127.0.0.1:" + port + " and " + tlsPort, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("stub TLS key", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Form fields of the last aoc_login request (null before any). */
    public Map<String, String> lastLoginForm() {
        return lastLoginForm;
    }

    /** Headers (first values, case-insensitive keys) of the last request to the track host. */
    public Map<String, String> lastTrackHeaders() {
        return lastTrackHeaders;
    }

    /** Decoded "exception" field of the last sendException report (null before any). */
    public String lastExceptionReport() {
        return lastExceptionReport;
    }

    public int requestCount() {
        return requests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.incrementAndGet();
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (host.equals("login.example") && path.equals("/app/public/aoc_login") && ex instanceof HttpsExchange) {
                reply(ex, post ? 200 : 405, JSON, post ? login(parseForm(body)) : "");
            } else if (host.equals("gps.track-server.example") && path.equals("/")) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
                lastTrackHeaders = headers;
                track(ex, headers);
            } else if (host.equals("www.report-server.example") && path.equals("/ptt/webserver")
                    && String.valueOf(uri.getQuery()).contains("operation=sendException") && post) {
                Map<String, String> form = parseForm(body);
                lastExceptionReport = form.getOrDefault("exception", URLDecoder.decode(body, StandardCharsets.UTF_8));
                reply(ex, 200, TEXT, "ok");
            } else {
                reply(ex, 404, TEXT, "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, TEXT, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String login(Map<String, String> form) throws IOException {
        lastLoginForm = form;
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return "{\"success\":false,\"error\":\"Email and password are required\"}";
        }
        for (String[] a : rows("accounts.txt")) {
            if (a.length >= 4 && a[0].equalsIgnoreCase(email) && a[1].equals(password)) {
                return "{\"success\":true,\"id\":" + Long.parseLong(a[2]) + ",\"token6\":\"" + a[3] + "\"}";
            }
        }
        return "{\"success\":false,\"error\":\"Wrong email or password\"}";
    }

    private void track(HttpExchange ex, Map<String, String> h) throws IOException {
        String method = h.getOrDefault("Method", "");
        List<Point> points = positions();
        if (method.equals("GetLatLngV2")) {
            Map<Long, Point> newest = new TreeMap<>();
            for (Point p : points) {
                newest.merge(p.userId(), p, (a, b) -> b.time().isAfter(a.time()) ? b : a);
            }
            // nobody has reported a position: "none", as for an empty track
            reply(ex, 200, TEXT, newest.isEmpty() ? "none" : newest.entrySet().stream()
                    .map(e -> e.getKey() + ":" + e.getValue().text()).collect(Collectors.joining("\n")));
        } else if (method.equals("GetTrackV2") || method.equals("GetTrack")) {
            String[] parts = h.getOrDefault("param", "").split("&");
            Map<String, String> param = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                param.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? "" : parts[i].substring(eq + 1));
            }
            long userId;
            LocalDateTime start;
            LocalDateTime end;
            try {
                userId = Long.parseLong(parts[0].trim());
                start = LocalDateTime.parse(param.get("start").trim(), TIME);
                end = method.equals("GetTrackV2") ? LocalDateTime.parse(param.get("end").trim(), TIME) : LocalDateTime.MAX;
            } catch (RuntimeException e) {
                reply(ex, 400, TEXT, "bad param");
                return;
            }
            String track = points.stream()
                    .filter(p -> p.userId() == userId && !p.time().isBefore(start) && !p.time().isAfter(end))
                    .sorted(Comparator.comparing(Point::time).reversed())
                    .map(p -> p.text() + ";").collect(Collectors.joining());
            // the body ends with a line break after the last ';', as MainView's start-marker index expects
            reply(ex, 200, TEXT, track.isEmpty() ? "none" : track + "\r\n");
        } else {
            reply(ex, 400, TEXT, "unknown Method: " + method);
        }
    }

    private List<Point> positions() throws IOException {
        LocalDateTime now = LocalDateTime.now(SERVER_ZONE).withNano(0);
        List<Point> points = new ArrayList<>();
        for (String[] f : rows("positions.txt")) {
            if (f.length < 4) {
                continue;
            }
            Matcher m = RELATIVE.matcher(f[3]);
            LocalDateTime time;
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                time = now.minus(switch (m.group(2)) {
                    case "s" -> Duration.ofSeconds(n);
                    case "m" -> Duration.ofMinutes(n);
                    case "h" -> Duration.ofHours(n);
                    default -> Duration.ofDays(n);
                });
            } else {
                time = LocalDateTime.parse(f[3] + " " + (f.length > 4 ? f[4] : "00:00:00"), TIME);
            }
            points.add(new Point(Long.parseLong(f[0]), f[1], f[2], time));
        }
        return points;
    }

    private List<String[]> rows(String file) throws IOException {
        Path dir = Path.of(System.getProperty("stub.server.dir", "stubs/server"));
        return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .map(l -> l.split("\\s+")).collect(Collectors.toList());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
