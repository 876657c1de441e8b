/*
 * Camera stand-in: a JieLi dash-cam's CTP command channel, as program A's camera/JLClient and JLCase
 * (with the com.jieli command classes) speak it, and the HTTP server its files are fetched from.
 * Not the camera's firmware: a small server that answers from its own state, a media folder (the
 * card: DCIM/front and DCIM/rear), the parameters of each topic and a recording flag.
 *   TCP :3333 CTP packets: "CTP:", topic length (2 bytes, little-endian), topic, JSON length (4 bytes,
 *         little-endian), JSON {"errno":..,"op":..,"param":{..}}; each command is answered under its
 *         topic. APP_ACCESS, CTP_KEEP_ALIVE, VIDEO_CTRL (status 1/0; stopping writes a file),
 *         PULL_VIDEO_STATUS, TF_CAP (left, total MB), FORWARD_MEDIA_FILES_LIST (files: path, time,
 *         size, video), FILES_DELETE (path_0..), PHOTO_CTRL, DATE_TIME, AP_SSID_INFO, SYSTEM_DEFAULT,
 *         FORMAT; any other topic keeps the parameters of its PUT and answers them to a GET.
 *   :80   GET /DCIM/... the files.
 * Start: java -cp target/classes standin.camera.JieLiCamera [ctpPort=3333] [folder=target/standin/jieli] [httpPort=80]
 * and run the app with -Ddashcam.camera.host=127.0.0.1 (the camera shares 192.168.1.1 with MStar,
 * so run one of the two stand-ins at a time).
 */
