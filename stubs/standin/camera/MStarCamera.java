/*
 * Camera stand-in: an MStar dash-cam's HTTP interface, as both programs speak it (program A's
 * MsProtocol, program B's DeviceAPI). Not the camera's firmware: a small server that answers from
 * its own state, a media folder (the card: SD/<Normal|Event|Parking|Photo>/<F|R>/files), a settings
 * map and a recording flag.
 *   :80   /cgi-bin/Config.cgi?action=get|set|setcamid|del|dir|reardir&property=..&value=..
 *         (answer "0\nOK\nkey=value..." or "709\n?"; dir gives <Type><file>..</file><amount/></Type>),
 *         /cammenu.xml, /thumb/<Type>/<F|R>/<name> (JPEG), /SD/... (the files), /devicestate
 *   :8000 /deviceinfo, /upload (multipart, firmware kept in the folder), /upgrade
 * Start: java -cp target/classes standin.camera.MStarCamera [port=80] [folder=target/standin/mstar] [port2=8000]
 * and run the app with -Ddashcam.camera.host=127.0.0.1 (the cameras at 192.72.1.1 and 192.168.1.1).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MStarCamera {
    /** Menu id in cammenu.xml, its settings key, title, default, then its options as id, label pairs. */
    private static final String[][] MENUS = {
            {"Videores", "Camera.Menu.VideoRes", "VIDEO RESOLUTION", "1080P30", "1440P30", "2K 30fps", "1080P30", "FHD 30fps", "720P30", "HD 30fps"},
            {"Imageres", "Camera.Menu.ImageRes", "IMAGE RESOLUTION", "8M", "12M", "12M", "8M", "8M", "5M", "5M"},
            {"LoopingVideo", "Camera.Menu.LoopingVideo", "LOOPING VIDEO", "1MIN", "1MIN", "1 minute", "3MIN", "3 minutes", "5MIN", "5 minutes"},
            {"SoundRecord", "Camera.Menu.SoundRecord", "RECORD SOUND", "ON", "ON", "On", "OFF", "Off"},
            {"SoundIndicator", "Camera.Menu.SoundIndicator", "BEEP", "ON", "ON", "On", "OFF", "Off"},
            {"volume", "Camera.Menu.volume", "VOLUME", "5", "0", "0", "5", "5", "10", "10"},
            {"Flicker", "Camera.Menu.Flicker", "FLICKER", "50Hz", "50Hz", "50Hz", "60Hz", "60Hz"},
            {"EV", "Camera.Menu.EV", "EXPOSURE", "EV0", "EVN1", "-1", "EV0", "0", "EVP1", "+1"},
            {"Parking", "Camera.Menu.Parking", "PARKING MONITOR", "OFF", "ON", "On", "OFF", "Off"},
            {"GSensor", "Camera.Menu.GSensor", "G-SENSOR", "MID", "OFF", "Off", "LOW", "Low", "MID", "Middle", "HIGH", "High"},
            {"Gesture", "Camera.Menu.Gesture", "GESTURE", "OFF", "ON", "On", "OFF", "Off"},
            {"LDWS", "Camera.Menu.LDWS", "LANE DEPARTURE", "OFF", "ON", "On", "OFF", "Off"},
            {"FCWS", "Camera.Menu.FCWS", "FORWARD COLLISION", "OFF", "ON", "On", "OFF", "Off"},
            {"MTD", "Camera.Menu.MTD", "MOTION DETECTION", "OFF", "ON", "On", "OFF", "Off"},
            {"VideoTimeLapse", "Camera.Menu.VideoTimeLapse", "TIME LAPSE", "OFF", "OFF", "Off", "1SEC", "1 second", "5SEC", "5 seconds"},
            {"SyncTime", "", "SYNC TIME", ""},
            {"SD0", "", "FORMAT SD", ""},
            {"FactoryReset", "", "RESET MACHINE", ""},
    };
    /** Names the callers set under another name than the one they read. */
    private static final Map<String, String> ALIASES = Map.of(
            "Videores", "VideoRes", "Imageres", "ImageRes", "Exposure", "EV", "GeneralSwitch", "Gesture", "Volume", "volume");
    private static final String[] TYPES = {"Normal", "Event", "Parking", "Photo"};

    private final File root;
    private final File card;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private boolean recording = true;
    private long recordingSince = System.currentTimeMillis();
    private boolean resumeAfterPlayback;
    private long lockedUntil;
    private long formattingUntil;
    private long clockOffset;
    private String mode = "Videomode";
    private String firmwareMd5 = "";

    MStarCamera(File root) throws IOException {
        this.root = root;
        this.card = new File(root, "SD");
        defaults();
        if (StandIn.allFiles(card).isEmpty()) seed();
    }

    private void defaults() {
        settings.clear();
        for (String[] m : MENUS) if (!m[1].isEmpty()) settings.put(m[1], m[3]);
        settings.put("Camera.Menu.FWversion", "STANDIN-MS-1.0");
        settings.put("Camera.Menu.UIMode", "VIDEO");
        settings.put("Camera.Menu.CustomId", "0");
        settings.put("Camera.Menu.VideoClipTime", "60");
        settings.put("Camera.Preview.Source.1.Camid", "front");
        settings.put("Net.WIFI_AP.SSID", "STANDIN-MSTAR");
        settings.put("Net.WIFI_AP.CryptoKey", "12345678");
        settings.put("Net.WIFI_STA.AP.Switch", "DISABLE");
        settings.put("Net.WIFI_STA.AP.2.SSID", "");
        settings.put("Net.WIFI_STA.AP.2.CryptoKey", "");
        settings.put("Net.Dev.1.Type", "AP");
    }

    private void seed() throws IOException {
        long t = now() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 120_000L) {
            StandIn.record(new File(card, "Normal/F/" + name(t, "F", ".MP4")), t);
            if (i < 2) StandIn.record(new File(card, "Normal/R/" + name(t, "R", ".MP4")), t);
        }
        StandIn.record(new File(card, "Event/F/" + name(t, "F", ".MP4")), t);
        StandIn.record(new File(card, "Parking/F/" + name(t + 60_000L, "F", ".MP4")), t + 60_000L);
        StandIn.record(new File(card, "Photo/F/" + name(t + 90_000L, "F", ".JPG")), t + 90_000L);
        StandIn.record(new File(card, "Photo/F/" + name(t + 95_000L, "F", ".JPG")), t + 95_000L);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String name(long time, String cam, String ext) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(time) + "_" + cam + ext;
    }

    // ---- Config.cgi ----------------------------------------------------------------------------

    synchronized String cgi(List<String[]> params) throws IOException {
        String action = StandIn.param(params, "action");
        if (action == null) return "709\n?\n";
        switch (action) {
            case "get":
                return get(params);
            case "set":
            case "setcamid": {
                String property = null;
                boolean ok = false;
                for (String[] p : params) {
                    if (p[0].equals("property")) property = p[1];
                    else if (p[0].equals("value") && property != null) ok = set(property, p[1]) || ok;
                }
                return ok ? "0\nOK\n" : "709\n?\n";
            }
            case "del": {
                String path = StandIn.param(params, "property");
                File f = path == null ? null : StandIn.under(root, path.replace('$', '/'));
                return f != null && f.isFile() && f.delete() ? "0\nOK\n" : "-1\nFAIL\n";
            }
            case "dir":
            case "reardir":
                return list(params, action.equals("reardir") ? "R" : "F");
            default:
                return "709\n?\n";
        }
    }

    /** The state as the camera reports it: status keys first, then settings, card and recording. */
    private Map<String, String> view() {
        Map<String, String> v = new LinkedHashMap<>();
        long t = System.currentTimeMillis();
        String record = !recording ? "Standby" : t < lockedUntil ? "RecordingLock" : "Recording";
        v.put("Camera.Preview.MJPEG.status.mode", mode);
        v.put("Camera.Preview.MJPEG.status.record", record);
        v.put("Camera.Preview.RTSP.av", "4");
        v.put("Camera.Preview.Source.Totals", "2");
        String[] stamp = new SimpleDateFormat("yyyy MM dd HH mm ss").format(now()).split(" ");
        String[] parts = {"year", "month", "day", "hour", "minute", "second"};
        for (int i = 0; i < parts.length; i++) v.put("Camera.Preview.MJPEG.TimeStamp." + parts[i], stamp[i]);
        v.putAll(settings);
        v.put("Camera.Menu.SD0", t < formattingUntil ? "FORMATTING" : "READY");
        long total = 32L << 30, used = StandIn.used(card);
        v.put("Camera.Menu.CardInfo.CardStatus", "NORMAL");
        v.put("Camera.Menu.CardInfo.LifeTimeTotal", String.valueOf(total >> 20));
        v.put("Camera.Menu.CardInfo.RemainLifeTime", String.valueOf((total - used) >> 20));
        String seconds = String.valueOf(recording ? (t - recordingSince) / 1000 : 0);
        v.put("Camera.Menu.CameraRecTime", seconds);
        v.put("CurDuration", seconds);
        return v;
    }

    private String get(List<String[]> params) {
        Map<String, String> v = view();
        StringBuilder out = new StringBuilder();
        for (String[] p : params) {
            if (!p[0].equals("property")) continue;
            if (p[1].equals("Camera.Menu.Property")) return folders();
            if (p[1].endsWith("*")) {
                String prefix = p[1].substring(0, p[1].length() - 1);
                v.forEach((k, val) -> {
                    if (k.startsWith(prefix)) out.append(k).append('=').append(val).append('\n');
                });
            } else if (v.containsKey(p[1])) {
                out.append(p[1]).append('=').append(v.get(p[1])).append('\n');
            }
        }
        return out.length() == 0 ? "709\n?\n" : "0\nOK\n" + out;
    }

    /** The card's folder layout (Camera.Menu.Property), as an XML camera description. */
    private String folders() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<camera>\n<camtype>2</camtype>\n<version>")
                .append(settings.get("Camera.Menu.FWversion")).append("</version>\n<filefolder>\n");
        for (String type : TYPES) sb.append("<folder>").append(type).append("</folder>\n");
        return sb.append("</filefolder>\n</camera>\n").toString();
    }

    /** Applies one property=value; false when the property is not one the camera knows. */
    private boolean set(String property, String value) throws IOException {
        StandIn.log("mstar", "set " + property + "=" + value);
        switch (property) {
            case "Video":
                switch (value) {
                    case "record":
                        if (recording) stopRecording();
                        else startRecording();
                        return true;
                    case "capture":
                        StandIn.record(new File(card, "Photo/F/" + name(now(), "F", ".JPG")), now());
                        return true;
                    case "rec_emer":
                    case "lock":
                        if (!recording) startRecording();
                        lockedUntil = System.currentTimeMillis() + 10_000L;
                        StandIn.record(new File(card, "Event/F/" + name(now(), "F", ".MP4")), now());
                        return true;
                    case "heartbeat":
                        return true;
                    default:
                        return false;
                }
            case "Playback":
                if (value.equals("enter") || value.equals("playing")) {
                    mode = "Playback";
                    if (recording) {
                        stopRecording();
                        resumeAfterPlayback = true;
                    }
                } else {
                    mode = "Videomode";
                    if (resumeAfterPlayback) startRecording();
                    resumeAfterPlayback = false;
                }
                return true;
            case "APPInterface":
            case "AppInterface":
                settings.put("APPInterface", value);
                return true;
            case "FactoryReset":
                defaults();
                return true;
            case "SD0":
                if (!value.equals("format")) return false;
                StandIn.clear(card);
                formattingUntil = System.currentTimeMillis() + 3000L;
                return true;
            case "TimeSettings":
                try {
                    clockOffset = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").parse(value).getTime() - System.currentTimeMillis();
                } catch (Exception e) {
                    return false;
                }
                return true;
            case "Net":
            case "Camera.System.Power":
                return true;
            default:
                settings.put(key(property), value);
                return true;
        }
    }

    /** The settings key a set names: as given when dotted, else the menu key it stands for. */
    private String key(String property) {
        if (property.contains(".")) return property;
        String name = ALIASES.getOrDefault(property, property);
        for (String k : settings.keySet()) if (k.equalsIgnoreCase("Camera.Menu." + name)) return k;
        return "Camera.Menu." + name;
    }

    private void startRecording() {
        recording = true;
        recordingSince = System.currentTimeMillis();
    }

    /** Stopping closes the clip: one file per camera appears in Normal. */
    private void stopRecording() throws IOException {
        recording = false;
        long t = now();
        StandIn.record(new File(card, "Normal/F/" + name(t, "F", ".MP4")), t);
        StandIn.record(new File(card, "Normal/R/" + name(t, "R", ".MP4")), t);
    }

    /** action=dir|reardir&property=Type&format=all&from=N&count=M */
    private String list(List<String[]> params, String cam) {
        String property = StandIn.param(params, "property");
        if (property == null) return "709\n?\n";
        String type = property.equals("DCIM") ? "Normal" : property;
        int from = parse(StandIn.param(params, "from"), 0);
        int count = parse(StandIn.param(params, "count"), 20);
        List<File> files = StandIn.files(new File(card, type + "/" + cam));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(property).append(">\n");
        for (int i = from; i < Math.min(files.size(), from + count); i++) {
            File f = files.get(i);
            sb.append("<file>\n<name>/SD/").append(type).append('/').append(cam).append('/').append(StandIn.xml(f.getName())).append("</name>\n")
                    .append("<format size=\"1920x1080\" fps=\"30\" time=\"60\">").append(StandIn.isPhoto(f.getName()) ? "jpeg" : "mp4").append("</format>\n")
                    .append("<size>").append(f.length()).append("</size>\n<attr>RW</attr>\n")
                    .append("<time>").append(time.format(f.lastModified())).append("</time>\n</file>\n");
        }
        return sb.append("<amount>").append(files.size()).append("</amount>\n</").append(property).append(">\n").toString();
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    synchronized String menuXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<camera xmlns=\"urn:schemas-ait-dvr:device-1-0\">\n<version>")
                .append(settings.get("Camera.Menu.FWversion")).append("</version>\n");
        for (String[] m : MENUS) {
            sb.append("<menu title=\"").append(m[2]).append("\" id=\"").append(m[0]).append("\">\n");
            for (int i = 4; i + 1 < m.length; i += 2) sb.append("<item id=\"").append(m[i]).append("\">").append(m[i + 1]).append("</item>\n");
            sb.append("</menu>\n");
        }
        return sb.append("</camera>\n").toString();
    }

    synchronized String stateJson() {
        Map<String, String> v = view();
        return "{\"code\":200,\"record\":" + (recording ? 1 : 0) + ",\"sd\":" + StandIn.json(v.get("Camera.Menu.SD0"))
                + ",\"mode\":" + StandIn.json(mode) + ",\"recTime\":" + v.get("CurDuration") + "}";
    }

    // ---- HTTP -------------------------------------------------------------------------------------

    void serveMain(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        List<String[]> params = StandIn.params(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/cgi-bin/Config.cgi")) {
            byte[] body = StandIn.readBody(ex);
            if (body.length > 0) params.addAll(StandIn.params(new String(body, StandardCharsets.UTF_8)));
            String answer = cgi(params);
            StandIn.log("mstar", ex.getRequestURI().getRawQuery() + " -> " + answer.split("\n")[0]);
            StandIn.send(ex, 200, "text/plain", answer);
        } else if (path.equals("/cammenu.xml")) {
            StandIn.send(ex, 200, "text/xml", menuXml());
        } else if (path.equals("/devicestate")) {
            StandIn.send(ex, 200, "application/json", stateJson());
        } else if (path.startsWith("/thumb/")) {
            File f = StandIn.under(card, path.substring("/thumb/".length()));
            if (f == null || !f.isFile()) StandIn.send(ex, 404, "text/plain", "no such file");
            else if (StandIn.isPhoto(f.getName())) StandIn.sendFile(ex, f);
            else StandIn.send(ex, 200, "image/jpeg", StandIn.jpeg(f.getName(), 320, 180));
        } else {
            File f = StandIn.under(root, path);
            if (f != null && f.isFile()) StandIn.sendFile(ex, f);
            else StandIn.send(ex, 404, "text/plain", "no such file");
        }
    }

    void serveUpgrade(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        List<String[]> params = StandIn.params(ex.getRequestURI().getRawQuery());
        byte[] body = StandIn.readBody(ex);
        String answer;
        synchronized (this) {
            if (path.equals("/deviceinfo")) {
                answer = "{\"code\":200,\"fwversion\":" + StandIn.json(settings.get("Camera.Menu.FWversion"))
                        + ",\"ssid\":" + StandIn.json(settings.get("Net.WIFI_AP.SSID")) + "}";
            } else if (path.equals("/upload")) {
                byte[] data = StandIn.firstPart(ex, body);
                Files.write(new File(root, "firmware.bin").toPath(), data);
                firmwareMd5 = StandIn.md5(data);
                answer = "{\"code\":200,\"md5\":" + StandIn.json(firmwareMd5) + ",\"size\":" + data.length + "}";
            } else if (path.equals("/upgrade")) {
                String md5 = StandIn.param(params, "md5");
                if (md5 != null) {
                    answer = md5.equalsIgnoreCase(firmwareMd5) ? "{\"code\":200,\"md5\":" + StandIn.json(firmwareMd5) + "}"
                            : "{\"code\":400,\"msg\":\"md5 mismatch\"}";
                } else if (firmwareMd5.isEmpty()) {
                    answer = "{\"code\":404,\"msg\":\"no firmware uploaded\"}";
                } else {
                    answer = "{\"code\":200,\"msg\":\"upgrading\",\"md5\":" + StandIn.json(firmwareMd5) + "}";
                }
            } else {
                answer = "{\"code\":404}";
            }
        }
        StandIn.log("mstar:upgrade", path + " -> " + answer);
        StandIn.send(ex, 200, "application/json", answer);
    }

    public static void main(String[] args) throws IOException {
        int port = StandIn.port(args, 0, 80);
        MStarCamera camera = new MStarCamera(StandIn.folder(args, 1, "mstar"));
        int port2 = StandIn.port(args, 2, 8000);
        HttpServer main = StandIn.http(port);
        StandIn.route(main, "/", camera::serveMain);
        main.start();
        HttpServer upgrade = StandIn.http(port2);
        StandIn.route(upgrade, "/", camera::serveUpgrade);
        upgrade.start();
        StandIn.log("mstar", "listening on 127.0.0.1:" + port + " and :" + port2 + ", card " + camera.card.getAbsolutePath());
    }
}
