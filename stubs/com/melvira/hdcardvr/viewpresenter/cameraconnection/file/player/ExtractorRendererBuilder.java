/*
 * Stand-in for ExoPlayer r1's demo ExtractorRendererBuilder (see VideoPlayer.java): instead of
 * building renderers it reads the media's duration and video size with MediaMetadataRetriever, on
 * a worker thread, and hands them to the player.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;

import java.util.HashMap;

public class ExtractorRendererBuilder implements VideoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private volatile boolean canceled;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(final VideoPlayer player) {
        canceled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    String scheme = uri.getScheme();
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", userAgent);
                        retriever.setDataSource(uri.toString(), headers);
                    } else {
                        retriever.setDataSource(context, uri);
                    }
                    long duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), ExoPlayer.UNKNOWN_TIME);
                    int width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
                    int height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
                    if (!canceled) player.onRenderers(duration, width, height);
                } catch (Exception e) {
                    if (!canceled) player.onRenderersError(e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "ExtractorRendererBuilder").start();
    }

    /**
     * The demo ExtractorRendererBuilder does nothing on cancel. Here the flag stops a pending
     * result or error from reaching the player, though the worker thread still runs to its end.
     */
    @Override
    public void cancel() {
        canceled = true;
    }

    private static long parse(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
