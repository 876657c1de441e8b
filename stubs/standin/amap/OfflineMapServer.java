/*
 * Stand-in for AMap's offline-map download server (see README, "Stand-ins"): a plain HTTP server that
 * serves the city packages kept in its folder, by the path the city list names
 * (/amap/offlinemap/.../a102.zip), and answers 404 for a package it doesn't hold. Start it, then run
 * program B with -Ddashcam.offlinemap.host=127.0.0.1:port (read by the OfflineMapManager stand-in):
 *   java -cp target/classes standin.amap.OfflineMapServer [folder] [port=8093] [bind=127.0.0.1]
 */
package standin.amap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class OfflineMapServer {
    private final File root;
    private HttpServer server;

    public OfflineMapServer(File root) {
        this.root = root;
    }

    public void start(String bind, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 8);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        File f = new File(root, ex.getRequestURI().getPath());
        boolean found = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(f.toPath()) : "no such package".getBytes();
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/standin-offlinemap");
        root.mkdirs();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8093;
        String bind = args.length > 2 ? args[2] : "127.0.0.1";
        new OfflineMapServer(root).start(bind, port);
        System.out.println("Offline-map server stand-in on " + bind + ":" + port + ", packages in " + root);
    }
}
