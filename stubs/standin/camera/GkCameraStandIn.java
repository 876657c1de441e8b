/*
 * Stand-in for a GK dash cam (see README, "Stand-ins"): a plain HTTP server that answers the
 * camera's hisnet CGI requests (`/cgi-bin/hisnet/*.cgi?&-key=value`, answers `var key="value";` or
 * SUCCESS) from its own state: a settings map, a recording flag and a folder of recorded files
 * (sd/norm, sd/emr, sd/photo). A change, a delete or a format shows in the next answer; firmware
 * blocks posted to /sd are appended to upload/firmware.bin. Start it,
 * then run the app with -Ddashcam.camera.host=127.0.0.1:
 *   java -cp target/classes standin.camera.GkCameraStandIn [folder] [port=80] [bind=127.0.0.1]
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

/**
 * Reports a fixed 32 GB card (CARD_MB), with free space equal to that minus the bytes under the sd
 * folder, unlike a real camera, which reports the size of the card in it.
 */
public class GkCameraStandIn {
    private static final long CARD_MB = 32L * 1024;

    private final File root;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private boolean recording;
    private String workMode = "NORM_REC";
    private String ssid = "DASHCAM-STANDIN";
    private String key = "12345678";
    private HttpServer server;
    private String phone;

    public GkCameraStandIn(File root) {
        this.root = root;
        settings.put("Rec_Split_Time", "1");
    }

    /** The loopback address it binds (127.0.0.1 unless given). */
    private String bind = "127.0.0.1";

