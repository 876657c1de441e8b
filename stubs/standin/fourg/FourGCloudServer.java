// Stand-in for the 4G cloud server that app/fourg (FourGApi) talks to (a remote account and device
// service that can't be had): a small HTTP server on this machine that does the work from its
// input. Accounts (phone, password), verification codes, devices (IMEI, password, name, plate,
// contact, SIM), bindings and session tokens are kept in its state. Point the app at it with the
// system property dashcam.cloud.host=http://127.0.0.1:<port> (see app.fourg.CloudHost).
// Start: java -cp target/classes standin.fourg.FourGCloudServer [port] [bind]   (default 8090, 127.0.0.1)
// Paths as the app calls them: /GetDateServices.asmx/loginSystem, .../GetDate?method=...,
// /DataService.ashx/GetDate?method=SetGpsUserFullNameAndPlateNumber, /Command.aspx?method=RefreshMds,
// and the remote view's page /CheTT/CheTThomeHC.aspx?mds=... (the session's devices, from its state).
// A verification code is printed to standard output and is also readable with lastCode(phone).
package standin.fourg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FourGCloudServer {
    static final String DEFAULT_DEVICE_PASSWORD = "123456";

    static class Account {
        final String id = UUID.randomUUID().toString();
        final String phone;
        String password;
        final Map<String, String> fields = new LinkedHashMap<>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
            fields.put("grade", "1");
        }
    }

    static class Device {
        final String imei;
        final String userId = UUID.randomUUID().toString();
        String password = DEFAULT_DEVICE_PASSWORD;
        String owner; // account id, or null
        final Map<String, String> fields = new LinkedHashMap<>();

        Device(String imei) {
            this.imei = imei;
        }
    }

    /** A signed-in session: an account or a device. */
    static class Session {
        final Account account;
        final Device device;

        Session(Account account, Device device) {
            this.account = account;
            this.device = device;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        FourGCloudServer s = new FourGCloudServer();
        s.start(args.length > 1 ? args[1] : "127.0.0.1", port);
        System.out.println("4G cloud stand-in on http://127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        start(InetAddress.getLoopbackAddress().getHostAddress(), port);
    }

    /** Binds the given loopback address. */
    public void start(String bind, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code sent to a phone, or null. */
    public String lastCode(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        synchronized (this) {
            if (path.endsWith("/Command.aspx")) {
                body = sessions.containsKey(q.getOrDefault("mds", "")) ? "" : "<script>location='logout.aspx'</script>";
            } else if (path.endsWith("/CheTThomeHC.aspx")) {
                body = sessionPage(sessions.get(q.getOrDefault("mds", "")));
            } else if (path.endsWith("/loginSystem")) {
                body = login(q);
            } else {
                body = method(q.getOrDefault("method", ""), q);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<html>") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The remote view's page of an account session: its bound devices, each online while a device login of it is open. */
    private String sessionPage(Session session) {
        if (session == null || session.account == null) return "<html><body>登录已失效</body></html>";
        StringBuilder rows = new StringBuilder();
        for (Device d : devices.values()) {
            if (!session.account.id.equals(d.owner)) continue;
            boolean online = sessions.values().stream().anyMatch(x -> x.device == d);
            rows.append("<li>").append(html(d.imei + " " + d.fields.getOrDefault("fullName", ""))).append(online ? " 在线" : " 离线").append("</li>");
        }
        return "<html><body><h1>" + html(session.account.phone) + "</h1><ul>" + rows + "</ul></body></html>";
    }

    private static String html(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String login(Map<String, String> q) {
        String name = q.getOrDefault("LoginName", "");
        String password = q.getOrDefault("LoginPassword", "");
        String type = q.getOrDefault("LoginType", "");
        String mds = UUID.randomUUID().toString().replace("-", "");
        if ("USER".equals(type)) {
            Device d = devices.get(name);
            if (d == null || !d.password.equals(password)) return fail(-1, "PasswordError", "设备号或密码错误");
            sessions.put(mds, new Session(null, d));
            return ok("\"mds\":" + s(mds) + ",\"id\":" + s(d.userId) + ",\"LoginType\":\"USER\"");
        }
        Account a = accounts.get(name);
        if (a == null || !a.password.equals(password)) return fail(-1, "PasswordError", "账号或密码错误");
        sessions.put(mds, new Session(a, null));
        return ok("\"mds\":" + s(mds) + ",\"id\":" + s(a.id) + ",\"LoginType\":\"ENTERPRISE\"");
    }

    private String method(String method, Map<String, String> q) {
        switch (method) {
            case "GPSSendVerifyMessage": {
                String phone = q.getOrDefault("telNumber", "");
                if (!phone.matches("[0-9]{5,15}")) return fail(-1, "PhoneError", "手机号格式错误");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(phone, code);
                System.out.println("verification code for " + phone + ": " + code);
                return ok("");
            }
            case "DeviceNumberRegisterAccount": {
                String phone = q.getOrDefault("telNumber", "");
                if (!checkCode(phone, q.get("verification"))) return fail(-1, "VerificationError", "验证码错误");
                if (accounts.containsKey(phone)) return fail(-1, "AccountExist", "账号已存在");
                Device d = device(q.getOrDefault("macid", ""));
                if (d == null) return fail(-1, "DeviceError", "设备号错误");
                if (d.owner != null) return fail(-1, "DeviceExist", "设备已绑定");
                Account a = new Account(phone, q.getOrDefault("password", ""));
                accounts.put(phone, a);
                d.owner = a.id;
                codes.remove(phone);
                return ok("");
            }
            case "GpsVerifyingPassword": {
                String phone = q.getOrDefault("telNumber", "");
                Account a = accounts.get(phone);
                if (a == null) return fail(-1, "AccountError", "账号不存在");
                if (!checkCode(phone, q.get("verification"))) return fail(-1, "VerificationError", "验证码错误");
                a.password = q.getOrDefault("newPassword", "");
                codes.remove(phone);
                return ok("");
            }
        }
        Session session = sessions.get(q.getOrDefault("mds", ""));
        if (session == null) return fail(403, "SessionExpired", "登录已失效");
        Account a = session.account;
        switch (method) {
            case "LoginOut":
                sessions.remove(q.get("mds"));
                return ok("");
            case "getDeviceList": {
                StringBuilder rows = new StringBuilder();
                for (Device d : devices.values()) {
                    if (a == null || !a.id.equals(d.owner)) continue;
                    if (rows.length() > 0) rows.append(',');
                    rows.append("{\"macid\":").append(s(d.imei)).append(",\"objectid\":").append(s(d.userId))
                            .append(",\"fullName\":").append(s(d.fields.getOrDefault("fullName", ""))).append('}');
                }
                return ok("\"rows\":[" + rows + "]");
            }
            case "MoveDevice": {
                if (a == null) return fail(-1, "NoAccount", "请先登录账号");
                Device d = device(q.getOrDefault("macid", ""));
                if (d == null) return fail(-1, "DeviceError", "设备号错误");
                if (d.owner != null) return fail(-1, "DeviceExist", "设备已绑定");
                d.owner = a.id;
                return ok("");
            }
            case "unbundlingDevice": {
                Device d = devices.get(q.getOrDefault("macid", ""));
                if (a == null || d == null || !a.id.equals(d.owner)) return fail(-1, "DeviceNotBound", "设备未绑定");
                d.owner = null;
                return ok("");
            }
            case "getEnterpriseByID":
                if (a == null) return fail(-1, "NoAccount", "请先登录账号");
                return ok("\"data\":{\"id\":" + s(a.id) + ",\"loginName\":" + s(a.phone) + fields(a.fields) + "}");
            case "modifyEnterprise":
                if (a == null) return fail(-1, "NoAccount", "请先登录账号");
                for (Map.Entry<String, String> e : q.entrySet()) {
                    if (!e.getKey().equals("mds") && !e.getKey().equals("id") && !e.getKey().equals("method")) a.fields.put(e.getKey(), e.getValue());
                }
                return ok("");
            case "modifyEnterprisePwd":
                if (a == null || !a.password.equals(q.get("reg_olbpass"))) return fail(-1, "PasswordError", "原密码错误");
                a.password = q.getOrDefault("reg_pass", "");
                return ok("");
            case "resetCustomerPWD": {
                if (a == null) return fail(-1, "NoAccount", "请先登录账号");
                a.password = String.format("%06d", random.nextInt(1_000_000));
                return ok("\"Pwd\":" + s(a.password));
            }
            case "loadUser": {
                Device d = owned(a, q.get("user_id"));
                if (d == null) return fail(-1, "DeviceNotBound", "设备未绑定");
                return ok("\"data\":{\"user_id\":" + s(d.userId) + ",\"macid\":" + s(d.imei) + fields(d.fields) + "}");
            }
            case "resetUserPWD": {
                Device d = owned(a, q.get("user_id"));
                if (d == null) return fail(-1, "DeviceNotBound", "设备未绑定");
                d.password = String.format("%06d", random.nextInt(1_000_000));
                return ok("\"pwd\":" + s(d.password));
            }
            case "modifyUserPwd": {
                Device d = devices.get(q.getOrDefault("macid", ""));
                if (a == null || d == null || !a.id.equals(d.owner)) return fail(-1, "DeviceNotBound", "设备未绑定");
                if (!d.password.equals(q.get("oldPwd"))) return fail(-1, "PasswordError", "原密码错误");
                d.password = q.getOrDefault("pwd", "");
                return ok("");
            }
            case "SetGpsUserFullNameAndPlateNumber": {
                Device d = devices.get(q.getOrDefault("macid", ""));
                if (a == null || d == null || !a.id.equals(d.owner)) return fail(-1, "DeviceNotBound", "设备未绑定");
                for (String k : new String[]{"fullName", "plateNumber", "LinkName", "LinkTel", "sim"}) {
                    if (q.containsKey(k)) d.fields.put(k, q.get(k));
                }
                return ok("");
            }
            case "deleteEnterprise": {
                if (a == null) return fail(-1, "NoAccount", "请先登录账号");
                accounts.remove(a.phone);
                for (Device d : devices.values()) if (a.id.equals(d.owner)) d.owner = null;
                sessions.values().removeIf(x -> x.account == a);
                return ok("");
            }
            default:
                return fail(-1, "UnknownMethod", "未知操作 " + method);
        }
    }

    /** A device by IMEI (14 to 17 digits); a device the cloud has not seen yet is made, as one shipped. */
    private Device device(String imei) {
        if (!imei.matches("[0-9]{14,17}")) return null;
        return devices.computeIfAbsent(imei, Device::new);
    }

    private Device owned(Account a, String userId) {
        for (Device d : devices.values()) {
            if (d.userId.equals(userId) && a != null && a.id.equals(d.owner)) return d;
        }
        return null;
    }

    private boolean checkCode(String phone, String code) {
        String expected = codes.get(phone);
        return expected != null && expected.equals(code);
    }

    private static String ok(String members) {
        return "{\"success\":true" + (members.isEmpty() ? "" : "," + members) + "}";
    }

    private static String fail(int code, String reason, String msg) {
        return "{\"success\":false,\"errorCode\":" + code + ",\"errorDescribe\":" + s(reason) + ",\"msg\":" + s(msg) + "}";
    }

    private static String fields(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) sb.append(',').append(s(e.getKey())).append(':').append(s(e.getValue()));
        return sb.toString();
    }

    private static String s(String v) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (v == null ? "" : v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
