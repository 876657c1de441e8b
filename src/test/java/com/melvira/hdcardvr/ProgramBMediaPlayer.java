package com.melvira.hdcardvr;

import android.media.MediaPlayer;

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

import standin.camera193.CameraStandIn;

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
                return info((int) CameraStandIn.length(in));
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
}
