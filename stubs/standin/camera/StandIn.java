/*
 * Camera stand-in helpers (not a camera itself): what every camera stand-in in this package shares.
 * A media folder on this machine plays the camera's card: files in it are listed, served (with byte
 * ranges), deleted and added by the stand-ins, so each answer shows the folder as it is now.
 * Recorded videos that a stand-in writes are placeholder bytes (an MP4 "ftyp" header and filler),
 * not playable video; photos and thumbnails are real JPEG images drawn here. Only the JDK is used.
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

final class StandIn {
    private StandIn() {
    }

    /** Argument i as a port, or the default. */
    static int port(String[] args, int i, int def) {
        return args.length > i ? Integer.parseInt(args[i]) : def;
    }

    /** Argument i as a folder (made if missing), or target/standin/&lt;name&gt;. */
    static File folder(String[] args, int i, String name) {
        File f = new File(args.length > i ? args[i] : "target/standin/" + name);
        f.mkdirs();
        return f;
    }

    /** An HTTP server on 127.0.0.1 only. */
    static HttpServer http(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Serves path with h; a failure answers 500 instead of dropping the connection. */
    static void route(HttpServer server, String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(ex, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    ex.close();
                }
            }
        });
    }

    static void log(String tag, String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + tag + " " + line);
    }

    /**
     * The request's path. A path that starts with "//" (a client that joins "http://host/" and
     * "/file") reads as an authority to java.net.URI, so it is put back together here.
     */
    static String path(HttpExchange ex) {
        java.net.URI u = ex.getRequestURI();
        String p = u.getPath() == null ? "" : u.getPath();
        return u.getScheme() == null && u.getAuthority() != null ? "//" + u.getAuthority() + p : p;
    }

    /** The query's parameters in order, each [name, value], decoded; a name may come more than once. */
    static List<String[]> params(String rawQuery) {
        List<String[]> list = new ArrayList<>();
        if (rawQuery == null || rawQuery.isEmpty()) return list;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            list.add(new String[]{decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1))});
        }
        return list;
    }

    /** The first value of name, or null. */
    static String param(List<String[]> params, String name) {
        for (String[] p : params) if (p[0].equals(name)) return p[1];
        return null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Sends the file, or the one byte range asked for ("Range: bytes=a-b"). */
    static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] fromTo = range.substring(6).split("-", -1);
            if (fromTo[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(fromTo[1]));
            } else {
                from = Long.parseLong(fromTo[0]);
                if (!fromTo[1].isEmpty()) to = Math.min(to, Long.parseLong(fromTo[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", mime(file.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(range != null ? 206 : 200, head || count == 0 ? -1 : count);
        if (!head && count > 0) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[65536];
                while (count > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
        }
        ex.close();
    }

    static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4") || n.endsWith(".mov")) return "video/mp4";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".xml")) return "text/xml";
        return "application/octet-stream";
    }

    static boolean isVideo(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".ts") || n.endsWith(".avi");
    }

    static boolean isPhoto(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /** A JPEG of the given size with the text on a colour taken from the text, so files tell apart. */
    static byte[] jpeg(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((text.hashCode() & 0xff) / 255f, 0.45f, 0.55f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
        g.drawString(text, w / 20, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Writes a recorded file: a photo as a JPEG of its name, anything else as placeholder video bytes. */
    static File record(File file, long time) throws IOException {
        file.getParentFile().mkdirs();
        if (isPhoto(file.getName())) {
            Files.write(file.toPath(), jpeg(file.getName(), 640, 360));
        } else {
            byte[] body = new byte[48 * 1024];
            byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            System.arraycopy(head, 0, body, 0, head.length);
            Arrays.fill(body, head.length, body.length, (byte) (file.getName().hashCode() & 0x7f));
            Files.write(file.toPath(), body);
        }
        file.setLastModified(time);
        return file;
    }

    /** The files directly in dir, newest first. */
    static List<File> files(File dir) {
        File[] found = dir.listFiles(File::isFile);
        List<File> list = new ArrayList<>(found == null ? List.of() : Arrays.asList(found));
        list.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        return list;
    }

    /** The files anywhere under dir, newest first. */
    static List<File> allFiles(File dir) {
        List<File> list = new ArrayList<>();
        collect(dir, list);
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    private static void collect(File dir, List<File> into) {
        File[] found = dir.listFiles();
        if (found == null) return;
        for (File f : found) {
            if (f.isDirectory()) collect(f, into);
            else into.add(f);
        }
    }

    /** Deletes every file under dir, keeping the folders. */
    static void clear(File dir) {
        for (File f : allFiles(dir)) f.delete();
    }

    /** The bytes of all files under dir. */
    static long used(File dir) {
        long sum = 0;
        for (File f : allFiles(dir)) sum += f.length();
        return sum;
    }

    /** The file under root that path names, or null when it leaves root. */
    static File under(File root, String path) throws IOException {
        File f = new File(root, path.replace('\\', '/'));
        String base = root.getCanonicalPath();
        String canon = f.getCanonicalPath();
        return canon.equals(base) || canon.startsWith(base + File.separator) ? f : null;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content of the first part of a multipart/form-data body, or the whole body when it is not multipart. */
    static byte[] firstPart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return body;
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) return body;
        start += 4;
        int end = indexOf(body, boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    /** The file name given in the first part's Content-Disposition, or null. */
    static String partName(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1);
        int i = head.indexOf("filename=\"");
        return i < 0 ? null : head.substring(i + 10, head.indexOf('"', i + 10));
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
