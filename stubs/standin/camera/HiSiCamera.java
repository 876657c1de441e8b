/*
 * Camera stand-in: a HiSi/LY dash-cam's command interface, as both programs speak it (program A's
 * HCProtocol/LyProtocol under HaiSiCase, program B's LYDeviceAPI). Not the camera's firmware: a small
 * server that answers from its own state, a media folder (the card: CARDV/MOVIE front "_A" and rear
 * "_B" videos, CARDV/EMR events, CARDV/PARK parking, CARDV/PHOTO photos), a settings map keyed by
 * command number and a recording flag.
 *   :80   GET /?custom=1&cmd=NNNN[&par=..][&str=..]: XML <Function><Cmd/><Status/><Value/>..</Function>;
 *         3014 all settings, 3015 and 4104 file lists, 3031/3036 settings menus, 3029 Wi-Fi,
 *         4003 delete, 3010 format, 1001/2001 record and capture, a command with par or str sets it,
 *         one without reads it back; POST /?custom=1&cmd=5001 firmware upload;
 *         GET /CARDV/... the files (?custom=1&cmd=4001 a JPEG thumbnail, ?custom=1&cmd=4 file info)
 *   :8192 the live view as an MJPEG stream of drawn frames (program B's dual-lens preview)
 * Start: java -cp target/classes standin.camera.HiSiCamera [port=80] [folder=target/standin/hisi] [mjpegPort=8192]
 * and run the app with -Ddashcam.camera.host=127.0.0.1 (the camera at 192.168.1.254).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiSiCamera {
    /** Settings menus: command, name, default index, option labels (option i has index i). */
    private static final String[][] MENUS = {
            {"2002", "MOVIE_SIZE", "0", "1080P", "720P", "1440P"},
            {"2003", "CYCLIC_REC", "1", "OFF", "1MIN", "3MIN", "5MIN"},
            {"2005", "EV", "3", "-1.0", "-0.5", "0.0", "+0.5", "+1.0"},
            {"2007", "MOVIE_AUDIO", "1", "OFF", "ON"},
            {"2006", "MOTION_DET", "0", "OFF", "ON"},
            {"3038", "PARKING_MONITOR", "0", "OFF", "ON"},
            {"3040", "PARKING_TIME", "0", "12H", "24H", "48H"},
            {"3041", "PARKING_DURATION", "0", "30S", "60S"},
            {"3048", "BEEP", "1", "OFF", "ON"},
            {"2011", "GSENSOR", "2", "OFF", "LOW", "MID", "HIGH"},
    };
    private static final String FRONT = "CARDV/MOVIE", EVENT = "CARDV/EMR", PARK = "CARDV/PARK", PHOTO = "CARDV/PHOTO";

    private final File root;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private String ssid, passphrase, password, firmwareMd5 = "";
    private boolean recording = true;
    private long recordingSince = System.currentTimeMillis();
    private long formattingUntil;
    private long clockOffset;

    HiSiCamera(File root) throws IOException {
        this.root = root;
        defaults();
        if (StandIn.allFiles(new File(root, "CARDV")).isEmpty()) seed();
    }

    private void defaults() {
        settings.clear();
        for (String[] m : MENUS) settings.put(m[0], m[2]);
        settings.put("3001", "1");
        settings.put("3016", "0");
        settings.put("3028", "0");
        settings.put("2110", "1");
        ssid = "STANDIN-HISI";
        passphrase = "12345678";
        password = "0000";
    }

    private void seed() throws IOException {
        long t = now() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 60_000L) {
            StandIn.record(new File(root, FRONT + "/" + name(t, "_A.MP4")), t);
            StandIn.record(new File(root, FRONT + "/" + name(t, "_B.MP4")), t);
        }
        StandIn.record(new File(root, EVENT + "/" + name(t, "_A.MP4")), t);
        StandIn.record(new File(root, PARK + "/" + name(t + 30_000L, "_A.MP4")), t + 30_000L);
        StandIn.record(new File(root, PHOTO + "/" + name(t + 40_000L, "_A.JPG")), t + 40_000L);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String name(long time, String suffix) {
        return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(time) + suffix;
    }

    private static String answer(String cmd, int status, String more) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + more + "</Function>\n";
    }

    private static String value(Object v) {
        return "<Value>" + StandIn.xml(String.valueOf(v)) + "</Value>\n";
    }

    /** One command; the answer is XML text. */
    synchronized String command(List<String[]> params, String host) throws IOException {
        String cmd = StandIn.param(params, "cmd");
        String par = StandIn.param(params, "par");
        String str = StandIn.param(params, "str");
        if (cmd == null) return answer("", -256, "");
        long t = System.currentTimeMillis();
        switch (cmd) {
            case "1001": // A: 1 start, 0 stop, 2 photo; B: no argument, photo
                if ("1".equals(par)) startRecording();
                else if ("0".equals(par)) stopRecording();
                else StandIn.record(new File(root, PHOTO + "/" + name(now(), "_A.JPG")), now());
                return answer(cmd, 0, "");
            case "2001":
                if ("0".equals(par)) stopRecording();
                else startRecording();
                return answer(cmd, 0, "");
            case "3001": // mode: 2 playback (recording pauses), else recording mode
                settings.put(cmd, par == null ? "1" : par);
                if ("2".equals(par)) stopRecording();
                return answer(cmd, 0, "");
            case "2016":
                return answer(cmd, 0, value(recording ? (t - recordingSince) / 1000 : 0));
            case "2017":
                return answer(cmd, 0, value(recording ? 1 : 0));
            case "2009":
                return answer(cmd, 0, value(60));
            case "2019":
                return answer(cmd, 0, "<MovieLiveViewLink>rtsp://" + host + ":554/xxx.mov</MovieLiveViewLink>\n<PhotoLiveViewLink>rtsp://" + host + ":554/xxx.mov</PhotoLiveViewLink>\n");
            case "3002": {
                StringBuilder sb = new StringBuilder();
                for (String c : new String[]{"1001", "2001", "2016", "2019", "3001", "3010", "3012", "3014", "3015", "3029", "3031", "4003", "4104"})
                    sb.append("<Cmd>").append(c).append("</Cmd>\n");
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + sb + "</Function>\n";
            }
            case "3003": case "3124": // the new name is the last of par/str
                if (str == null && par == null) return answer(cmd, -1, "");
                ssid = str != null ? str : par;
                return answer(cmd, 0, "");
            case "3004": case "3105":
                if (str == null && par == null) return answer(cmd, -1, "");
                passphrase = str != null ? str : par;
                return answer(cmd, 0, "");
            case "3005":
            case "3006":
                return setClock(cmd, str != null ? str : par);
            case "3010":
                StandIn.clear(new File(root, "CARDV"));
                formattingUntil = t + 3000L;
                return answer(cmd, 0, "");
            case "3110":
                return answer(cmd, t < formattingUntil ? 100 : 0, "");
            case "3011":
            case "3014":
                return settingsList(cmd, par);
            case "3012":
                return answer(cmd, 0, "<String>STANDIN-HISI-1.0</String>\n");
            case "3015":
                return fileList(null, 1, Integer.MAX_VALUE, false);
            case "4104": { // str = type-from-count, type 0 videos, 1 events, 2 photos, 3 parking; from counts from 1
                String[] tfc = (str == null ? "0-1-20" : str).split("-");
                String dir = tfc[0].equals("1") ? EVENT : tfc[0].equals("2") ? PHOTO : tfc[0].equals("3") ? PARK : FRONT;
                return fileList(dir, Integer.parseInt(tfc[1]), Integer.parseInt(tfc[2]), true);
            }
            case "3016":
            case "3021":
            case "3049":
                return answer(cmd, 0, value(0));
            case "3017":
            case "3102": {
                long total = 32L << 30, free = total - StandIn.used(new File(root, "CARDV"));
                return answer(cmd, 0, value(free) + "<FreeValue>" + free + "</FreeValue>\n<TotalValue>" + total + "</TotalValue>\n");
            }
            case "3019":
                return answer(cmd, 0, value(100));
            case "3024":
                return answer(cmd, 0, value(1));
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<SSID>" + StandIn.xml(ssid) + "</SSID>\n<PASSPHRASE>" + StandIn.xml(passphrase) + "</PASSPHRASE>\n</LIST>\n";
            case "3031":
            case "3036":
                return menus();
            case "3108":
                return answer(cmd, 0, "<Fileprotect>1</Fileprotect>\n<Protectpwd>" + (password.isEmpty() ? 0 : 1) + "</Protectpwd>\n");
            case "4003":
                return delete(cmd, str != null ? str : par);
            case "4108": { // A's HC form (path=) answers 0 on a match, the LY form (param1=) answers 1
                String lyPassword = StandIn.param(params, "param1");
                if (lyPassword != null) return answer(cmd, lyPassword.equals(password) ? 1 : 0, "");
                return answer(cmd, password.equals(StandIn.param(params, "path")) ? 0 : -1, "");
            }
            case "4109": {
                if (!password.equals(StandIn.param(params, "oldstr"))) return answer(cmd, -1, "");
                String next = StandIn.param(params, "newstr");
                password = next == null ? "" : next;
                return answer(cmd, 0, "");
            }
            default:
                if (par != null || str != null) {
                    settings.put(cmd, par != null ? par : str);
                    return answer(cmd, 0, "");
                }
                String v = settings.get(cmd);
                return v == null ? answer(cmd, -256, "") : answer(cmd, 0, value(v));
        }
    }

    private String setClock(String cmd, String text) {
        try {
            SimpleDateFormat both = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String[] current = both.format(now()).split(" ");
            String next = cmd.equals("3005") ? text + " " + current[1] : current[0] + " " + text;
            clockOffset = both.parse(next).getTime() - System.currentTimeMillis();
            return answer(cmd, 0, "");
        } catch (Exception e) {
            return answer(cmd, -1, "");
        }
    }

    private String settingsList(String cmd, String par) {
        settings.put("2001", recording ? "1" : "0");
        settings.put("2103", recording ? "1" : "0");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
        settings.forEach((k, v) -> sb.append("<Cmd>").append(k).append("</Cmd>\n<Status>").append(StandIn.xml(v)).append("</Status>\n"));
        if (par != null) sb.append(value(settings.getOrDefault(par, "")));
        return sb.append("</Function>\n").toString();
    }

    private String menus() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (String[] m : MENUS) {
            sb.append("<Item>\n<Cmd>").append(m[0]).append("</Cmd>\n<Name>").append(m[1]).append("</Name>\n<MenuList>\n");
            for (int i = 3; i < m.length; i++)
                sb.append("<Option>\n<Index>").append(i - 3).append("</Index>\n<Id>").append(m[i]).append("</Id>\n</Option>\n");
            sb.append("</MenuList>\n</Item>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    /** The files of dir (all folders when null); from counts from 1; newest first, or oldest first for the whole list. */
    private String fileList(String dir, int from, int count, boolean newestFirst) {
        List<File> files = new ArrayList<>();
        for (String d : dir == null ? new String[]{FRONT, EVENT, PARK, PHOTO} : new String[]{dir})
            files.addAll(StandIn.files(new File(root, d)));
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        files = files.subList(Math.min(files.size(), Math.max(0, from - 1)), (int) Math.min(files.size(), Math.max(0, from - 1) + (long) count));
        if (!newestFirst) java.util.Collections.reverse(files);
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String base = root.getAbsolutePath();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (File f : files) {
            String fpath = "A:" + f.getAbsolutePath().substring(base.length()).replace('/', '\\');
            sb.append("<ALLFile>\n<File>\n<NAME>").append(StandIn.xml(f.getName())).append("</NAME>\n<FPATH>").append(StandIn.xml(fpath))
                    .append("</FPATH>\n<THUMBNAIL>").append(StandIn.xml(fpath + "?custom=1&cmd=4001")).append("</THUMBNAIL>\n<SIZE>").append(f.length())
                    .append("</SIZE>\n<TIMECODE>").append(f.lastModified() / 1000).append("</TIMECODE>\n<TIME>").append(time.format(f.lastModified()))
                    .append("</TIME>\n<ATTR>").append(f.getParentFile().getName().equals("EMR") ? 33 : 32).append("</ATTR>\n</File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    /** 4003 with the file as A:\..., A:/... or a path from the card's root. */
    private String delete(String cmd, String path) throws IOException {
        if (path == null) return answer(cmd, -1, "");
        String p = path.replace('\\', '/');
        if (p.startsWith("A:")) p = p.substring(2);
        File f = StandIn.under(root, p.replaceFirst("^/+", ""));
        return f != null && f.isFile() && f.delete() ? answer(cmd, 0, "") : answer(cmd, -1, "");
    }

    private void startRecording() {
        if (recording) return;
        recording = true;
        recordingSince = System.currentTimeMillis();
    }

    /** Stopping closes the clip: a front and a rear file appear. */
    private void stopRecording() throws IOException {
        if (!recording) return;
        recording = false;
        long t = now();
        StandIn.record(new File(root, FRONT + "/" + name(t, "_A.MP4")), t);
        StandIn.record(new File(root, FRONT + "/" + name(t, "_B.MP4")), t);
    }

    void serve(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        List<String[]> params = StandIn.params(ex.getRequestURI().getRawQuery());
        String cmd = StandIn.param(params, "cmd");
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
        if (path.equals("/") && "5001".equals(cmd)) {
            byte[] body = StandIn.readBody(ex);
            byte[] data = StandIn.firstPart(ex, body);
            synchronized (this) {
                Files.write(new File(root, "firmware.bin").toPath(), data);
                firmwareMd5 = StandIn.md5(data);
            }
            StandIn.log("hisi", "5001 firmware " + data.length + " bytes md5 " + firmwareMd5);
            StandIn.send(ex, 200, "text/xml", answer("5001", 0, value(data.length)));
        } else if (path.equals("/")) {
            String answer = command(params, host);
            StandIn.log("hisi", ex.getRequestURI().getRawQuery() + " -> " + (answer.contains("<Status>") ? "status " + answer.split("<Status>")[1].split("<")[0] : answer.length() + " chars"));
            StandIn.send(ex, 200, "text/xml", answer);
        } else {
            File f = StandIn.under(root, path);
            if (f == null || !f.isFile()) StandIn.send(ex, 404, "text/plain", "no such file");
            else if ("4001".equals(cmd)) StandIn.send(ex, 200, "image/jpeg", StandIn.isPhoto(f.getName()) ? Files.readAllBytes(f.toPath()) : StandIn.jpeg(f.getName(), 320, 180));
            else if ("4".equals(cmd)) StandIn.send(ex, 200, "text/xml", answer("4", 0, value(f.length())));
            else StandIn.sendFile(ex, f);
        }
    }

    /** An MJPEG stream of drawn frames, five a second, until the client leaves. */
    static void mjpeg(HttpExchange ex) throws IOException, InterruptedException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; ; i++) {
                byte[] jpeg = StandIn.jpeg("LIVE " + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()) + " #" + i, 640, 360);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException gone) {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = StandIn.port(args, 0, 80);
        HiSiCamera camera = new HiSiCamera(StandIn.folder(args, 1, "hisi"));
        int mjpegPort = StandIn.port(args, 2, 8192);
        HttpServer main = StandIn.http(port);
        StandIn.route(main, "/", camera::serve);
        main.start();
        HttpServer live = StandIn.http(mjpegPort);
        StandIn.route(live, "/", HiSiCamera::mjpeg);
        live.start();
        StandIn.log("hisi", "listening on 127.0.0.1:" + port + " and :" + mjpegPort + " (MJPEG), card " + camera.root.getAbsolutePath());
    }
}
