/*
 * Stand-in for a HiSi dash cam (see README, "Stand-ins"): a plain HTTP server that answers the
 * `GET /?custom=1&cmd=NNNN[&par=..][&str=..]` commands with the camera's XML, from its own state: a
 * settings map (command -> value), a recording flag and a folder of recorded files (Normal, Event,
 * Photo, each with F and R for the two lenses). A change, a delete or a format shows in the next
 * answer. Start it, then run the app with -Ddashcam.camera.host=127.0.0.1:
 *   java -cp target/classes standin.camera.HiSiCameraStandIn [folder] [port=80] [bind=127.0.0.1] [ly] (events on TCP 3333)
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
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HiSiCameraStandIn {
    private static final String[] FOLDERS = {"Normal", "Event", "Photo", "Parking"};
    /**
     * The card's size is fixed here at 32 GiB, whatever disk holds the folder, unlike a camera,
     * which reports the card it has in. Command 3102 gives this as the total and subtracts from it
     * what CardFolder.usedBytes reports for the SD folder.
     */
    private static final long CARD_BYTES = 32L * 1024 * 1024 * 1024;

    private final File root;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private boolean recording;
    private long recordingSince;
    private String ssid = "DASHCAM-STANDIN";
    private String passphrase = "12345678";
    private HttpServer server;
    private ServerSocket push;
    private final List<Socket> pushClients = new CopyOnWriteArrayList<>();

    public HiSiCameraStandIn(File root) {
        this.root = root;
        resetSettings();
    }

    /** The loopback address it binds (127.0.0.1 unless given). */
    private String bind = "127.0.0.1";

    public HiSiCameraStandIn(File root, String bind) {
        this(root);
        this.bind = bind;
    }

    /** Started as the LY camera (program B's), 3011 is its factory reset instead of the device info. */
    private boolean ly;

    public HiSiCameraStandIn asLy() {
        ly = true;
        return this;
    }

    private synchronized void resetSettings() {
        settings.clear();
        settings.put("2002", "0");   // video resolution
        settings.put("2003", "1");   // loop recording length
        settings.put("2005", "6");   // exposure, 0..12 with 6 the middle (0 %)
        settings.put("2007", "1");   // audio recording
        settings.put("2008", "0");   // screen saver, an index into its menu options
        settings.put("3040", "0");   // parking recording time, an index into its menu options
        settings.put("3041", "0");   // parking recording duration, likewise
        settings.put("3038", "0");   // parking monitor (collision sensitivity): 0 off, 1 low, 2 middle, 3 high
        settings.put("3048", "0");   // key beep, 0 off, 1 on
        settings.put("3016", "0");   // card ready
    }

    public void start(int port) throws IOException {
        start(port, 3333);
    }

    /** As below, on another loopback address (tests running side by side each take their own). */
    public void start(String host, int port, int pushPort) throws IOException {
        bind = host;
        start(port, pushPort);
    }

    /** The camera's events go to every phone connected to pushPort. */
    public void start(int port, int pushPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 16);
        server.createContext("/", this::handle);
        server.start();
        push = new ServerSocket(pushPort, 4, InetAddress.getByName(bind));
        CardFolder.acceptInto(push, pushClients, "hisi-standin-push");
    }

    public void stop() throws IOException {
        if (server != null) server.stop(0);
        if (push != null) push.close();
        for (Socket s : pushClients) s.close();
    }

    private void push(String cmd, String status) {
        byte[] message = ("<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n").getBytes(StandardCharsets.UTF_8);
        for (Socket s : pushClients) {
            try {
                s.getOutputStream().write(message);
                s.getOutputStream().flush();
            } catch (IOException e) {
                pushClients.remove(s);
            }
        }
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        if (!q.containsKey("cmd")) {
            File f = new File(root, path);
            if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                reply(ex, 200, Files.readAllBytes(f.toPath()));
            } else {
                reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String cmd = q.get("cmd");
        if ("4001".equals(cmd) && path.length() > 1) { // the thumbnail of a recorded file
            File f = new File(root, path);
            if (f.isFile()) reply(ex, 200, CardFolder.thumbnail(f));
            else reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("5001".equals(cmd)) {
            File dir = new File(root, "upload");
            dir.mkdirs();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("boundary=")) body = firstPart(body, type.substring(type.indexOf("boundary=") + 9));
            Files.write(new File(dir, "firmware.bin").toPath(), body);
        }
        reply(ex, 200, answer(cmd, q.get("par"), q.get("str")).getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String cmd, int status, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
                + "</Status>\n" + body + "</Function>\n";
    }

    synchronized String answer(String cmd, String par, String str) {
        switch (cmd) {
            case "1001": // program A: record (par 1 start, 0 stop, 2 photo); program B: a photo (no par) in photo mode
                if (par == null) {
                    if (!"0".equals(settings.get("3001"))) return xml(cmd, -1, "");
                    newFile("Photo", "JPG");
                } else if ("2".equals(par)) {
                    newFile("Photo", "JPG");
                } else {
                    record("1".equals(par));
                }
                return xml(cmd, 0, "");
            case "2001": // program B: record, par 1 start, 0 stop
                record("1".equals(par));
                return xml(cmd, 0, "");
            case "2016": // seconds recorded so far (0 when idle)
                return xml(cmd, 0, "<Value>" + (recording ? Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000) : 0) + "</Value>\n");
            case "2017": // a photo while recording
                if (!recording) return xml(cmd, -1, "");
                newFile("Photo", "JPG");
                return xml(cmd, 0, "");
            case "3049": // lock the clip being recorded
                if (!recording) return xml(cmd, -1, "");
                newFile("Event", "MP4");
                return xml(cmd, 0, "");
            case "3014": { // every setting, as Cmd/Status pairs
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
                Map<String, String> all = new LinkedHashMap<>(settings);
                all.put("2103", recording ? "1" : "0");
                for (Map.Entry<String, String> e : all.entrySet()) {
                    sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
                }
                return sb.append("</Function>\n").toString();
            }
            case "3012":
                return xml(cmd, 0, "<String>STANDIN-HISI-1.0</String>\n");
            case "3011": // program A's device info; the LY camera's factory reset
                if (ly) resetSettings();
                return xml(cmd, 0, ly ? "" : "<String>STANDIN-HISI-1.0</String>\n");
            case "3024":
                return xml(cmd, 0, "<Value>1</Value>\n");
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<Cmd>" + cmd + "</Cmd>\n<Status>0</Status>\n<SSID>" + ssid
                        + "</SSID>\n<PASSPHRASE>" + passphrase + "</PASSPHRASE>\n</LIST>\n";
            case "3003":
            case "3124":
                if (str != null) ssid = str;
                return xml(cmd, 0, "");
            case "3004":
            case "3105":
                if (str != null) passphrase = str;
                return xml(cmd, 0, "");
            case "3102": {
                long used = CardFolder.usedBytes(new File(root, "SD"));
                return xml(cmd, 0, "<TotalValue>" + CARD_BYTES + "</TotalValue>\n<FreeValue>" + (CARD_BYTES - used) + "</FreeValue>\n");
            }
            case "3010": // format
            case "SD0": // the menu's format row, sent under its menu id
                CardFolder.deleteTree(new File(root, "SD"));
                return xml(cmd, 0, "");
            case "FactoryReset": // the menu's reset row, sent under its menu id
                resetSettings();
                return xml(cmd, 0, "");
            case "3110":
                return xml(cmd, 0, "");
            case "3036":
            case "3031":
                return menu();
            case "4104": // list: str = fileType-from-count
                return list(str);
            case "3015": // program B's list: every file on the card
                return allFiles();
            case "4003": // delete: str = the card path (A:\... or A:/...)
                return xml(cmd, delete(str) ? 0 : -1, "");
            default:
                if (par != null) settings.put(cmd, par);
                return xml(cmd, 0, "");
        }
    }

    /** The content of a multipart/form-data body's first part: after its blank line, up to the next delimiter. */
    private static byte[] firstPart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("--" + boundary));
        int end = text.indexOf("\r\n--" + boundary, start);
        if (start < 0 || end < 0) return body;
        return Arrays.copyOfRange(body, start + 4, end);
    }

    private void record(boolean start) {
        if (recording && !start) newFile("Normal", "MP4");
        if (!recording && start) recordingSince = System.currentTimeMillis();
        recording = start;
        push("2001", start ? "1" : "0");
    }

    private String menu() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n"
                + "<Item><Name>Video resolution</Name><Cmd>2002</Cmd><MenuList>"
                + "<Option><Index>0</Index><Id>1080P</Id></Option><Option><Index>1</Index><Id>720P</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Loop recording</Name><Cmd>2003</Cmd><MenuList>"
                + "<Option><Index>1</Index><Id>1 min</Id></Option><Option><Index>3</Index><Id>3 min</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Audio recording</Name><Cmd>2007</Cmd><MenuList>"
                + "<Option><Index>0</Index><Id>off</Id></Option><Option><Index>1</Index><Id>on</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Screen saver</Name><Cmd>2008</Cmd><MenuList>"
                + "<Option><Index>0</Index><Id>off</Id></Option><Option><Index>1</Index><Id>10 seconds</Id></Option>"
                + "<Option><Index>2</Index><Id>30 seconds</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Parking recording time</Name><Cmd>3040</Cmd><MenuList>"
                + "<Option><Index>0</Index><Id>off</Id></Option><Option><Index>1</Index><Id>12 h</Id></Option>"
                + "<Option><Index>2</Index><Id>24 h</Id></Option><Option><Index>3</Index><Id>48 h</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Parking recording duration</Name><Cmd>3041</Cmd><MenuList>"
                + "<Option><Index>0</Index><Id>30 s</Id></Option><Option><Index>1</Index><Id>1 min</Id></Option>"
                + "<Option><Index>2</Index><Id>2 min</Id></Option></MenuList></Item>\n"
                + "<Item><Name>Format</Name><Cmd>SD0</Cmd></Item>\n"
                + "<Item><Name>Reset</Name><Cmd>FactoryReset</Cmd></Item>\n"
                + "</LIST>\n";
    }

    private String list(String spec) {
        String[] parts = spec == null ? new String[0] : spec.split("-");
        String folder;
        switch (parts.length > 0 ? parts[0] : "0") {
            case "1": folder = "Event"; break;
            case "2": folder = "Photo"; break;
            case "3": folder = "Parking"; break;
            default: folder = "Normal";
        }
        int from = parts.length > 1 ? Math.max(1, Integer.parseInt(parts[1])) : 1;
        int count = parts.length > 2 ? Integer.parseInt(parts[2]) : 20;
        List<File> files = new ArrayList<>();
        for (String lens : new String[]{"F", "R"}) {
            File[] in = new File(root, "SD/" + folder + "/" + lens).listFiles(File::isFile);
            if (in != null) files.addAll(Arrays.asList(in));
        }
        files.sort(Comparator.comparing(File::getName));
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (int i = from - 1; i < Math.min(files.size(), from - 1 + count); i++) {
            File f = files.get(i);
            String rel = root.toPath().relativize(f.toPath()).toString().replace('/', '\\');
            sb.append("<ALLFile><File>\n<name>").append(f.getName()).append("</name>\n<fpath>A:\\").append(rel).append("</fpath>\n")
              .append("<size>").append(f.length()).append("</size>\n<time>").append(time.format(new Date(f.lastModified())))
              .append("</time>\n<attr>").append(folder.equals("Event") ? "33" : "32").append("</attr>\n")
              .append("<thumbnail>A:\\").append(rel).append("</thumbnail>\n</File></ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private String allFiles() {
        List<File> files = new ArrayList<>();
        collect(new File(root, "SD"), files);
        files.sort(Comparator.comparing(File::getName));
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (File f : files) {
            String rel = root.toPath().relativize(f.toPath()).toString().replace('/', '\\');
            sb.append("<ALLFile><File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>A:\\").append(rel)
              .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(f.lastModified() / 1000)
              .append("</TIMECODE>\n<TIME>").append(time.format(new Date(f.lastModified())))
              .append("</TIME>\n<ATTR>32</ATTR>\n</File></ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else out.add(c);
        }
    }

    private boolean delete(String cardPath) {
        if (cardPath == null) return false;
        String rel = cardPath.replace("A:", "").replace('\\', '/').replaceAll("^/+", "");
        File f = new File(root, rel);
        return f.isFile() && f.delete();
    }

    private void newFile(String folder, String ext) {
        File dir = new File(root, "SD/" + folder + "/F");
        dir.mkdirs();
        String[] names = dir.list();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_"
                + String.format(Locale.US, "%04d", (names == null ? 0 : names.length) + 1) + "A." + ext;
        try {
            // Each "recorded" clip or photo is a one-line text file, not an MP4 or JPEG. A camera
            // writes real media here, so any code that reads these files as video or images gets
            // only this text.
            Files.write(new File(dir, name).toPath(), ("recorded by the stand-in at " + new Date()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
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

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-hisi");
        root.mkdirs();
        HiSiCameraStandIn standIn = new HiSiCameraStandIn(root, args.length > 2 ? args[2] : "127.0.0.1");
        if (args.length > 3 && args[3].equals("ly")) standIn.asLy();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        standIn.start(port, 3333);
        System.out.println("HiSi camera stand-in on 127.0.0.1:" + port + " (events on :3333), files in " + root);
    }
}
