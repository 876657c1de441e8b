/*
 * Stand-in for a JieLi dash cam (see README, "Stand-ins"): answers the CTP commands (packets
 * "CTP:" + topic + JSON over TCP) from its own state: a recording flag and its start, a settings map and a
 * folder of recorded files, which it also serves over HTTP. A change, a delete or a format shows
 * in the next answer. Start it, then run the app with -Ddashcam.camera.host=127.0.0.1:
 *   java -cp target/classes standin.camera.JieLiCameraStandIn [folder] [ctpPort=3333] [httpPort=80] [bind=127.0.0.1]
 */
package standin.camera;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JieLiCameraStandIn {
    /**
     * The card's size is fixed here at 32 GiB, counted in MB, unlike a camera, which reports the
     * card it has in. TF_CAP's "left" is this less the MB of the files directly in DCIM.
     */
    private static final long CARD_MB = 32L * 1024;

    private final File root;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private boolean recording;
    private long recordingSince;
    private ServerSocket ctp;
    private HttpServer http;

    public JieLiCameraStandIn(File root) {
        this.root = root;
    }

    /** The loopback address it binds (127.0.0.1 unless given). */
    private String bind = "127.0.0.1";

    public JieLiCameraStandIn(File root, String bind) {
        this(root);
        this.bind = bind;
    }

    public void start(int ctpPort, int httpPort) throws IOException {
        ctp = new ServerSocket(ctpPort, 4, InetAddress.getByName(bind));
        Thread accept = new Thread(() -> {
            while (!ctp.isClosed()) {
                try {
                    Socket s = ctp.accept();
                    Thread t = new Thread(() -> serve(s), "jieli-standin-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "jieli-standin-accept");
        accept.setDaemon(true);
        accept.start();
        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 8);
        http.createContext("/", ex -> {
            File f = new File(root, ex.getRequestURI().getPath());
            byte[] body = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())
                    ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public void stop() throws IOException {
        if (ctp != null) ctp.close();
        if (http != null) http.stop(0);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** The camera's own record button: starts or stops recording as the app's command does. */
    public void record(boolean on) throws IOException {
        answer("VIDEO_CTRL", Map.of("status", on ? "1" : "0"), new LinkedHashMap<>());
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                byte[] len2 = new byte[2];
                in.readFully(len2);
                byte[] topic = new byte[ByteBuffer.wrap(len2).order(ByteOrder.LITTLE_ENDIAN).getShort()];
                in.readFully(topic);
                byte[] len4 = new byte[4];
                in.readFully(len4);
                byte[] json = new byte[ByteBuffer.wrap(len4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(json);
                String t = new String(topic, StandardCharsets.UTF_8);
                Map<String, String> answer = new LinkedHashMap<>();
                int errno = answer(t, params(new String(json, StandardCharsets.UTF_8)), answer);
                StringBuilder reply = new StringBuilder("{\"errno\":").append(errno).append(",\"op\":\"NOTIFY\",\"param\":{");
                int i = 0;
                for (Map.Entry<String, String> e : answer.entrySet()) {
                    if (i++ > 0) reply.append(',');
                    reply.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
                }
                reply.append("}}");
                synchronized (out) {
                    out.write(packet(t, reply.toString()));
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the app closed the channel
        }
    }

    /** The request's parameters: the app sends every value as a string in a flat "param" object. */
    private static Map<String, String> params(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        int start = json.indexOf("\"param\"");
        if (start < 0) return map;
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json.substring(start));
        while (m.find()) map.put(unquote(m.group(1)), unquote(m.group(2)));
        return map;
    }

    private static String unquote(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Carries out one command; its answer parameters go into out; the result is the errno. */
    synchronized int answer(String topic, Map<String, String> param, Map<String, String> out) throws IOException {
        switch (topic) {
            case "APP_ACCESS":
            case "CTP_KEEP_ALIVE":
            case "BROWSE_MODE":
            case "SWITCH_CAMERA":
            case "APP_SETTING":
                return 0;
            case "VIDEO_CTRL": {
                boolean start = "1".equals(param.get("status"));
                if (recording && !start) newFile("MP4");
                if (start && !recording) recordingSince = System.currentTimeMillis();
                recording = start;
                out.put("status", recording ? "1" : "0");
                return 0;
            }
            case "PULL_VIDEO_STATUS":
                out.put("status", recording ? "1" : "0");
                out.put("time", String.valueOf(recording ? (System.currentTimeMillis() - recordingSince) / 1000 : 0));
                return 0;
            case "PHOTO_CTRL": {
                File f = newFile("JPG");
                out.put("desc", "{\"y\":1,\"f\":" + quote(f.getName()) + ",\"s\":" + f.length() + "}");
                return 0;
            }
            case "TF_CAP":
                out.put("left", String.valueOf(CARD_MB - usedBytes(new File(root, "DCIM")) / (1024 * 1024)));
                out.put("total", String.valueOf(CARD_MB));
                return 0;
            case "FORWARD_MEDIA_FILES_LIST": {
                StringBuilder files = new StringBuilder("[");
                File[] in = new File(root, "DCIM").listFiles(File::isFile);
                if (in != null) for (File f : in) {
                    if (files.length() > 1) files.append(',');
                    files.append("{\"path\":").append(quote("DCIM/" + f.getName())).append(",\"time\":").append(f.lastModified())
                            .append(",\"size\":").append(f.length()).append(",\"video\":").append(f.getName().endsWith("MP4") ? 1 : 0).append('}');
                }
                out.put("files", files.append(']').toString());
                return 0;
            }
            case "FILES_DELETE": {
                boolean all = true;
                for (String path : param.values()) {
                    File f = new File(root, path);
                    all &= f.isFile() && f.delete();
                }
                out.put("status", all ? "1" : "0");
                return all ? 0 : 11;
            }
            case "FORMAT":
                File[] in = new File(root, "DCIM").listFiles();
                if (in != null) for (File f : in) f.delete();
                out.put("frm", "1");
                return 0;
            case "SYSTEM_DEFAULT":
                settings.clear();
                return 0;
            default:
                for (Map.Entry<String, String> e : param.entrySet()) {
                    settings.put(topic + "." + e.getKey(), e.getValue());
                    out.put(e.getKey(), e.getValue());
                }
                return 0;
        }
    }

    private File newFile(String ext) throws IOException {
        File dir = new File(root, "DCIM");
        dir.mkdirs();
        String[] names = dir.list();
        File f = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_"
                + String.format(Locale.US, "%04d", (names == null ? 0 : names.length) + 1) + "." + ext);
        // The file holds one line of text, not video or a JPEG, unlike a camera's recordings. The
        // size that PHOTO_CTRL and the file list report is only the length of this text.
        Files.write(f.toPath(), ("recorded by the stand-in at " + new Date()).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static long usedBytes(File dir) {
        File[] files = dir.listFiles(File::isFile);
        long sum = 0;
        if (files != null) for (File f : files) sum += f.length();
        return sum;
    }

    private static byte[] packet(String topic, String json) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + 2 + t.length + 4 + j.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("CTP:".getBytes(StandardCharsets.US_ASCII)).putShort((short) t.length).put(t).putInt(j.length).put(j).array();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-jieli");
        root.mkdirs();
        JieLiCameraStandIn standIn = new JieLiCameraStandIn(root, args.length > 3 ? args[3] : "127.0.0.1");
        int ctpPort = args.length > 1 ? Integer.parseInt(args[1]) : 3333;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        standIn.start(ctpPort, httpPort);
        System.out.println("JieLi camera stand-in on 127.0.0.1:" + ctpPort + " (CTP) and :" + httpPort + " (files), in " + root);
    }
}
