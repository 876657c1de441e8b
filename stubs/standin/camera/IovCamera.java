/*
 * Camera stand-in: the 193.168.0.1 camera of program B's com.bririrex.app.sdk (CommandSender and
 * HotHttpTransport, IOVWifiUtils discovery). Not the camera's firmware: a small server that answers
 * from its own state, a media folder (the card: card/ front files, card_rear/ rear files; REC_*
 * recordings, EVT_* events), a settings map and a login session.
 *   :80   /cgi-bin/cmd?name=<command> (JSON parameters in the body), /?query_devinfo, /<file name>;
 *         answers JSON with "errcode" 0 on success. Commands: get_base_info, login_session,
 *         get_settings, set_settings, set_auth, set_wifi, get_system_info, get_logon_list, reboot,
 *         get_storage_stat, format_sdcard, delete_file, event_query(_rear),
 *         playback_file_list(_rear), get_bandmasync, get_rear_cam_connect_info, start_live.
 *   UDP :8085 discovery: "IOV_SEARCH" is answered with "IOV_SEARCH:<this camera's address>".
 * Start: java -cp target/classes standin.camera.IovCamera [port=80] [folder=target/standin/iov] [udpPort=8085] [address=127.0.0.1]
 * and run the app with -Ddashcam.camera.host=<address>. The app's own discovery socket takes UDP
 * port 8085 on all addresses, so when both run on one machine give the stand-in another loopback
 * address (127.0.0.2) and the app the same, or the camera's answer comes back to the camera.
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IovCamera {
    private static final String SEARCH = "IOV_SEARCH";

    private final File root;
    private final File front;
    private final File rear;
    private final String address;
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<String> logons = new ArrayList<>();
    private String sessionId = "";
    private String ssid = "STANDIN-IOV", password = "12345678";
    private long bootTime = System.currentTimeMillis();
    private long formattingUntil;

    IovCamera(File root, String address) throws IOException {
        this.root = root;
        this.front = new File(root, "card");
        this.rear = new File(root, "card_rear");
        this.address = address;
        defaults();
        if (StandIn.allFiles(front).isEmpty() && StandIn.allFiles(rear).isEmpty()) seed();
    }

    private void defaults() {
        settings.clear();
        settings.put("display_mode", 0);
        settings.put("graphic_quality", 1);
        settings.put("voice", 1);
        settings.put("video_codec", "h264");
    }

    private void seed() throws IOException {
        long t = System.currentTimeMillis() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 60_000L) {
            StandIn.record(new File(front, name("REC_", t, ".MP4")), t);
            StandIn.record(new File(rear, name("REC_", t, "_R.MP4")), t);
        }
        StandIn.record(new File(front, name("EVT_", t, ".MP4")), t);
        StandIn.record(new File(front, name("EVT_", t + 5_000L, ".JPG")), t + 5_000L);
        StandIn.record(new File(rear, name("EVT_", t, "_R.MP4")), t);
    }

    private static String name(String prefix, long time, String suffix) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(time) + suffix;
    }

    private static String ok(String fields) {
        return "{\"errcode\":0" + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    private static String fail(int code, String why) {
        return "{\"errcode\":" + code + ",\"msg\":" + StandIn.json(why) + "}";
    }

    /** A string or number field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+|true|false)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    synchronized String command(String name, String body, String client) throws IOException {
        switch (name) {
            case "get_base_info":
                return ok("\"nickname\":\"STANDIN-IOV\",\"uuid\":\"standin-iov-0001\",\"model\":\"STANDIN-IOV\",\"version\":\"1.0\",\"ssid\":" + StandIn.json(ssid));
            case "query_devinfo":
                return ok("\"uuid\":\"standin-iov-0001\",\"model\":\"STANDIN-IOV\",\"version\":\"1.0\",\"ip\":" + StandIn.json(address));
            case "login_session":
                sessionId = UUID.randomUUID().toString().replace("-", "");
                logons.add(0, "{\"client_id\":" + StandIn.json(client) + ",\"name\":" + StandIn.json(client) + ",\"time\":" + System.currentTimeMillis() / 1000 + "}");
                return ok("\"sessionid\":" + StandIn.json(sessionId));
            case "get_settings": {
                StringBuilder sb = new StringBuilder();
                settings.forEach((k, v) -> sb.append(sb.length() > 0 ? "," : "").append(StandIn.json(k)).append(':').append(v instanceof String ? StandIn.json((String) v) : v));
                return ok(sb.toString());
            }
            case "set_settings": {
                Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|-?\\d+)").matcher(body);
                int n = 0;
                for (; m.find(); n++) settings.put(m.group(1), m.group(3) != null ? m.group(3) : (Object) Integer.valueOf(m.group(2)));
                return n > 0 ? ok("") : fail(1, "no settings given");
            }
            case "set_auth": {
                String p = field(body, "password");
                if (p == null) return fail(1, "no password given");
                password = p;
                return ok("");
            }
            case "set_wifi":
            case "get_bandmasync": {
                String s = field(body, "ssid"), p = field(body, "password");
                if (s == null && p == null) return fail(1, "no ssid or password given");
                if (s != null) ssid = s;
                if (p != null) password = p;
                return ok("");
            }
            case "get_system_info":
                return ok("\"running_time\":" + (System.currentTimeMillis() - bootTime) / 1000);
            case "get_logon_list":
                return ok("\"logons\":[" + String.join(",", logons) + "]");
            case "reboot":
                bootTime = System.currentTimeMillis();
                sessionId = "";
                return ok("");
            case "get_storage_stat": {
                long video = 0, picture = 0, event = 0;
                for (File f : StandIn.allFiles(root)) {
                    if (f.getName().startsWith("EVT_")) event += f.length();
                    else if (StandIn.isPhoto(f.getName())) picture += f.length();
                    else if (StandIn.isVideo(f.getName())) video += f.length();
                }
                return ok("\"total\":" + (32L << 30) + ",\"video\":" + video + ",\"picture\":" + picture + ",\"event\":" + event
                        + ",\"formatting\":" + (System.currentTimeMillis() < formattingUntil));
            }
            case "format_sdcard":
                StandIn.clear(front);
                StandIn.clear(rear);
                formattingUntil = System.currentTimeMillis() + 3000L;
                return ok("");
            case "delete_file": {
                File f = file(field(body, "name"));
                return f != null && f.delete() ? ok("") : fail(2, "no such file");
            }
            case "event_query":
            case "event_query_rear":
                return ok("\"files\":" + list(name.endsWith("_rear") ? rear : front, "EVT_"));
            case "playback_file_list":
            case "playback_file_list_rear":
                return ok("\"files\":" + list(name.endsWith("_rear") ? rear : front, "REC_"));
            case "get_rear_cam_connect_info":
                return ok("\"connected\":1");
            case "start_live":
                return ok("\"url\":\"rtsp://" + address + ":554/live\",\"channel\":" + (field(body, "channel") == null ? 0 : field(body, "channel")));
            default:
                return fail(404, "unknown command " + name);
        }
    }

    /** The files of dir whose names start with prefix, newest first: name, size, start and end (s). */
    private static String list(File dir, String prefix) {
        StringBuilder sb = new StringBuilder("[");
        for (File f : StandIn.files(dir)) {
            if (!f.getName().startsWith(prefix)) continue;
            long end = f.lastModified() / 1000, start = StandIn.isPhoto(f.getName()) ? end : end - 60;
            sb.append(sb.length() > 1 ? "," : "").append("{\"name\":").append(StandIn.json(f.getName())).append(",\"size\":").append(f.length())
                    .append(",\"start\":").append(start).append(",\"end\":").append(end).append('}');
        }
        return sb.append(']').toString();
    }

    /** A file of the card by its bare name, front first. */
    private File file(String name) {
        if (name == null || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        for (File dir : new File[]{front, rear}) {
            File f = new File(dir, name);
            if (f.isFile()) return f;
        }
        return null;
    }

    void serve(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        String query = ex.getRequestURI().getRawQuery();
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        if (path.equals("/") && "query_devinfo".equals(query)) {
            StandIn.send(ex, 200, "application/json", command("query_devinfo", "", client));
        } else if (path.equals("/cgi-bin/cmd")) {
            String name = String.valueOf(StandIn.param(StandIn.params(query), "name"));
            int brace = name.indexOf('{');
            String body = new String(StandIn.readBody(ex), StandardCharsets.UTF_8);
            if (brace >= 0) { // a POST carries its parameters after the name as well
                if (body.isEmpty()) body = name.substring(brace);
                name = name.substring(0, brace);
            }
            String answer = command(name, body, client);
            StandIn.log("iov", name + " " + body + " -> " + (answer.length() > 160 ? answer.substring(0, 160) + "..." : answer));
            StandIn.send(ex, 200, "application/json", answer);
        } else {
            File f = file(path.substring(1));
            if (f == null) StandIn.send(ex, 404, "text/plain", "no such file");
            else StandIn.sendFile(ex, f);
        }
    }

    /** Answers each discovery datagram with the camera's address, to the port it came from. */
    void serveDiscovery(int udpPort) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), udpPort));
            byte[] buf = new byte[1024];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
                if (!text.equals(SEARCH)) continue;
                byte[] reply = (SEARCH + ":" + address).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                StandIn.log("iov", "discovery from " + in.getSocketAddress() + " answered " + SEARCH + ":" + address);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = StandIn.port(args, 0, 80);
        int udpPort = StandIn.port(args, 2, 8085);
        String address = args.length > 3 ? args[3] : "127.0.0.1";
        if (!InetAddress.getByName(address).isLoopbackAddress()) throw new IllegalArgumentException("a loopback address only: " + address);
        IovCamera camera = new IovCamera(StandIn.folder(args, 1, "iov"), address);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        StandIn.route(server, "/", camera::serve);
        server.start();
        new Thread(() -> {
            try {
                camera.serveDiscovery(udpPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "iov-discovery").start();
        StandIn.log("iov", "listening on " + address + ":" + port + ", discovery on UDP :" + udpPort + ", card " + camera.root.getAbsolutePath());
    }
}
