// Stand-in for WeChat's sign-in HTTP API (a sign-in service that can't be had): a small HTTP server on
// this machine that answers the calls the app makes: /sns/oauth2/access_token (auth code -> tokens),
// /sns/auth (token check), /sns/oauth2/refresh_token, /sns/userinfo and the avatar it names. The WeChat
// user signed in on the phone, the auth codes the WeChat app handed out (see WeChatApp) and the tokens
// are kept in its state; a code is good once. Point the app at it with
// -Ddashcam.wechat.host=http://127.0.0.1:<port> (app.wechat.WeChatAuthHelper.apiHost).
// Start: java -cp target/classes standin.wechat.WeChatServer [port=8093] [nickname]
package standin.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatServer {
    // A 1x1 PNG for the avatar.
    private static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M/wHwAEBgIApD5fRAAAAABJRU5ErkJggg==");

    private final Map<String, String[]> codes = new ConcurrentHashMap<>();   // code -> {appid, scope}
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();  // access token -> {appid, scope}
    private final Map<String, String[]> refresh = new ConcurrentHashMap<>(); // refresh token -> {appid, scope}
    private volatile String nickname;
    private HttpServer server;
    private String base;

    public static void main(String[] args) throws IOException {
        WeChatServer s = new WeChatServer();
        s.signIn(args.length > 1 ? args[1] : "WeChat user");
        s.start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("WeChat API stand-in on " + s.base);
    }

    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + host + ":" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The WeChat user signed in on the phone (null: nobody, the WeChat app refuses). */
    public void signIn(String nickname) {
        this.nickname = nickname;
    }

    /** The WeChat app's consent: a fresh auth code for [appId], or null when nobody is signed in. */
    public String authorize(String appId, String scope) {
        if (nickname == null) return null;
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[]{appId, scope});
        return code;
    }

    private String openId(String appId) {
        return "o" + Integer.toHexString((appId + "/" + nickname).hashCode());
    }

    private String unionId() {
        return "u" + Integer.toHexString(nickname.hashCode());
    }

    private String issue(String appId, String scope) {
        String access = UUID.randomUUID().toString(), renew = UUID.randomUUID().toString();
        tokens.put(access, new String[]{appId, scope});
        refresh.put(renew, new String[]{appId, scope});
        return "{\"access_token\":" + s(access) + ",\"expires_in\":7200,\"refresh_token\":" + s(renew)
                + ",\"openid\":" + s(openId(appId)) + ",\"scope\":" + s(scope) + ",\"unionid\":" + s(unionId()) + "}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/avatar/")) {
            bytes = AVATAR;
            type = "image/png";
        } else {
            bytes = answer(path, q).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> q) {
        String[] token = tokens.get(q.getOrDefault("access_token", ""));
        switch (path) {
            case "/sns/oauth2/access_token": {
                String[] code = codes.remove(q.getOrDefault("code", ""));
                if (code == null || !code[0].equals(q.get("appid"))) return error(40029, "invalid code");
                return issue(code[0], code[1]);
            }
            case "/sns/oauth2/refresh_token": {
                String[] old = refresh.remove(q.getOrDefault("refresh_token", ""));
                if (old == null || !old[0].equals(q.get("appid"))) return error(40030, "invalid refresh_token");
                return issue(old[0], old[1]);
            }
            case "/sns/auth":
                if (token == null || !openId(token[0]).equals(q.get("openid"))) return error(40003, "invalid openid");
                return error(0, "ok");
            case "/sns/userinfo":
                if (token == null || !openId(token[0]).equals(q.get("openid"))) return error(40003, "invalid openid");
                return "{\"openid\":" + s(openId(token[0])) + ",\"nickname\":" + s(nickname) + ",\"sex\":0,\"province\":\"\""
                        + ",\"city\":\"\",\"country\":\"\",\"headimgurl\":" + s(base + "/avatar/" + openId(token[0]) + ".png")
                        + ",\"privilege\":[],\"unionid\":" + s(unionId()) + "}";
            default:
                return error(40066, "invalid url");
        }
    }

    private static String error(int code, String msg) {
        return "{\"errcode\":" + code + ",\"errmsg\":" + s(msg) + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String s(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
