// Stand-in for the app's own server (net.AppService: feedback, firmware check, WeChat users'
// thirdparty/register) and the upload-token server (a remote service that can't be had): a small HTTP
// server on this machine that does the work from its input. Feedback messages and WeChat users are
// kept in its state; a firmware check answers the newest
// version registered with addFirmware (none at first); an upload token names this server's /oss/
// path and an object key made from the caller's "mid", and the OSS upload with that token (PUT
// /bucket/key) is kept with its callback body.
// Point the app at it with -Ddashcam.app.host=http://127.0.0.1:<port> and
// -Ddashcam.upload.host=http://127.0.0.1:<port>.
// Start: java -cp target/classes standin.app.AppServer [port]   (default 8092)
package standin.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, String[]> firmware = new LinkedHashMap<>(); // model -> {version, url, md5}
    private final Map<String, String> wechatUsers = new LinkedHashMap<>(); // login name -> avatar
    private final Map<String, byte[]> objects = new LinkedHashMap<>();   // "bucket/key" -> uploaded bytes
    private final Map<String, String> callbacks = new LinkedHashMap<>(); // "bucket/key" -> callback body
    private final Set<String> stsTokens = new HashSet<>();
    private HttpServer server;
    private String base;

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("app server stand-in on http://127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        start("127.0.0.1", port);
    }

    /** Binds [host] (a loopback address). */
    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + host + ":" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback forms received, oldest first. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The WeChat users registered through thirdparty/register: login name -> avatar. */
    public synchronized Map<String, String> wechatUsers() {
        return new LinkedHashMap<>(wechatUsers);
    }

    /** Offers firmware [version] at [url] with [md5] to cameras of [model]. */
    public synchronized void addFirmware(String model, String version, String url, String md5) {
        firmware.put(model, new String[]{version, url, md5});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            ossPut(exchange, path.substring(1));
            return;
        }
        String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body;
        synchronized (this) {
            body = answer(path, exchange.getRequestURI().getRawQuery(), in);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * An OSS PutObject as the OSS SDK sends it (PUT /bucket/key, path style for an IP endpoint) with a
     * token this server issued: the object is kept, and its upload callback (x-oss-callback, with the
     * x-oss-callback-var values put in) is taken as the callback server would get it.
     */
    private void ossPut(HttpExchange exchange, String bucketAndKey) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        int status = 403;
        String reply = "<Error><Code>InvalidSecurityToken</Code></Error>";
        synchronized (this) {
            if (token != null && stsTokens.contains(token)) {
                objects.put(bucketAndKey, data);
                String callback = header64(exchange, "x-oss-callback");
                String vars = header64(exchange, "x-oss-callback-var");
                Matcher m = Pattern.compile("\\$\\{(x:[^}]+)}").matcher(field(callback, "callbackBody"));
                StringBuilder body = new StringBuilder();
                while (m.find()) m.appendReplacement(body, Matcher.quoteReplacement(field(vars, m.group(1))));
                m.appendTail(body);
                callbacks.put(bucketAndKey, body.toString());
                status = 200;
                reply = "{\"Status\":\"OK\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String header64(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /** The objects uploaded, by "bucket/key". */
    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    /** The upload callbacks' bodies (their variables put in), by "bucket/key". */
    public synchronized Map<String, String> callbacks() {
        return new LinkedHashMap<>(callbacks);
    }

    private String answer(String path, String query, String in) {
        if (path.endsWith("/feedback/v1/noauth/consult") || path.endsWith("/feedback/v1/reply/consult")) {
            feedback.add(form(in));
            return "{\"code\":0,\"msg\":\"Success\"}";
        }
        if (path.endsWith("/device/firmware/update")) {
            String model = form(query == null ? "" : query).getOrDefault("mode", "");
            String[] fw = firmware.get(model);
            if (fw == null) return "{\"version\":\"\",\"url\":\"\",\"md5\":\"\"}";
            return "{\"version\":" + s(fw[0]) + ",\"url\":" + s(fw[1]) + ",\"md5\":" + s(fw[2]) + "}";
        }
        if (path.endsWith("/thirdparty/register")) {
            String name = field(in, "loginname");
            if (name.isEmpty() || !"wechat".equals(field(in, "source"))) return "{\"code\":400,\"msg\":\"bad request\"}";
            wechatUsers.put(name, field(in, "avatar"));
            return "{\"code\":0,\"msg\":\"Success\",\"data\":{\"loginname\":" + s(name) + "}}";
        }
        if (path.endsWith("/api/aliyun/uptoken")) {
            String mid = field(in, "mid");
            String token = UUID.randomUUID().toString();
            stsTokens.add(token);
            return "{\"accessKeyId\":\"standin\",\"accessKeySecret\":\"standin\",\"securityToken\":" + s(token) + ","
                    + "\"endpoint\":" + s(base + "/oss") + ",\"bucket\":\"logs\",\"objectKey\":" + s("logs/" + mid.hashCode() + ".log")
                    + ",\"callbackUrl\":" + s(base + "/oss/callback") + ",\"callbackBody\":\"mid=${x:mid}\"}";
        }
        return "{\"code\":404,\"msg\":\"not found\"}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/") : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String s(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
