/*
 * Stand-in for a YiZhi dash cam (see README, "Stand-ins"): a plain HTTP server that answers the
 * camera's `/app/*` JSON requests ({"result":0,"info":...}) from its own state: a parameter map
 * (rec, mic, ...), Wi-Fi name and password, and a folder of recorded files (loop, emr, park,
 * photo). It serves the files and pushes {"msgid":"rec",...} on its push port when recording
 * changes; a firmware image posted to /upload/<folder>/<size> is kept in upload/firmware.bin. A
 * change, a delete or a format shows in the next answer. Start it, then run the app with
 * -Ddashcam.camera.host=127.0.0.1:
 *   java -cp target/classes standin.camera.YiZhiCameraStandIn [folder] [port=80] [pushPort=5000] [bind=127.0.0.1]
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class YiZhiCameraStandIn {
    private static final long CARD_MB = 32L * 1024;

    private final File root;
    private final Map<String, Integer> params = new LinkedHashMap<>();
    private String ssid = "DASHCAM-STANDIN";
    private String password = "12345678";
    private int pushPort;
    private HttpServer server;
    private ServerSocket push;
    private final List<Socket> pushClients = new CopyOnWriteArrayList<>();

    public YiZhiCameraStandIn(File root) {
        this.root = root;
        resetParams();
    }

    /** The loopback address it binds (127.0.0.1 unless given). */
    private String bind = "127.0.0.1";

    public YiZhiCameraStandIn(File root, String bind) {
        this(root);
        this.bind = bind;
    }

    private synchronized void resetParams() {
        params.clear();
        params.put("rec", 0);
        params.put("mic", 1);
        params.put("speaker", 1);
        params.put("rec_split_duration", 1);
    }

    public void start(int port, int pushPort) throws IOException {
        this.pushPort = pushPort;
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        server.createContext("/", this::handle);
        server.start();
        push = new ServerSocket(pushPort, 4, InetAddress.getByName(bind));
        CardFolder.acceptInto(push, pushClients, "yizhi-standin-push");
    }

    public void stop() throws IOException {
        if (server != null) server.stop(0);
        if (push != null) push.close();
        for (Socket s : pushClients) s.close();
    }

    public synchronized boolean isRecording() {
        return params.get("rec") == 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.startsWith("/app/")) {
            body = answer(path.substring(5), parse(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/upload/") && "POST".equals(ex.getRequestMethod())) {
            // Firmware: /upload/<card folder>/<size>; kept when all the bytes arrived.
            byte[] image = ex.getRequestBody().readAllBytes();
            boolean whole = String.valueOf(image.length).equals(path.substring(path.lastIndexOf('/') + 1));
            if (whole) {
                new File(root, "upload").mkdirs();
                Files.write(new File(root, "upload/firmware.bin").toPath(), image);
            }
            body = (whole ? ok(null) : "{\"result\":-1}").getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(root, path);
            if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(f.toPath());
            } else {
                code = 404;
                body = "{\"result\":-1}".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String ok(String info) {
        return info == null ? "{\"result\":0}" : "{\"result\":0,\"info\":" + info + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    synchronized String answer(String name, Map<String, String> q) throws IOException {
        switch (name) {
            case "enterrecorder":
            case "exitrecorder":
            case "setsystime":
            case "settimezone":
            case "setting":
            case "playback":
            case "wifireboot":
                return ok(null);
            case "getrecduration":
                return ok("{\"duration\":" + (isRecording() ? params.get("rec_split_duration") * 60 : 0) + "}"); // 0 while idle
            case "getmediainfo":
                return ok("{\"rtsp\":\"rtsp://127.0.0.1:554\",\"transport\":\"tcp\",\"port\":" + pushPort + "}");
            case "getdeviceattr":
                return ok("{\"ssid\":" + quote(ssid) + ",\"camnum\":1,\"curcamid\":0,\"hwver\":\"STANDIN\","
                        + "\"softver\":\"STANDIN-YIZHI-1.0\",\"otaver\":\"1.0\"}");
            case "getproductinfo":
                return ok("{\"model\":\"STANDIN\"}");
            case "getbatteryinfo":
                // Battery values are fixed, where a camera reports its actual level.
                return ok("{\"capacity\":100,\"charge\":1}");
            case "capability":
                return ok("{\"value\":\"\"}");
            case "getsdinfo":
                return ok("{\"status\":0,\"total\":" + CARD_MB + ",\"free\":" + (CARD_MB - CardFolder.usedBytes(root) / (1024 * 1024)) + "}");
            case "getwifi":
                return ok("{\"ssid\":" + quote(ssid) + ",\"pwd\":" + quote(password) + "}");
            case "setwifi":
                if (q.containsKey("wifissid")) ssid = q.get("wifissid");
                if (q.containsKey("wifipwd")) password = q.get("wifipwd");
                return ok(null);
            case "getparamvalue": {
                String p = q.getOrDefault("param", "all");
                if (!p.equals("all")) return ok("{\"value\":" + params.getOrDefault(p, 0) + "}");
                StringBuilder sb = new StringBuilder("[");
                for (Map.Entry<String, Integer> e : params.entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"name\":").append(quote(e.getKey())).append(",\"value\":").append(e.getValue()).append('}');
                }
                return ok(sb.append(']').toString());
            }
            case "getparamitems":
                return ok("[{\"name\":\"mic\",\"items\":[\"off\",\"on\"],\"index\":[0,1]},"
                        + "{\"name\":\"speaker\",\"items\":[\"off\",\"on\"],\"index\":[0,1]},"
                        + "{\"name\":\"rec_split_duration\",\"items\":[\"1min\",\"3min\"],\"index\":[1,3]}]");
            case "setparamvalue": {
                String p = q.getOrDefault("param", "");
                int value = Integer.parseInt(q.getOrDefault("value", "0"));
                if (p.equals("rec")) {
                    if (params.get("rec") == 1 && value == 0) newFile("loop", "MP4");
                    params.put("rec", value);
                    push("{\"msgid\":\"rec\",\"info\":{\"value\":" + value + "}}");
                } else {
                    params.put(p, value);
                }
                return ok(null);
            }
            case "snapshot":
                newFile("photo", "JPG");
                return ok(null);
            case "lockvideo":
                newFile("emr", "MP4");
                return ok(null);
            case "getfilelist":
                return ok(fileList(q.getOrDefault("folder", "loop"), intOf(q.get("start"), 0), intOf(q.get("end"), 99)));
            case "deletefile": {
                String file = q.getOrDefault("file", "").replaceAll("^/+", "");
                File f = new File(root, file);
                return f.isFile() && f.delete() ? ok(null) : "{\"result\":-1}";
            }
            case "sdformat":
                // Formatting deletes only the plain files directly inside these four folders,
                // leaving anything else under root, where a camera erases the whole card.
                for (String folder : new String[]{"loop", "emr", "park", "photo"}) {
                    File[] files = new File(root, folder).listFiles();
                    if (files != null) for (File f : files) f.delete();
                }
                return ok(null);
            case "reset":
                resetParams();
                return ok(null);
            default:
                return "{\"result\":-1}";
        }
    }

    private String fileList(String folder, int start, int end) {
        String[] names = new File(root, folder).list();
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        list.sort(null);
        StringBuilder files = new StringBuilder("[");
        for (int i = start; i <= Math.min(end, list.size() - 1); i++) {
            File f = new File(root, folder + "/" + list.get(i));
            if (files.length() > 1) files.append(',');
            files.append("{\"name\":").append(quote("/" + folder + "/" + f.getName())).append(",\"size\":").append(Math.max(1, f.length() / 1024))
                 .append(",\"createtime\":").append(f.lastModified() / 1000).append(",\"type\":").append(f.getName().endsWith("JPG") ? 1 : 2)
                 .append(",\"duration\":60}");
        }
        return "[{\"folder\":" + quote(folder) + ",\"count\":" + list.size() + ",\"files\":" + files.append(']') + "}]";
    }

    private void push(String message) {
        for (Socket s : pushClients) {
            try {
                s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (IOException e) {
                pushClients.remove(s);
            }
        }
    }

    private void newFile(String folder, String ext) throws IOException {
        File dir = new File(root, folder);
        dir.mkdirs();
        String[] names = dir.list();
        File f = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_"
                + String.format(Locale.US, "%04d", (names == null ? 0 : names.length) + 1) + "." + ext);
        // Writes one line of text in place of the encoded video or photo a camera records, so a
        // client downloading the file gets that text and no media data.
        Files.write(f.toPath(), ("recorded by the stand-in at " + new Date()).getBytes(StandardCharsets.UTF_8));
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-yizhi");
        root.mkdirs();
        YiZhiCameraStandIn standIn = new YiZhiCameraStandIn(root, args.length > 3 ? args[3] : "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int pushPort = args.length > 2 ? Integer.parseInt(args[2]) : 5000;
        standIn.start(port, pushPort);
        System.out.println("YiZhi camera stand-in on 127.0.0.1:" + port + " (push :" + pushPort + "), files in " + root);
    }
}
