// Stand-in for the camera module's API and update servers (their addresses are the module's server
// strings in its resources, pointed here by -Ddashcam.server.host=host[:port]): a plain
// replacement run on this machine. It answers from its own folder, so what is put there, or
// deleted through it, shows in the next answer:
//   update/<type>_<model>_<version>.<ext>  the update list (GET <prefix>/upgrade.json; type camera, edog or apk) and the files;
//   subtitles.txt                          caption suggestions, one "cn<TAB>en" a line (GET /vapi/subtitles?page=&size=, pages from 1);
//   cloud/<device>/<kind>/<file>           a camera's cloud files (GET /vapi/cloud/files?device=&type=&page=&size=,
//                                          POST /vapi/cloud/delete with a JSON array of their ids).
//   help/<page>                            the module's help pages (GET /help/<page>, such as the pairing help connect.html).
//
//   java -cp target/classes:<org.json on the class path> standin.module.ModuleServer [folder] [port=8090] [host=127.0.0.1]
package standin.module;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a folder over HTTP through one synchronized handler, so requests are answered one at a
 * time. Update listings come from file names in update/: the extension is dropped and the rest
 * split at the first two underscores, so camera_X1_2.0.bin gives type camera, key X1 and version
 * 2.0, with links back to the address the request arrived on. Subtitle and cloud listings page
 * through sorted entries, pages counting from 1. Each cloud file gets an id in cloudIds when first
 * listed, so a delete only matches ids from an earlier listing and answers 404 unless the array is
 * non-empty and all of its files were deleted.
 */
public class ModuleServer {
    final File root;
    /** Cloud files by the ids given out in listings. */
    final Map<Long, File> cloudIds = new HashMap<Long, File>();
    long lastId;
    HttpServer http;

    public ModuleServer(File root) {
        this.root = root;
        new File(root, "update").mkdirs();
    }

    public void start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 16);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String self = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
            if (path.endsWith("/upgrade.json")) {
                JSONArray arr = new JSONArray();
                for (File f : sorted(new File(root, "update"))) {
                    String[] p = f.getName().replaceFirst("\\.[^.]*$", "").split("_", 3);
                    if (p.length < 3) continue;
                    arr.put(new JSONObject().put("type", p[0]).put("key", p[1]).put("version", p[2])
                            .put("url", self + "/update/" + f.getName()).put("size", f.length()));
                }
                reply(ex, 200, arr.toString());
            } else if (path.equals("/vapi/subtitles")) {
                File f = new File(root, "subtitles.txt");
                List<String> lines = f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
                JSONArray arr = new JSONArray();
                int size = Integer.parseInt(q.getOrDefault("size", "20")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size;
                for (int i = Math.max(0, from); i < Math.min(lines.size(), from + size); i++) {
                    String[] p = lines.get(i).split("\t", 2);
                    arr.put(new JSONObject().put("id", i + 1).put("cn", p[0]).put("en", p.length > 1 ? p[1] : ""));
                }
                reply(ex, 200, arr.toString());
            } else if (path.equals("/vapi/cloud/files")) {
                File dir = new File(new File(new File(root, "cloud"), safe(q.get("device"))), safe(q.get("type")));
                int size = Integer.parseInt(q.getOrDefault("size", "20")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size;
                File[] files = sorted(dir);
                JSONArray arr = new JSONArray();
                for (int i = Math.max(0, from); i < Math.min(files.length, from + size); i++) {
                    File f = files[i];
                    long id = cloudIds.entrySet().stream().filter(e -> e.getValue().equals(f)).map(Map.Entry::getKey).findFirst().orElseGet(() -> ++lastId);
                    cloudIds.put(id, f);
                    arr.put(new JSONObject().put("id", id).put("name", f.getName()).put("time", f.lastModified())
                            .put("url", self + "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
                }
                reply(ex, 200, arr.toString());
            } else if (path.equals("/vapi/cloud/delete") && "POST".equals(ex.getRequestMethod())) {
                JSONArray ids = new JSONArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean all = ids.length() > 0;
                for (int i = 0; i < ids.length(); i++) {
                    File f = cloudIds.remove(ids.optLong(i));
                    all &= f != null && f.delete();
                }
                reply(ex, all ? 200 : 404, "{\"errcode\":" + (all ? 0 : 404) + "}");
            } else {
                File f = new File(root, path.substring(1));
                if ((path.startsWith("/update/") || path.startsWith("/cloud/") || path.startsWith("/help/")) && !path.contains("..") && f.isFile()) {
                    byte[] b = Files.readAllBytes(f.toPath());
                    if (path.endsWith(".html")) ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length);
                    try (OutputStream o = ex.getResponseBody()) {
                        o.write(b);
                    }
                } else {
                    reply(ex, 404, "{\"errcode\":404}");
                }
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"errcode\":500,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    static File[] sorted(File dir) {
        File[] fs = dir.listFiles(File::isFile);
        if (fs == null) return new File[0];
        Arrays.sort(fs);
        return fs;
    }

    static String safe(String s) {
        return s == null ? "_" : s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        File root = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("module_server").toFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        new ModuleServer(root).start(host, port);
        System.out.println("module server: folder " + root + ", http://" + host + ":" + port + "/");
        Thread.currentThread().join();
    }
}
