package com.melvira.hdcardvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.camera193.CameraStandIn;

/**
 * The host's MediaMetadataRetriever for both programs (a stand-in for the platform's native media reader, bound by
 * program B's robolectric.properties beside it and by program A's): as a phone's reader reads the file, a file
 * source's length (METADATA_KEY_DURATION) is what its MP4 movie header (moov/mvhd) says, none where it has no header;
 * a frame of a file with a picture track (handler "vide") is a plain one of the picture's size (its track header's),
 * none where it has no such track. Everything else stays Robolectric's.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String source;

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        source = ReflectionHelpers.getField(dataSource, "dataSource");
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String known = super.extractMetadata(keyCode);
        if (known != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || source == null) return known;
        try (InputStream in = new FileInputStream(source.replaceFirst("^file://", ""))) {
            long length = CameraStandIn.length(in);
            return length < 0 ? null : String.valueOf(length);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap known = super.getFrameAtTime(timeUs, option);
        if (known != null || source == null) return known;
        try (IsoFile mp4 = new IsoFile(source.replaceFirst("^file://", ""))) {
            for (TrackBox t : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                int w = (int) t.getTrackHeaderBox().getWidth(), h = (int) t.getTrackHeaderBox().getHeight();
                if ("vide".equals(t.getMediaBox().getHandlerBox().getHandlerType()) && w > 0 && h > 0) {
                    Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.GRAY);
                    return frame;
                }
            }
        } catch (Exception e) {
            // not an MP4, or no movie header: no frame, as a phone's reader gives none
        }
        return null;
    }
}
