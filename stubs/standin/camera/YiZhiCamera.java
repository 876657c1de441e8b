/*
 * Camera stand-in: a YiZhi dash-cam's /app/* JSON interface and its TCP push channel, as program A's
 * app/galsarix (DeviceClient, PushClient, GalsaRix) speaks them. Not the camera's firmware: a small
 * server that answers from its own state, a media folder (the card: mnt/card/loop, event, park,
 * photo), a parameter map and a recording flag. Answers are {"result":0,"info":...}.
 *   :80   GET /app/<name>?..: getdeviceattr, getproductinfo, getmediainfo, getbatteryinfo,
 *         capability, getrecduration, getsdinfo, getfilelist (folder, start, end), getthumbnail,
 *         deletefile, getparamitems, getparamvalue, setparamvalue (rec starts and stops recording,
 *         switchcam picks the camera), setwifi, getwifi, getpassword, wifireboot, enterrecorder,
 *         exitrecorder, setting, playback, snapshot, lockvideo, sdformat, reset, settimezone,
 *         setsystime; POST /upload/mnt/sdcard/<size> firmware; GET /mnt/card/... the files.
 *   :5000 push: each connected client gets one JSON object per change, {"msgid":"rec"|"rec_lock"|
 *         "sd"|"file_add"|"file_del"|"battery"|"cam_plugin","info":{..}}.
 * Start: java -cp target/classes standin.camera.YiZhiCamera [port=80] [folder=target/standin/yizhi] [pushPort=5000]
 * and run the app with -Ddashcam.camera.host=127.0.0.1 (the camera at 192.168.169.1).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;

public class YiZhiCamera {
    /** Settable parameters: name, default, then the option labels (option i has value i). */
    private static final String[][] PARAMS = {
            {"rec_resolution", "0", "1080P", "720P"},
            {"rec_split_duration", "1", "1MIN", "3MIN", "5MIN"},
            {"mic", "1", "off", "on"},
            {"gsr_sensitivity", "2", "off", "low", "middle", "high"},
            {"speaker", "1", "off", "low", "high"},
            {"park_gsr_sensitivity", "0", "off", "low", "middle", "high"},
            {"timelapse_rate", "0", "off", "1fps"},
    };
    private static final String[] FOLDERS = {"loop", "event", "park", "photo"};

    private final File root;
    private final File card;
    private final int pushPort;
    private final Map<String, Integer> values = new LinkedHashMap<>();
    private final List<OutputStream> pushClients = new CopyOnWriteArrayList<>();
    private String ssid, wifiPassword, mode = "recorder";
    private boolean recording = true, entered;
    private long recordingSince = System.currentTimeMillis();
    private long clockOffset;
    private int timezone;
    /** The address the app reached this camera by, for the live-view address it is given. */
    private String host = "127.0.0.1";

    YiZhiCamera(File root, int pushPort) throws IOException {
        this.root = root;
        this.card = new File(root, "mnt/card");
        this.pushPort = pushPort;
        defaults();
        if (StandIn.allFiles(card).isEmpty()) seed();
    }

    private void defaults() {
        values.clear();
        for (String[] p : PARAMS) values.put(p[0], Integer.parseInt(p[1]));
        values.put("rec", recording ? 1 : 0);
        values.put("switchcam", 0);
        ssid = "STANDIN-YIZHI";
        wifiPassword = "12345678";
    }

    private void seed() throws IOException {
        long t = now() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 60_000L) StandIn.record(new File(card, "loop/" + name(t, "F.MP4")), t);
        StandIn.record(new File(card, "loop/" + name(t, "R.MP4")), t);
        StandIn.record(new File(card, "event/" + name(t, "F.MP4")), t);
        StandIn.record(new File(card, "park/" + name(t + 20_000L, "F.MP4")), t + 20_000L);
        StandIn.record(new File(card, "photo/" + name(t + 30_000L, "F.JPG")), t + 30_000L);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String name(long time, String suffix) {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(time) + "_" + suffix;
    }

    private static String ok(String info) {
        return "{\"result\":0,\"info\":" + info + "}";
    }

    private static String fail(String why) {
        return "{\"result\":-1,\"info\":" + StandIn.json(why) + "}";
    }

    synchronized String app(String name, List<String[]> p) throws IOException {
        String param = StandIn.param(p, "param");
        String value = StandIn.param(p, "value");
        switch (name) {
            case "getdeviceattr":
                return ok("{\"uuid\":\"standin-yizhi-0001\",\"softver\":\"STANDIN-YZ-1.0\",\"otaver\":\"1.0\",\"hwver\":\"STANDIN-YZ\",\"ssid\":"
                        + StandIn.json(ssid) + ",\"camnum\":2,\"curcamid\":" + values.get("switchcam") + "}");
            case "getproductinfo":
                return ok("{\"model\":\"STANDIN-YZ\",\"company\":\"standin\"}");
            case "getmediainfo":
                return ok("{\"rtsp\":\"rtsp://" + host + ":554/live\",\"transport\":\"tcp\",\"port\":" + pushPort + "}");
            case "getbatteryinfo":
                return ok("{\"capacity\":100,\"charge\":1}");
            case "capability":
                return ok("{\"value\":\"100000000000\"}");
            case "getrecduration":
                return ok("{\"duration\":" + (recording ? (System.currentTimeMillis() - recordingSince) / 1000 : 0) + "}");
            case "getsdinfo":
                return ok(sdInfo());
            case "getfilelist":
                return ok(fileList(StandIn.param(p, "folder"), StandIn.param(p, "start"), StandIn.param(p, "end")));
            case "deletefile": {
                String file = StandIn.param(p, "file");
                File f = file == null ? null : StandIn.under(root, file.replaceFirst("^/+", ""));
                if (f == null || !f.isFile() || !f.delete()) return fail("no such file");
                push("file_del", "{\"name\":" + StandIn.json(file) + "}");
                return ok("{}");
            }
            case "getparamitems": {
                StringBuilder sb = new StringBuilder("[");
                for (String[] d : PARAMS) {
                    if (!"all".equals(param) && !d[0].equals(param)) continue;
                    StringBuilder items = new StringBuilder(), index = new StringBuilder();
                    for (int i = 2; i < d.length; i++) {
                        items.append(i > 2 ? "," : "").append(StandIn.json(d[i]));
                        index.append(i > 2 ? "," : "").append(i - 2);
                    }
                    sb.append(sb.length() > 1 ? "," : "").append("{\"name\":\"").append(d[0]).append("\",\"items\":[").append(items).append("],\"index\":[").append(index).append("]}");
                }
                return sb.length() == 1 && !"all".equals(param) ? fail("no such param") : ok(sb.append("]").toString());
            }
            case "getparamvalue": {
                values.put("rec", recording ? 1 : 0);
                if (!"all".equals(param)) {
                    Integer v = values.get(param);
                    return v == null ? fail("no such param") : ok("{\"name\":" + StandIn.json(param) + ",\"value\":" + v + "}");
                }
                StringBuilder sb = new StringBuilder("[");
                values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append("{\"name\":\"").append(k).append("\",\"value\":").append(v).append('}'));
                return ok(sb.append("]").toString());
            }
            case "setparamvalue":
                return setParam(param, value);
            case "setwifi": {
                String s = StandIn.param(p, "wifissid"), k = StandIn.param(p, "wifipwd");
                if (s == null && k == null) return fail("nothing to set");
                if (s != null) ssid = s;
                if (k != null) wifiPassword = k;
                return ok("{}");
            }
            case "getwifi":
                return ok("{\"ssid\":" + StandIn.json(ssid) + ",\"pwd\":" + StandIn.json(wifiPassword) + "}");
            case "getpassword":
                return ok("{\"password\":" + StandIn.json(wifiPassword) + "}");
            case "wifireboot":
            case "settimezone":
                if (name.equals("settimezone") && StandIn.param(p, "timezone") != null) timezone = Integer.parseInt(StandIn.param(p, "timezone"));
                return ok("{}");
            case "setsystime":
                try {
                    clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(StandIn.param(p, "date")).getTime() - System.currentTimeMillis();
                    return ok("{}");
                } catch (Exception e) {
                    return fail("bad date");
                }
            case "enterrecorder":
                entered = true;
                mode = "recorder";
                return ok("{}");
            case "exitrecorder":
                if (!entered) return fail("not in recorder");
                entered = false;
                return ok("{}");
            case "setting":
            case "playback":
                if ("enter".equals(param)) mode = name;
                else if ("exit".equals(param)) mode = "recorder";
                else return fail("param is enter or exit");
                return ok("{}");
            case "snapshot": {
                File f = StandIn.record(new File(card, "photo/" + name(now(), "F.JPG")), now());
                push("file_add", "{\"name\":\"/mnt/card/photo/" + f.getName() + "\"}");
                return ok("{}");
            }
            case "lockvideo": {
                File f = StandIn.record(new File(card, "event/" + name(now(), "F.MP4")), now());
                push("rec_lock", "{\"value\":1}");
                push("file_add", "{\"name\":\"/mnt/card/event/" + f.getName() + "\"}");
                return ok("{}");
            }
            case "sdformat":
                StandIn.clear(card);
                push("sd", sdInfo());
                return ok("{}");
            case "reset":
                defaults();
                return ok("{}");
            default:
                return fail("unknown command");
        }
    }

    private String setParam(String param, String value) throws IOException {
        if (param == null || value == null) return fail("param and value needed");
        int v;
        try {
            v = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fail("value is a number");
        }
        switch (param) {
            case "rec":
                if (v == 1 && !recording) {
                    recording = true;
                    recordingSince = System.currentTimeMillis();
                } else if (v == 0 && recording) {
                    recording = false;
                    File f = StandIn.record(new File(card, "loop/" + name(now(), "F.MP4")), now());
                    push("file_add", "{\"name\":\"/mnt/card/loop/" + f.getName() + "\"}");
                }
                values.put("rec", recording ? 1 : 0);
                push("rec", "{\"value\":" + (recording ? 1 : 0) + "}");
                return ok("{}");
            case "switchcam":
                values.put(param, v);
                push("cam_plugin", "{\"camnum\":2,\"curcamid\":" + v + "}");
                return ok("{}");
            default:
                if (!values.containsKey(param)) return fail("no such param");
                values.put(param, v);
                return ok("{}");
        }
    }

    private String sdInfo() {
        long total = 30_720, free = total - StandIn.used(card) / (1024 * 1024);
        return "{\"status\":0,\"free\":" + free + ",\"total\":" + total + "}";
    }

    /** One folder object, or an array of all folders; ids are positions, newest first, end inclusive. */
    private String fileList(String folder, String start, String end) {
        StringBuilder sb = new StringBuilder(folder == null ? "[" : "");
        for (String f : FOLDERS) {
            if (folder != null && !folder.equals(f)) continue;
            List<File> files = StandIn.files(new File(card, f));
            int from = start == null ? 0 : Math.max(0, Integer.parseInt(start));
            int to = end == null ? files.size() - 1 : Math.min(files.size() - 1, Integer.parseInt(end));
            StringBuilder list = new StringBuilder();
            SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
            for (int i = from; i <= to; i++) {
                File file = files.get(i);
                list.append(list.length() > 0 ? "," : "").append("{\"name\":\"/mnt/card/").append(f).append('/').append(file.getName())
                        .append("\",\"duration\":").append(StandIn.isPhoto(file.getName()) ? 0 : 60)
                        .append(",\"size\":").append((file.length() + 1023) / 1024)
                        .append(",\"createtimestr\":\"").append(stamp.format(file.lastModified()))
                        .append("\",\"type\":").append(StandIn.isPhoto(file.getName()) ? 1 : 2).append('}');
            }
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"folder\":\"").append(f).append("\",\"count\":").append(files.size()).append(",\"files\":[").append(list).append("]}");
        }
        if (folder == null) sb.append(']');
        return sb.length() == 0 ? "{\"folder\":" + StandIn.json(folder) + ",\"count\":0}" : sb.toString();
    }

    /** Sends one message to every connected push client; a client that is gone is dropped. */
    private void push(String msgid, String info) {
        byte[] message = ("{\"msgid\":\"" + msgid + "\",\"info\":" + info + "}").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : pushClients) {
            try {
                out.write(message);
                out.flush();
            } catch (IOException gone) {
                pushClients.remove(out);
            }
        }
        StandIn.log("yizhi", "push " + new String(message, StandardCharsets.UTF_8) + " to " + pushClients.size());
    }

    void servePush() throws IOException {
        try (ServerSocket server = new ServerSocket(pushPort, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket s = server.accept();
                pushClients.add(s.getOutputStream());
                StandIn.log("yizhi", "push client connected, " + pushClients.size() + " now");
                synchronized (this) {
                    push("battery", "{\"capacity\":100,\"charge\":1}");
                }
            }
        }
    }

    void serve(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        List<String[]> params = StandIn.params(ex.getRequestURI().getRawQuery());
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/upload/") && "POST".equals(ex.getRequestMethod())) {
            byte[] body = StandIn.readBody(ex);
            String expected = path.substring(path.lastIndexOf('/') + 1);
            boolean whole = expected.equals(String.valueOf(body.length));
            if (whole) Files.write(new File(root, "firmware.bin").toPath(), body);
            StandIn.log("yizhi", "firmware " + body.length + " bytes of " + expected);
            StandIn.send(ex, 200, "application/json", whole ? ok("{\"size\":" + body.length + "}") : fail("size mismatch"));
        } else if (path.equals("/app/getthumbnail")) {
            String file = StandIn.param(params, "file");
            File f = file == null ? null : StandIn.under(root, file.replaceFirst("^/+", ""));
            if (f == null || !f.isFile()) StandIn.send(ex, 404, "text/plain", "no such file");
            else StandIn.send(ex, 200, "image/jpeg", StandIn.isPhoto(f.getName()) ? Files.readAllBytes(f.toPath()) : StandIn.jpeg(f.getName(), 320, 180));
        } else if (path.startsWith("/app/")) {
            String answer;
            synchronized (this) {
                if (hostHeader != null) host = hostHeader.replaceFirst(":\\d+$", "");
                answer = app(path.substring(5), params);
            }
            StandIn.log("yizhi", path + " " + (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + " -> " + (answer.length() > 160 ? answer.substring(0, 160) + "..." : answer));
            StandIn.send(ex, 200, "application/json", answer);
        } else {
            File f = StandIn.under(root, path.replaceFirst("^/+", ""));
            if (f == null || !f.isFile()) StandIn.send(ex, 404, "text/plain", "no such file");
            else StandIn.sendFile(ex, f);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = StandIn.port(args, 0, 80);
        YiZhiCamera camera = new YiZhiCamera(StandIn.folder(args, 1, "yizhi"), StandIn.port(args, 2, 5000));
        HttpServer server = StandIn.http(port);
        StandIn.route(server, "/", camera::serve);
        server.start();
        Thread push = new Thread(() -> {
            try {
                camera.servePush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "yizhi-push");
        push.start();
        StandIn.log("yizhi", "listening on 127.0.0.1:" + port + ", push on :" + camera.pushPort + ", card " + camera.card.getAbsolutePath());
    }
}