    public GkCameraStandIn(File root, String bind) {
        this(root);
        this.bind = bind;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/sd") && "POST".equals(ex.getRequestMethod())) {
            // A firmware block (multipart/form-data): appended to what came before.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] all = ex.getRequestBody().readAllBytes();
            String text = new String(all, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
            int end = text.indexOf("\r\n" + boundary, start);
            File fw = new File(root, "upload/firmware.bin");
            fw.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(fw, true)) {
                out.write(all, start, end - start);
            }
            body = "SUCCESS".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/cgi-bin/hisnet/")) {
            String name = path.substring("/cgi-bin/hisnet/".length()).replace(".cgi", "");
            body = answer(name, parse(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(root, path);
            if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(f.toPath());
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String var(String name, Object value) {
        return "var " + name + "=\"" + value + "\";\n";
    }

    synchronized String answer(String name, Map<String, String> q) throws IOException {
        switch (name) {
            case "getdeviceattr":
                // The firmware version and model are fixed strings, whereas a real camera reports
                // its own.
                return var("softversion", "STANDIN-GK-1.0") + var("model", "STANDIN");
            case "getcamnum":
                return var("camnum", 1);
            case "getworkstate":
                return var("workmode", workMode) + var("running", recording) + var("emrrecord", false);
            case "getsdstatus":
                return sd();
            case "sdcommand":
                if (q.containsKey("format")) CardFolder.deleteTree(new File(root, "sd"));
                return "SUCCESS\n" + sd();
            case "getdirfilecount":
                return var("count", files(q.get("dir")).size());
            case "getdirfilelist": {
                List<String> files = files(q.get("dir"));
                int start = Integer.parseInt(q.getOrDefault("start", "0"));
                int end = Math.min(files.size() - 1, Integer.parseInt(q.getOrDefault("end", "0")));
                StringBuilder sb = new StringBuilder("[content]");
                for (int i = start; i <= end; i++) sb.append(files.get(i)).append(';');
                return sb.toString();
            }
            case "getfileinfo": {
                File f = new File(root, q.getOrDefault("name", ""));
                if (!f.isFile()) return "FAILURE";
                return var("size", f.length()) + var("create", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(f.lastModified())));
            }
            case "deletefile": {
                File f = new File(root, q.getOrDefault("name", ""));
                return f.isFile() && f.delete() ? "SUCCESS" : "FAILURE";
            }
            case "workmodecmd":
                switch (q.getOrDefault("cmd", "")) {
                    case "start": recording = true; notifyPhone(); break;
                    case "stop": if (recording) newFile("norm", "MP4"); recording = false; notifyPhone(); break;
                    case "trigger": newFile("photo", "JPG"); break;
                    case "emrbegin": newFile("emr", "MP4"); break;
                    default: return "FAILURE";
                }
                return "SUCCESS";
            case "setworkmode":
                workMode = q.getOrDefault("workmode", workMode);
                return "SUCCESS";
            case "getcamchnl":
                return var("camchnl", q.getOrDefault("camid", "0"));
            case "getwifi":
                return var("ssid", ssid) + var("password", key);
            case "setwifi":
                ssid = q.getOrDefault("wifissid", ssid);
                key = q.getOrDefault("wifikey", key);
                return "SUCCESS";
            case "getcamparamcapability":
                // The clip lengths (minutes) this camera offers.
                return var("capability", "Rec_Split_Time".equals(q.get("type")) ? "1,3,5" : "");
            case "getcamparam":
            case "getcommparam":
                return var("value", settings.getOrDefault(q.get("type"), ""));
            case "setcamparam":
            case "setcommparam":
                settings.put(q.get("type"), q.get("value"));
                return "SUCCESS";
            case "reset":
                settings.clear();
                settings.put("Rec_Split_Time", "1");
                return "SUCCESS";
            case "client":
                if ("register".equals(q.get("operation"))) phone = q.get("ip");
                if ("unregister".equals(q.get("operation"))) phone = null;
                return "SUCCESS";
            case "checkupgradepktinfo": {
                // Resumes where the received firmware ends; a new upload starts from zero.
                File fw = new File(root, "upload/firmware.bin");
                long have = fw.length();
                if (have >= Long.parseLong(q.getOrDefault("pktlen", "0"))) {
                    fw.delete();
                    have = 0;
                }
                return var("offset", have) + var("unitsize", 65536);
            }
            case "setsystime":
            case "checkconnect":
                return "SUCCESS";
            case "getsystime":
                return var("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
            default:
                return "FAILURE";
        }
    }

    /** Tells the registered phone (its port 9002) the recording state, as an HTTP request. */
    private void notifyPhone() {
        String target = phone;
        if (target == null) return;
        String body = var("running", recording);
        Thread t = new Thread(() -> {
            try (Socket s = new Socket(target, 9002)) {
                s.getOutputStream().write(("POST /notify HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                        .getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                s.getInputStream().read();
            } catch (IOException e) {
                // the phone is gone
            }
        }, "gk-standin-notify");
        t.setDaemon(true);
        t.start();
    }

    private String sd() {
        long used = CardFolder.usedBytes(new File(root, "sd")) / (1024 * 1024);
        return var("sdstatus", 1) + var("sdfreespace", CARD_MB - used) + var("sdtotalspace", CARD_MB);
    }

    /** Card paths of one folder (norm, emr, back_norm, ...), as the camera lists them. */
    private List<String> files(String dir) {
        String[] names = new File(root, "sd/" + dir).list();
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        list.sort(null);
        List<String> paths = new ArrayList<>();
        for (String n : list) paths.add("sd/" + dir + "/" + n);
        return paths;
    }

    private void newFile(String dir, String ext) throws IOException {
        File d = new File(root, "sd/" + dir);
        d.mkdirs();
        String[] names = d.list();
        File f = new File(d, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + "_"
                + String.format(Locale.US, "%04d", (names == null ? 0 : names.length) + 1) + "." + ext);
        // Each recorded clip, photo or emergency clip is a short text file that has a clip's name
        // and extension but no video or image data, whereas a real camera writes the recorded
        // media.
        Files.write(f.toPath(), ("recorded by the stand-in at " + new Date()).getBytes(StandardCharsets.UTF_8));
    }


    /** The queries look like `&-key=value&-flag`. */
    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String part : query.split("&")) {
            if (!part.startsWith("-")) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part.substring(1) : part.substring(1, eq);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-gk");
        root.mkdirs();
        GkCameraStandIn standIn = new GkCameraStandIn(root, args.length > 2 ? args[2] : "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        standIn.start(port);
        System.out.println("GK camera stand-in on 127.0.0.1:" + port + ", files in " + root);
    }
}
