package com.melvira.hdcardvr;

import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Program B's host for the platform MediaPlayer under Robolectric (a renderer stand-in, bound for
 * the program's package by robolectric.properties beside it, so its start, tests and runs get it):
 * the player's shadow, whose media info answers each data source from the source itself. A file, an
 * http address that answers or an rtsp address that answers OPTIONS with 200 plays, as long as the
 * MP4's movie header (moov/mvhd) says, or until it is stopped where there is none (length -1).
 * setDataSource refuses a source that nothing answers or that stalls, and the player reports its error.
 */
@Implements(MediaPlayer.class)
public class ProgramBMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource source) {
        setMediaInfoProvider(ProgramBMediaPlayer::answer);
        super.doSetDataSource(source);
    }

    /** The source's media info, or null where nothing answers. */
    static MediaInfo answer(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        try {
            if (s.startsWith("rtsp://")) {
                URI u = URI.create(s);
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(u.getHost(), u.getPort() > 0 ? u.getPort() : 554), 3000);
                    socket.setSoTimeout(3000);
                    socket.getOutputStream().write(("OPTIONS " + s + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    return new String(socket.getInputStream().readNBytes(12), StandardCharsets.US_ASCII).equals("RTSP/1.0 200") ? info(-1) : null;
                }
            }
            try (InputStream in = s.startsWith("http") ? http(s) : new FileInputStream(s.replaceFirst("^file://", ""))) {
                return info(length(new DataInputStream(new BufferedInputStream(in))));
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The http source's body; a source that stalls 3 s is refused, as a phone's player ends in an error. */
    private static InputStream http(String s) throws IOException {
        URLConnection c = new URL(s).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        return c.getInputStream();
    }

    /** Plays ms long; with no length (-1) it has no end while it plays. */
    private static MediaInfo info(int ms) {
        MediaInfo info = new MediaInfo(ms, 0);
        if (ms < 0) {
            info.events.clear();
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        }
        return info;
    }

    /** Walks the boxes, into moov, to mvhd: its duration over its time scale in ms, or -1 where the source ends first. */
    private static int length(DataInputStream in) throws IOException {
        try {
            while (true) {
                long size = in.readInt() & 0xffffffffL, header = 8;
                String type = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (size < header) return -1;
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipNBytes(3 + (version == 1 ? 16 : 8));
                    long scale = in.readInt() & 0xffffffffL;
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return (int) (units * 1000 / scale);
                }
                if (!type.equals("moov")) in.skipNBytes(size - header);
            }
        } catch (EOFException | ArithmeticException e) {
            return -1;
        }
    }
}