package standin.camera;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JieLiCamera {
    private final File root;
    private final File card;
    private final Map<String, Map<String, String>> topics = new LinkedHashMap<>();
    private boolean recording = true;
    private long clockOffset;

    JieLiCamera(File root) throws IOException {
        this.root = root;
        this.card = new File(root, "DCIM");
        defaults();
        if (StandIn.allFiles(card).isEmpty()) seed();
    }

    private void defaults() {
        topics.clear();
        put("VIDEO_RESOLUTION", "value", "1");
        put("VIDEO_LOOP", "value", "1");
        put("VIDEO_MIC", "value", "1");
        put("GRA_SEN", "value", "2");
        put("KEY_VOICE", "value", "1");
        put("AP_SSID_INFO", "ssid", "STANDIN-JIELI");
        put("AP_SSID_INFO", "pwd", "12345678");
    }

    private void put(String topic, String key, String value) {
        topics.computeIfAbsent(topic, t -> new LinkedHashMap<>()).put(key, value);
    }

    private void seed() throws IOException {
        long t = now() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 60_000L) {
            StandIn.record(new File(card, "front/" + name("VID_", t, ".MOV")), t);
            StandIn.record(new File(card, "rear/" + name("VID_", t, ".MOV")), t);
        }
        StandIn.record(new File(card, "front/" + name("IMG_", t, ".JPG")), t);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String name(String prefix, long time, String ext) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(time) + ext;
    }

    /** The "param" object of a command, every value as the string the command classes send. */
    private static Map<String, String> params(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        int at = json.indexOf("\"param\"");
        if (at < 0) return map;
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json.substring(at + 7));
        while (m.find()) map.put(unescape(m.group(1)), unescape(m.group(2)));
        return map;
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String op(String json) {
        Matcher m = Pattern.compile("\"op\"\\s*:\\s*\"(\\w+)\"").matcher(json);
        return m.find() ? m.group(1) : "PUT";
    }

    /** A JSON object of string values, except the ones given raw (arrays). */
    private static String object(Map<String, String> values, String... raw) {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            sb.append(sb.length() > 1 ? "," : "").append(StandIn.json(k)).append(':');
            sb.append(java.util.Arrays.asList(raw).contains(k) ? v : StandIn.json(v));
        });
        return sb.append('}').toString();
    }

    private static String reply(int errno, String op, String param) {
        return "{\"errno\":" + errno + ",\"op\":\"" + op + "\",\"param\":" + param + "}";
    }

    /** Answers one command; a NOTIFY the camera sends along with it goes to notify. */
    synchronized String command(String topic, String json, StringBuilder notify) throws IOException {
        String op = op(json);
        Map<String, String> p = params(json);
        Map<String, String> out = new LinkedHashMap<>();
        switch (topic) {
            case "APP_ACCESS":
                out.put("type", "0");
                out.put("ver", p.getOrDefault("ver", "1.0"));
                return reply(0, op, object(out));
            case "CTP_KEEP_ALIVE":
                return reply(0, op, "{}");
            case "VIDEO_CTRL": {
                boolean want = "1".equals(p.get("status"));
                if (recording && !want) {
                    long t = now();
                    StandIn.record(new File(card, "front/" + name("VID_", t, ".MOV")), t);
                    StandIn.record(new File(card, "rear/" + name("VID_", t, ".MOV")), t);
                    notify.append("VIDEO_FINISH");
                }
                recording = want;
                out.put("status", recording ? "1" : "0");
                return reply(0, op, object(out));
            }
            case "PULL_VIDEO_STATUS":
                out.put("status", recording ? "1" : "0");
                return reply(0, op, object(out));
            case "TF_CAP": {
                long total = 32 * 1024, left = total - StandIn.used(card) / (1024 * 1024);
                out.put("left", String.valueOf(left));
                out.put("total", String.valueOf(total));
                return reply(0, op, object(out));
            }
            case "FORWARD_MEDIA_FILES_LIST": {
                StringBuilder files = new StringBuilder("[");
                String base = root.getAbsolutePath() + File.separator;
                for (File f : StandIn.allFiles(card)) {
                    files.append(files.length() > 1 ? "," : "").append("{\"path\":").append(StandIn.json(f.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/')))
                            .append(",\"time\":").append(f.lastModified()).append(",\"size\":").append(f.length())
                            .append(",\"video\":").append(StandIn.isVideo(f.getName()) ? 1 : 0).append('}');
                }
                out.put("files", files.append(']').toString());
                return reply(0, op, object(out, "files"));
            }
            case "FILES_DELETE":
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().startsWith("path_")) continue;
                    File f = StandIn.under(root, e.getValue().replaceFirst("^/+", ""));
                    if (f == null || !f.isFile() || !f.delete()) {
                        out.put("path", e.getValue());
                        out.put("status", "0");
                        return reply(11, op, object(out));
                    }
                }
                out.put("status", "1");
                return reply(0, op, object(out));
            case "PHOTO_CTRL": {
                long t = now();
                File f = StandIn.record(new File(card, "front/" + name("IMG_", t, ".JPG")), t);
                String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(t);
                out.put("desc", "{\"y\":1,\"c\":0,\"w\":640,\"h\":360,\"f\":\"DCIM/front/" + f.getName() + "\",\"t\":\"" + stamp + "\",\"e\":\"" + stamp + "\",\"s\":" + f.length() + "}");
                return reply(0, op, object(out));
            }
            case "DATE_TIME":
                try {
                    clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(p.get("date")).getTime() - System.currentTimeMillis();
                } catch (Exception e) {
                    return reply(1, op, "{\"msg\":\"bad date\"}");
                }
                return reply(0, op, object(p));
            case "SYSTEM_DEFAULT":
                defaults();
                out.put("def", "1");
                return reply(0, op, object(out));
            case "FORMAT":
                StandIn.clear(card);
                out.put("frm", "1");
                return reply(0, op, object(out));
            default:
                if (op.equals("GET")) {
                    Map<String, String> known = topics.get(topic);
                    return known == null ? reply(1, op, "{\"msg\":\"unknown topic\"}") : reply(0, op, object(known));
                }
                topics.computeIfAbsent(topic, t -> new LinkedHashMap<>()).putAll(p);
                return reply(0, op, object(topics.get(topic)));
        }
    }

    private static void write(OutputStream out, String topic, String json) throws IOException {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8), j = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(4 + 2 + t.length + 4 + j.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("CTP:".getBytes(StandardCharsets.US_ASCII)).putShort((short) t.length).put(t).putInt(j.length).put(j);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    void serveClient(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                if (!"CTP:".equals(new String(head, StandardCharsets.US_ASCII))) throw new IOException("bad packet header");
                byte[] len2 = new byte[2];
                in.readFully(len2);
                byte[] topic = new byte[ByteBuffer.wrap(len2).order(ByteOrder.LITTLE_ENDIAN).getShort()];
                in.readFully(topic);
                byte[] len4 = new byte[4];
                in.readFully(len4);
                byte[] json = new byte[ByteBuffer.wrap(len4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(json);
                String t = new String(topic, StandardCharsets.UTF_8), j = new String(json, StandardCharsets.UTF_8);
                StringBuilder notify = new StringBuilder();
                String answer = command(t, j, notify);
                write(out, t, answer);
                if (!t.equals("CTP_KEEP_ALIVE")) StandIn.log("jieli", t + " " + j + " -> " + (answer.length() > 160 ? answer.substring(0, 160) + "..." : answer));
                if (notify.length() > 0) write(out, notify.toString(), reply(0, "NOTIFY", "{}"));
            }
        } catch (IOException e) {
            StandIn.log("jieli", "client left: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws IOException {
        int ctpPort = StandIn.port(args, 0, 3333);
        JieLiCamera camera = new JieLiCamera(StandIn.folder(args, 1, "jieli"));
        int httpPort = StandIn.port(args, 2, 80);
        HttpServer http = StandIn.http(httpPort);
        StandIn.route(http, "/", ex -> {
            File f = StandIn.under(camera.root, StandIn.path(ex).replaceFirst("^/+", ""));
            if (f == null || !f.isFile()) StandIn.send(ex, 404, "text/plain", "no such file");
            else StandIn.sendFile(ex, f);
        });
        http.start();
        StandIn.log("jieli", "CTP on 127.0.0.1:" + ctpPort + ", files on :" + httpPort + ", card " + camera.card.getAbsolutePath());
        try (ServerSocket server = new ServerSocket(ctpPort, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> camera.serveClient(s), "jieli-ctp").start();
            }
        }
    }
}
