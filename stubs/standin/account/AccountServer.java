// Stand-in for the e-mail account server that net.Profile talks to (a remote service that can't be
// had): a small HTTP server on this machine that does the work from its input. Accounts (e-mail,
// password, display name), e-mail verification codes, session tokens and feedback messages are kept
// in its state. Point the app at it with the system property
// dashcam.account.host=http://127.0.0.1:<port>.
// Start: java -cp target/classes standin.account.AccountServer [port]   (default 8091)
// A verification code is printed to standard output (the "e-mail") and is readable with lastCode(email).
package standin.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts, verification codes, session tokens and feedback exist only in this process's memory
 * and are lost when it stops, unlike a real account service, which keeps its accounts.
 */
public class AccountServer {
    static class Account {
        final String email;
        String password;
        String name;

        Account(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> e-mail
    private final List<String> feedback = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("account server stand-in on http://127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code sent to an e-mail address, or null. */
    public String lastCode(String email) {
        return codes.get(email);
    }

    /** The feedback messages received, oldest first, as "title|consult|contact". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String body;
        synchronized (this) {
            body = answer(path, in, token);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, String in, String token) {
        switch (path) {
            case "/api/commons/email/vcode": {
                String email = field(in, "email");
                boolean reset = "2".equals(field(in, "type"));
                if (reset && !accounts.containsKey(email)) return "{\"status\":\"4003\",\"message\":\"user not found\"}";
                if (!reset && accounts.containsKey(email)) return "{\"status\":\"4002\",\"message\":\"email already exists\"}";
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("verification code for " + email + ": " + code);
                return message("sent");
            }
            case "/api/account/email/register": {
                String email = field(in, "email");
                if (!consumeCode(email, field(in, "code"))) return message("验证码错误");
                if (accounts.containsKey(email)) return message("email already exists");
                String name = field(in, "userName");
                accounts.put(email, new Account(email, field(in, "password"), name.isEmpty() ? email : name));
                return message("Success");
            }
            case "/api/login/token": {
                Map<String, String> form = form(in);
                Account a = accounts.get(form.getOrDefault("username", ""));
                if (a == null) return "{\"error_description\":\"用户不存在\"}";
                if (!a.password.equals(form.getOrDefault("password", ""))) return "{\"error_description\":\"用户名或密码错误\"}";
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, a.email);
                return "{\"access_token\":" + s(t) + ",\"displayname\":" + s(a.name) + "}";
            }
            case "/api/account/updatepassword": {
                Account a = byToken(token);
                if (a == null) return message("用户不存在");
                if (!a.password.equals(field(in, "oldpassword"))) return message("Old password verify failed");
                a.password = field(in, "password");
                return message("Success");
            }
            case "/api/account/forgetpassword/email": {
                String email = field(in, "email");
                Account a = accounts.get(email);
                if (a == null) return message("用户不存在");
                if (!consumeCode(email, field(in, "vcode"))) return message("验证码错误");
                a.password = field(in, "password");
                return message("Success");
            }
            case "/api/account/edit/nickname": {
                Account a = byToken(token);
                if (a == null) return message("用户不存在");
                a.name = field(in, "displayname");
                return message("Success");
            }
            case "/api/account/logoff": {
                Account a = byToken(token);
                if (a == null) return message("用户不存在");
                accounts.remove(a.email);
                tokens.values().removeIf(a.email::equals);
                return message("Success");
            }
            case "/api/feedback/noauth/consult":
            case "/api/feedback/consult":
                feedback.add(field(in, "title") + "|" + field(in, "consult") + "|" + field(in, "email"));
                return message("Success");
            case "/api/banner/list":
                // The banner list is always empty here, whatever the request holds.
                return "[]";
            default:
                return message("not found");
        }
    }

    private Account byToken(String token) {
        String email = tokens.get(token);
        return email == null ? null : accounts.get(email);
    }

    private boolean consumeCode(String email, String code) {
        if (code.isEmpty() || !code.equals(codes.get(email))) return false;
        codes.remove(email);
        return true;
    }

    private static String message(String text) {
        return "{\"message\":" + s(text) + "}";
    }

    /** A string field of a flat JSON object ("" when absent). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9]+))").matcher(json);
        if (!m.find()) return "";
        if (m.group(3) != null) return m.group(3);
        return m.group(2).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new ConcurrentHashMap<>();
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
