// Part of the camera stand-ins (see their headers): the card folder and push-port plumbing they share.
package standin.camera;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

final class CardFolder {
    private CardFolder() {
    }

    /** The bytes the files under f take. */
    static long usedBytes(File f) {
        File[] children = f.listFiles();
        if (children == null) return f.isFile() ? f.length() : 0;
        long sum = 0;
        for (File c : children) sum += usedBytes(c);
        return sum;
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** Keeps every phone that connects to the push port in clients, until the port is closed. */
    static void acceptInto(ServerSocket push, List<Socket> clients, String threadName) {
        Thread t = new Thread(() -> {
            while (!push.isClosed()) {
                try {
                    clients.add(push.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }
}
