/*
 * Camera stand-in: a GK dash-cam's hisnet CGI interface, as program A's app/device CameraProtocol
 * (GkCase) speaks it. Not the camera's firmware: a small server that answers from its own state, a
 * media folder (the card: sd/norm, sd/emr, sd/back_norm, sd/back_emr, sd/photo), parameter maps and
 * a recording flag. Answers are `var key="value";` lines, "Success" on success and
 * `var svrfuncresult="-1";` on failure.
 *   :80  GET /cgi-bin/hisnet/<name>.cgi?&-key=value..: getworkstate, workmodecmd (start, stop,
 *        trigger, emrbegin), getsdstatus, sdcommand (-format), getdirfilecount, getdirfilelist,
 *        getfileinfo, deletefile, get/setcamparam(+capability), get/setcommparam(+capability),
 *        getwifi, setwifi, setworkmode, getcamchnl, getcamnum, getdeviceattr, get/setsystime,
 *        client (register/unregister), checkconnect, reset, getdircapability, checkupgradepktinfo;
 *        POST /sd firmware blocks (multipart); GET /sd/... the files.
 *   A registered client is told of each change of the card or of recording by an HTTP POST to its
 *   address on port 9002 (the app's ConnectionServer), body "event=<what>&name=<file>".
 * Start: java -cp target/classes standin.camera.GkCamera [port=80] [folder=target/standin/gk] [clientPort=9002]
 * and run the app with -Ddashcam.camera.host=127.0.0.1 (the camera at 192.168.0.1).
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GkCamera {
    private static final String OK = "Success\n";
    private static final String FAIL = "var svrfuncresult=\"-1\";\n";
    private static final String[] DIRS = {"norm", "emr", "back_norm", "back_emr", "photo"};

    private final File root;
    private final File sd;
    private final int clientPort;
    /** Work-mode parameters as "WORKMODE/Type" and common ones as "Type": value, then capability. */
    private final Map<String, String[]> camParams = new LinkedHashMap<>();
    private final Map<String, String[]> commParams = new LinkedHashMap<>();
    private final Set<String> clients = new LinkedHashSet<>();
    private String ssid, wifiKey, workMode = "NORM_REC";
    private boolean recording = true;
    private long emergencyUntil;
    private int camChannel;
    private long clockOffset;
    private long upgradeLength = -1, upgradeReceived;

    GkCamera(File root, int clientPort) throws IOException {
        this.root = root;
        this.sd = new File(root, "sd");
        this.clientPort = clientPort;
        defaults();
        if (StandIn.allFiles(sd).isEmpty()) seed();
    }

    private void defaults() {
        camParams.clear();
        commParams.clear();
        camParams.put("NORM_REC/Rec_Split_Time", new String[]{"1", "1,3,5"});
        camParams.put("NORM_REC/Resolution", new String[]{"1920x1080P30", "2560x1440P30,1920x1080P30,1280x720P30"});
        camParams.put("NORM_REC/Audio", new String[]{"1", "0,1"});
        commParams.put("VOLUME", new String[]{"5", "0,5,10"});
        commParams.put("KEYTONE", new String[]{"1", "0,1"});
        commParams.put("SCREEN_DORMANT", new String[]{"60", "0,30,60,180"});
        ssid = "STANDIN-GK";
        wifiKey = "12345678";
    }

    private void seed() throws IOException {
        long t = now() - 3_600_000L;
        for (int i = 0; i < 3; i++, t += 60_000L) {
            StandIn.record(new File(sd, "norm/" + name(t, ".MP4")), t);
            StandIn.record(new File(sd, "back_norm/" + name(t, ".MP4")), t);
        }
        StandIn.record(new File(sd, "emr/" + name(t, ".MP4")), t);
        StandIn.record(new File(sd, "photo/" + name(t + 10_000L, ".JPG")), t + 10_000L);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String name(long time, String ext) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(time) + ext;
    }

    private static String var(String key, Object value) {
        return "var " + key + "=\"" + value + "\";\n";
    }

    synchronized String cgi(String name, List<String[]> p) throws IOException {
        String type = StandIn.param(p, "-type");
        String value = StandIn.param(p, "-value");
        switch (name) {
            case "getworkstate":
                return var("workmode", workMode) + var("running", recording) + var("emrrecord", recording && System.currentTimeMillis() < emergencyUntil);
            case "workmodecmd": {
                String cmd = String.valueOf(StandIn.param(p, "-cmd"));
                switch (cmd) {
                    case "start":
                        if (recording) return FAIL;
                        recording = true;
                        notifyClients("record_start", "");
                        return OK;
                    case "stop":
                        if (!recording) return FAIL;
                        recording = false;
                        long t = now();
                        notifyClients("file_added", "sd/norm/" + StandIn.record(new File(sd, "norm/" + name(t, ".MP4")), t).getName());
                        StandIn.record(new File(sd, "back_norm/" + name(t, ".MP4")), t);
                        return OK;
                    case "trigger":
                        notifyClients("file_added", "sd/photo/" + StandIn.record(new File(sd, "photo/" + name(now(), ".JPG")), now()).getName());
                        return OK;
                    case "emrbegin":
                        emergencyUntil = System.currentTimeMillis() + 10_000L;
                        notifyClients("file_added", "sd/emr/" + StandIn.record(new File(sd, "emr/" + name(now(), ".MP4")), now()).getName());
                        return OK;
                    default:
                        return FAIL;
                }
            }
            case "getsdstatus":
                return sdStatus();
            case "sdcommand":
                if (StandIn.param(p, "-format") == null) return FAIL;
                StandIn.clear(sd);
                notifyClients("sd_formatted", "");
                return OK + sdStatus();
            case "getdircapability":
                return var("capability", String.join(",", DIRS) + ",");
            case "getdirfilecount": {
                File dir = dir(StandIn.param(p, "-dir"));
                return dir == null ? FAIL : var("count", StandIn.files(dir).size());
            }
            case "getdirfilelist": {
                String d = StandIn.param(p, "-dir");
                File dir = dir(d);
                if (dir == null) return FAIL;
                List<File> files = StandIn.files(dir);
                int start = Math.max(0, Integer.parseInt(StandIn.param(p, "-start")));
                int end = Math.min(files.size() - 1, Integer.parseInt(StandIn.param(p, "-end")));
                StringBuilder sb = new StringBuilder("[content]");
                for (int i = start; i <= end; i++) sb.append("sd/").append(d).append('/').append(files.get(i).getName()).append(';');
                return sb.append('\n').toString();
            }
            case "getfileinfo": {
                File f = file(StandIn.param(p, "-name"));
                if (f == null) return FAIL;
                return var("size", f.length()) + var("time", 60) + var("create", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(f.lastModified()));
            }
            case "deletefile": {
                String n = StandIn.param(p, "-name");
                File f = file(n);
                if (f == null || !f.delete()) return FAIL;
                notifyClients("file_deleted", n);
                return OK;
            }
            case "getcamparam":
            case "getcamparamcapability":
            case "setcamparam":
                return param(camParams, StandIn.param(p, "-workmode") + "/" + type, name.startsWith("set") ? value : null, name.endsWith("capability"));
            case "getcommparam":
            case "getcommparamcapability":
            case "commparamcapability":
            case "setcommparam":
                return param(commParams, type, name.startsWith("set") ? value : null, name.endsWith("capability"));
            case "getwifi":
                return var("ssid", ssid) + var("password", wifiKey);
            case "setwifi": {
                String s = StandIn.param(p, "-wifissid"), k = StandIn.param(p, "-wifikey");
                if (s == null && k == null) return FAIL;
                if (s != null) ssid = s;
                if (k != null) wifiKey = k;
                return OK;
            }
            case "setworkmode": {
                String m = StandIn.param(p, "-workmode");
                if (m == null) return FAIL;
                workMode = m;
                return OK;
            }
            case "getcamchnl": {
                String id = StandIn.param(p, "-camid");
                if (id != null) camChannel = Integer.parseInt(id);
                return var("camchnl", camChannel);
            }
            case "getcamnum":
                return var("camnum", 2);
            case "getdeviceattr":
                return var("model", "STANDIN-GK") + var("softversion", "STANDIN-GK-1.0") + var("hardversion", "1.0") + var("uuid", "standin-gk-0001");
            case "getsystime":
                return var("time", new SimpleDateFormat("yyyyMMddHHmmss").format(now()));
            case "setsystime":
                try {
                    clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(StandIn.param(p, "-time")).getTime() - System.currentTimeMillis();
                    return OK;
                } catch (Exception e) {
                    return FAIL;
                }
            case "client": {
                String ip = StandIn.param(p, "-ip"), op = StandIn.param(p, "-operation");
                if (ip == null) return FAIL;
                if ("register".equals(op)) clients.add(ip);
                else if ("unregister".equals(op)) clients.remove(ip);
                else return FAIL;
                return OK;
            }
            case "checkconnect":
                return clients.contains(StandIn.param(p, "-ip")) ? OK : FAIL;
            case "reset":
                defaults();
                return OK;
            case "checkupgradepktinfo": {
                long length = Long.parseLong(String.valueOf(StandIn.param(p, "-pktlen")));
                if (length != upgradeLength) {
                    upgradeLength = length;
                    upgradeReceived = 0;
                    new File(root, "firmware.bin").delete();
                }
                return var("offset", upgradeReceived) + var("unitsize", 65536);
            }
            default:
                return FAIL;
        }
    }

    private String sdStatus() {
        long total = 32L * 1024, free = total - StandIn.used(sd) / (1024 * 1024);
        return var("sdstatus", 1) + var("sdfreespace", free) + var("sdtotalspace", total);
    }

    /** A get, capability or set of one parameter; an unknown camera parameter is made by its first set. */
    private String param(Map<String, String[]> map, String key, String value, boolean capability) {
        String[] entry = map.get(key);
        if (value != null) {
            if (entry == null && map == commParams) return FAIL;
            map.put(key, new String[]{value, entry == null ? value : entry[1]});
            return OK;
        }
        if (entry == null) return FAIL;
        return capability ? var("capability", entry[1] + ",") : var("value", entry[0]);
    }

    private File dir(String name) {
        if (name == null) return null;
        for (String d : DIRS) if (d.equals(name)) return new File(sd, d);
        return null;
    }

    private File file(String path) throws IOException {
        if (path == null) return null;
        File f = StandIn.under(root, path.replaceFirst("^/+", ""));
        return f != null && f.isFile() ? f : null;
    }

    /** Tells each registered client of a change, as the camera does, on a thread of its own. */
    private void notifyClients(String event, String file) {
        for (String ip : clients) {
            new Thread(() -> {
                String body = "event=" + event + "&name=" + file;
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ip, clientPort), 2000);
                    s.getOutputStream().write(("POST / HTTP/1.1\r\nHost: " + ip + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                    s.getInputStream().read();
                    StandIn.log("gk", "told " + ip + ":" + clientPort + " " + body);
                } catch (IOException e) {
                    StandIn.log("gk", "could not tell " + ip + ":" + clientPort + ": " + e.getMessage());
                }
            }).start();
        }
    }

    /** POST /sd: one firmware block, appended at the offset the camera reported. */
    private synchronized String upload(HttpExchange ex) throws IOException {
        byte[] block = StandIn.firstPart(ex, StandIn.readBody(ex));
        try (OutputStream out = new FileOutputStream(new File(root, "firmware.bin"), true)) {
            out.write(block);
        }
        upgradeReceived += block.length;
        StandIn.log("gk", "firmware block " + block.length + " bytes, " + upgradeReceived + "/" + upgradeLength);
        return upgradeReceived >= upgradeLength ? "upgrading" : "received";
    }

    void serve(HttpExchange ex) throws IOException {
        String path = StandIn.path(ex);
        if (path.equals("/sd") && "POST".equals(ex.getRequestMethod())) {
            StandIn.send(ex, 200, "text/plain", upload(ex));
        } else if (path.startsWith("/cgi-bin/hisnet/") && path.endsWith(".cgi")) {
            String name = path.substring("/cgi-bin/hisnet/".length(), path.length() - 4);
            String answer = cgi(name, StandIn.params(ex.getRequestURI().getRawQuery()));
            StandIn.log("gk", name + " " + ex.getRequestURI().getRawQuery() + " -> " + answer.trim().replace('\n', ' '));
            StandIn.send(ex, 200, "text/plain", answer);
        } else {
            File f = file(path);
            if (f == null) StandIn.send(ex, 404, "text/plain", "no such file");
            else StandIn.sendFile(ex, f);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = StandIn.port(args, 0, 80);
        GkCamera camera = new GkCamera(StandIn.folder(args, 1, "gk"), StandIn.port(args, 2, 9002));
        HttpServer server = StandIn.http(port);
        StandIn.route(server, "/", camera::serve);
        server.start();
        StandIn.log("gk", "listening on 127.0.0.1:" + port + ", card " + camera.sd.getAbsolutePath());
    }
}
