// Part of the camera stand-ins (see their headers): the card folder, thumbnails and push-port plumbing they share.
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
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

    /** A small JPEG of the recorded file f: a photo scaled down, else (a clip) a plain image in a colour computed from its bytes. */
    static byte[] thumbnail(File f) throws IOException {
        BufferedImage photo = ImageIO.read(f);
        int height = photo == null ? 90 : Math.max(1, 160 * photo.getHeight() / photo.getWidth());
        BufferedImage thumb = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        if (photo != null) {
            g.drawImage(photo, 0, 0, 160, height, null);
        } else {
            g.setColor(new Color(Arrays.hashCode(Files.readAllBytes(f.toPath())) & 0xFFFFFF));
            g.fillRect(0, 0, 160, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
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
