/*
 * Stand-in for an MStar dash cam (see README, "Stand-ins"): a plain HTTP server that answers the
 * camera's CGI requests (Config.cgi on the CGI port, device info and upgrade on the info port) from
 * its own state: a folder of recorded files, a settings map and a recording flag. A change, a
 * delete or an upload shows in the next answer. On TCP 58699 it sends the EDR telemetry frames the
 * app reads (FF 55 10, id, length, payload, checksum) from its telemetry values, once a second
 * while the app has real-time EDR data switched on (its FF 55 10 96 control frame). Start it, then
 * run the app with -Ddashcam.camera.host=127.0.0.1:
 *   java -cp target/classes standin.camera.MStarCameraStandIn [folder] [cgiPort=80] [infoPort=8000] [edrPort=58699]
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MStarCameraStandIn {
    private final File root;
    /** Property names without regard to case, as the camera takes them: one key per setting. */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean recording;
    private long recordStart;
    private HttpServer cgi;
    private HttpServer info;
    private ServerSocket edr;
    /** Speed (0.1 km/h), acceleration x/y/z (0.000122 g) and angular velocity x/y/z (0.0175 °/s). */
    private final int[] telemetry = new int[7];
    private boolean edrLive = true;

    public MStarCameraStandIn(File root) {
        this.root = root;
        resetSettings();
    }

    private synchronized void resetSettings() {
        settings.clear();
        settings.put("Camera.Menu.VideoRes", "1080P30");
        settings.put("Camera.Menu.LoopingVideo", "1MIN");
        settings.put("Camera.Menu.MTD", "OFF");
        settings.put("Camera.Menu.3118", "0"); // the rear lens's mirror
        settings.put("Camera.Menu.SD0", "READY");
        settings.put("Camera.Menu.FWversion", "STANDIN-MSTAR-1.0");
        settings.put("Camera.Menu.UIMode", "VIDEO");
        settings.put("Net.WIFI_AP.SSID", "DASHCAM-STANDIN");
        settings.put("Net.WIFI_AP.CryptoKey", "12345678");
        settings.put("Camera.Preview.RTSP.av", "1");
        settings.put("Camera.Preview.Source.Totals", "2");
        settings.put("Camera.Preview.Source.1.Camid", "front");
    }

    public void start(int cgiPort, int infoPort) throws IOException {
        start("127.0.0.1", cgiPort, infoPort);
    }

    /** As above, on another loopback address (tests running side by side each take their own). */
    public void start(String host, int cgiPort, int infoPort) throws IOException {
        cgi = HttpServer.create(new InetSocketAddress(host, cgiPort), 16);
        cgi.createContext("/", this::handleCgiPort);
        cgi.start();
        info = HttpServer.create(new InetSocketAddress(host, infoPort), 16);
        info.createContext("/", this::handleInfoPort);
        info.start();
    }

    /** Also serves the EDR telemetry channel on edrPort. */
    public void start(String host, int cgiPort, int infoPort, int edrPort) throws IOException {
        start(host, cgiPort, infoPort);
        edr = new ServerSocket(edrPort, 4, InetAddress.getByName(host));
        Thread t = new Thread(this::serveEdr, "mstar-standin-edr");
        t.setDaemon(true);
        t.start();
    }

    /** The vehicle's telemetry as the camera's EDR box reports it (see the field above). */
    public synchronized void setTelemetry(int... values) {
        System.arraycopy(values, 0, telemetry, 0, Math.min(values.length, telemetry.length));
    }

    public synchronized boolean isEdrLive() {
        return edrLive;
    }

    private void serveEdr() {
        while (edr != null && !edr.isClosed()) {
            try {
                Socket s = edr.accept();
                Thread reader = new Thread(() -> readEdrControl(s), "mstar-standin-edr-read");
                reader.setDaemon(true);
                reader.start();
                Thread writer = new Thread(() -> {
                    try (s; OutputStream out = s.getOutputStream()) {
                        while (!s.isClosed()) {
                            // The frame carries whatever values were last passed to setTelemetry,
                            // unchanged from one frame to the next, where a camera reports
                            // readings from its sensors as they change.
                            if (isEdrLive()) out.write(edrFrame());
                            out.flush();
                            Thread.sleep(1000);
                        }
                    } catch (IOException | InterruptedException e) {
                        // the app closed the channel
                    }
                }, "mstar-standin-edr-write");
                writer.setDaemon(true);
                writer.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The telemetry frame: FF 55 10 91, payload length, seven 16-bit values, checksum. */
    private synchronized byte[] edrFrame() {
        byte[] f = new byte[5 + telemetry.length * 2 + 1];
        f[0] = (byte) 0xFF;
        f[1] = 0x55;
        f[2] = 0x10;
        f[3] = (byte) 0x91;
        f[4] = (byte) (telemetry.length * 2);
        for (int i = 0; i < telemetry.length; i++) {
            f[5 + 2 * i] = (byte) (telemetry[i] >> 8);
            f[6 + 2 * i] = (byte) telemetry[i];
        }
        f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    /** Sum of every byte and the checksum is zero (mod 256). */
    private static byte checksum(byte[] b, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) sum += b[i];
        return (byte) -sum;
    }

    /** The app's control frame FF 55 10 96 05 q m c s e: e 2 switches real-time data on, 1 off. */
    private void readEdrControl(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] f = new byte[11];
            while (in.readNBytes(f, 0, f.length) == f.length) {
                if ((f[0] & 0xFF) == 0xFF && f[1] == 0x55 && (f[3] & 0xFF) == 0x96 && checksum(f, 10) == f[10]) {
                    synchronized (this) {
                        edrLive = f[9] == 2;
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void stop() {
        try {
            if (edr != null) edr.close();
        } catch (IOException e) {
            // already closed
        }
        edr = null;
        if (cgi != null) cgi.stop(0);
        if (info != null) info.stop(0);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized Map<String, String> settings() {
        return new LinkedHashMap<>(settings);
    }

    // ---- port 80: Config.cgi, the menu, the files ------------------------------------------

    private void handleCgiPort(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/Config.cgi") || path.equals("/cgi-bin/Config.cgi/")) {
                String query = ex.getRequestURI().getRawQuery();
                if ("POST".equals(ex.getRequestMethod())) query = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                reply(ex, 200, "text/plain", config(parse(query), all(query, "property"), all(query, "value")));
            } else if (path.equals("/cammenu.xml")) {
                reply(ex, 200, "text/xml", menuXml());
            } else if (path.equals("/devicestate")) {
                reply(ex, 200, "application/json", "{\"code\":200,\"recording\":" + (isRecording() ? 1 : 0) + "}");
            } else if (path.startsWith("/thumb/")) { // /thumb/{type}/{camera}/{name}
                String[] p = path.split("/");
                File f = new File(root, "SD/" + folderOf(p[2]) + "/" + p[3] + "/" + p[4]);
                if (f.isFile()) reply(ex, 200, "image/jpeg", CardFolder.thumbnail(f));
                else reply(ex, 404, "text/plain", "not found");
            } else {
                File f = new File(root, path);
                if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    reply(ex, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    /** Every value of one key, in order: a request may ask for several properties at once. */
    private static List<String> all(String query, String key) {
        List<String> list = new ArrayList<>();
        if (query == null) return list;
        for (String part : query.split("&")) {
            if (part.startsWith(key + "=")) list.add(URLDecoder.decode(part.substring(key.length() + 1), StandardCharsets.UTF_8));
        }
        return list;
    }

    private synchronized String config(Map<String, String> q, List<String> properties, List<String> values) {
        String action = q.getOrDefault("action", "");
        String property = q.getOrDefault("property", "");
        switch (action) {
            case "get": {
                StringBuilder sb = new StringBuilder(ok(""));
                for (String p : properties) sb.append(get(p).substring(ok("").length()));
                return sb.toString();
            }
            case "set": {
                String result = ok("");
                for (int i = 0; i < properties.size(); i++) result = set(properties.get(i), i < values.size() ? values.get(i) : "");
                return result;
            }
            case "setcamid":
                settings.put("Camera.Preview.Source.1.Camid", q.getOrDefault("value", "front"));
                return ok("");
            case "del":
                return delete(property);
            case "dir":
            case "reardir":
                return list(action.equals("reardir") ? "R" : "F", property,
                        intOf(q.get("from"), 0), intOf(q.get("count"), 20));
            default:
                return "709\n";
        }
    }

    private String ok(String body) {
        return "0\nOK\n" + body;
    }

    private String get(String property) {
        Map<String, String> all = new LinkedHashMap<>(settings);
        all.put("Camera.Preview.MJPEG.status.mode", "Videomode");
        all.put("Camera.Preview.MJPEG.status.record", recording ? "Recording" : "Standby");
        all.put("Camera.Preview.MJPEG.TimeStamp.year", new SimpleDateFormat("yyyy", Locale.US).format(new Date()));
        all.put("CurDuration", recording ? String.valueOf((System.currentTimeMillis() - recordStart) / 1000 + 1) : "-1");
        all.put("Camera.Menu.VideoClipTime", settings.get("Camera.Menu.LoopingVideo")); // program B's name for the clip length
        all.put("Camera.Menu.CameraRecTime", String.valueOf(recording ? System.currentTimeMillis() - recordStart : 0)); // ms
        long used = CardFolder.usedBytes(new File(root, "SD"));
        all.put("Camera.Menu.CardInfo.CardStatus", "NORMAL");
        all.put("Camera.Menu.CardInfo.LifeTimeTotal", String.valueOf(CARD_BYTES));
        all.put("Camera.Menu.CardInfo.RemainLifeTime", String.valueOf(CARD_BYTES - used));
        StringBuilder sb = new StringBuilder();
        boolean prefix = property.endsWith("*");
        String key = prefix ? property.substring(0, property.length() - 1) : property;
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (prefix ? e.getKey().regionMatches(true, 0, key, 0, key.length()) : e.getKey().equalsIgnoreCase(key)) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return ok(sb.toString());
    }

    private String set(String property, String value) {
        switch (property) {
            case "Video":
                switch (value) {
                    case "record":
                        if (recording) newFile("Normal", "F", "MP4", recordStart);
                        else recordStart = System.currentTimeMillis();
                        recording = !recording;
                        return ok("");
                    case "capture":
                        newFile("Photo", "F", "JPG", System.currentTimeMillis());
                        return ok("");
                    case "rec_emer":
                        newFile("Event", "F", "MP4", System.currentTimeMillis() - 10_000);
                        return ok("");
                    default:
                        return ok("");
                }
            case "SD0":
                // Formatting only deletes the SD folder tree under root, where a camera erases its
                // whole card.
                if (value.equals("format")) CardFolder.deleteTree(new File(root, "SD"));
                return ok("");
            case "FactoryReset":
                resetSettings();
                return ok("");
            case "Net":
            case "Playback":
            case "APPInterface":
            case "TimeSettings":
                settings.put("Last." + property, value);
                return ok("");
            default:
                String key = property.startsWith("Net.") || property.startsWith("Camera.") ? property : "Camera.Menu." + property;
                settings.put(key, value.replaceFirst("(?<=\\d)fps$", "")); // a resolution kept as 1080P30, also when MStar2 sends 1080P30fps
                return ok("");
        }
    }

    /** The property is the file's path with "/" sent as "$" (or "&"). */
    private String delete(String property) {
        String path = property.replace('$', '/').replace('&', '/');
        File f = new File(root, path);
        return f.isFile() && f.delete() ? ok("") : "-1\nfailed\n";
    }

    private static String folderOf(String property) {
        switch (property) {
            case "Event": return "Event";
            case "Parking": return "Parking";
            case "Photo": return "Photo";
            default: return "Normal";
        }
    }

    private String list(String lens, String property, int from, int count) {
        File dir = new File(root, "SD/" + folderOf(property) + "/" + lens);
        File[] files = dir.listFiles(File::isFile);
        List<File> sorted = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        sorted.sort(Comparator.comparing(File::getName).reversed());
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(property).append(">\n");
        int end = Math.min(sorted.size(), from + count);
        for (int i = Math.max(from, 0); i < end; i++) {
            File f = sorted.get(i);
            String name = f.getName();
            sb.append("<file>\n<name>/SD/").append(folderOf(property)).append('/').append(lens).append('/').append(name).append("</name>\n")
              .append("<format>").append(name.endsWith("JPG") ? "jpeg" : "mp4").append("</format>\n")
              .append("<size>").append(f.length()).append("</size>\n<attr>RW</attr>\n")
              .append("<time>").append(time.format(new Date(f.lastModified()))).append("</time>\n</file>\n");
        }
        sb.append("<amount>").append(Math.max(0, end - from)).append("</amount>\n</").append(property).append(">\n");
        return sb.toString();
    }

    private void newFile(String folder, String lens, String ext, long start) {
        File dir = new File(root, "SD/" + folder + "/" + lens);
        dir.mkdirs();
        String name = "REC" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(start))
                + "-" + String.format(Locale.US, "%04d", countFiles(dir) + 1) + "." + ext;
        try {
            // Writes one line of text in place of the encoded MP4 video or JPEG photo a camera
            // records, so a client reading the file gets that text and no media data.
            Files.write(new File(dir, name).toPath(), ("recorded by the stand-in at " + new Date()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final long CARD_BYTES = 32L * 1024 * 1024 * 1024;

    private static int countFiles(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    private String menuXml() {
        return "<?xml version=\"1.0\"?>\n<camera>\n"
                + "<menu title=\"VideoRes\" id=\"VideoRes\">\n<sel>Video resolution</sel>\n<item id=\"1080P30\">1080P30</item>\n<item id=\"720P30\">720P30</item>\n</menu>\n"
                + "<menu title=\"LoopingVideo\" id=\"LoopingVideo\">\n<sel>Loop recording</sel>\n<item id=\"1MIN\">1 MIN</item>\n<item id=\"2MIN\">2 MIN</item>\n<item id=\"3MIN\">3 MIN</item>\n</menu>\n"
                + "<menu title=\"MTD\" id=\"MTD\">\n<sel>Motion detection</sel>\n<item id=\"ON\">ON</item>\n<item id=\"OFF\">OFF</item>\n</menu>\n"
                + "<menu title=\"SD0\" id=\"SD0\">\n<sel>Format SD card</sel>\n</menu>\n"
                + "<menu title=\"FactoryReset\" id=\"FactoryReset\">\n<sel>Factory reset</sel>\n</menu>\n"
                + "</camera>\n";
    }

    // ---- port 8000: device info, firmware upgrade and upload -------------------------------

    private void handleInfoPort(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        switch (path) {
            case "/deviceinfo":
                reply(ex, 200, "application/json", "{\"code\":200,\"model\":\"STANDIN\",\"version\":\""
                        + settings().get("Camera.Menu.FWversion") + "\"}");
                break;
            case "/upgrade":
                File fw = new File(root, "upload");
                String[] names = fw.list();
                reply(ex, 200, "application/json", "{\"code\":200,\"files\":" + (names == null ? 0 : names.length) + "}");
                break;
            case "/upload":
                File dir = new File(root, "upload");
                dir.mkdirs();
                Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
                Files.write(new File(dir, "firmware-" + q.getOrDefault("type", "0") + ".bin").toPath(), body);
                reply(ex, 200, "text/plain", "OK");
                break;
            default:
                reply(ex, 404, "text/plain", "not found");
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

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

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-mstar");
        root.mkdirs();
        MStarCameraStandIn standIn = new MStarCameraStandIn(root);
        int cgiPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int infoPort = args.length > 2 ? Integer.parseInt(args[2]) : 8000;
        int edrPort = args.length > 3 ? Integer.parseInt(args[3]) : 58699;
        standIn.start("127.0.0.1", cgiPort, infoPort, edrPort);
        System.out.println("MStar camera stand-in on 127.0.0.1:" + cgiPort + ", :" + infoPort + " and :" + edrPort + ", files in " + root);
    }
}
