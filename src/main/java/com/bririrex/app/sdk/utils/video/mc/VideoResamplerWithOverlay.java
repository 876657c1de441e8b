/*
 * Re-encodes the video track of one clip into an MPEG-4 file by decoding to a surface, drawing
 * each frame with an overlay into an encoder's input surface, and muxing the encoded output, then
 * copies an audio track chosen by the audio mode. start() runs doConvert on a worker thread and
 * blocks until it ends. doConvert opens the source, which also picks the encoder MIME type, then
 * builds the encoder and muxer and calls startConvert. startConvert adds the audio tracks before
 * transcodeVideo adds the video track and starts the muxer. The codecs, muxer, extractors and
 * track indexes live in fields shared by these steps, and listeners keyed by the source Uri
 * receive start, progress and end events.
 */
package com.bririrex.app.sdk.utils.video.mc;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 *  移除重采样过程，直接输出；添加bitmap
 *
 */
public class VideoResamplerWithOverlay {
    /**
     * Gates most of the per-step debug logs in the codec loops; a few logs in transcodeVideo are
     * written whatever its value.
     */
    public static boolean VERBOSE = true;

    /**
     * Preset frame sizes; inside this class only the 720p pair is used, as the default output
     * size.
     */
    public final static int WIDTH_QVGA = 320;
    public final static int HEIGHT_QVGA = 240;
    public final static int HEIGHT_QCIF = 144;
    public final static int WIDTH_720P = 1280;
    public final static int HEIGHT_720P = 720;
    public final static int WIDTH_1080P = 1920;
    public final static int HEIGHT_1080P = 1080;
    public final static int WIDTH_2K = 2560;
    public final static int HEIGHT_2K = 1440;

    /**
     * Bitrate presets: 8 * 1024 * 128 is 1,048,576, 8 * 1024 * 256 is 2,097,152 and 8 * 1024 * 512
     * is 4,194,304; only BITRATE_720P is used here, as the default.
     */
    public final static int BITRATE_QVGA = 8 * 1024 * 128;
    public final static int BITRATE_QCIF = 8 * 1024 * 128;
    public final static int BITRATE_720P = 8 * 1024 * 256;
    public final static int BITRATE_1080P = 8 * 1024 * 256;
    public final static int BITRATE_2K = 8 * 1024 * 512;

    /**
     * Larger presets on the same scale; 8 * 1024 * 768 is 6,291,456.
     */
    public final static int BITRATE_QVGA_MAX = 8 * 1024 * 128;
    public final static int BITRATE_QCIF_MAX = 8 * 1024 * 128;
    public final static int BITRATE_720P_MAX = 8 * 1024 * 512;
    public final static int BITRATE_1080P_MAX = 8 * 1024 * 512;
    public final static int BITRATE_2K_MAX = 8 * 1024 * 768;

    public final static int FPS_15 = 15;
    public final static int FPS_25 = 25;
    public final static int FPS_30 = 30;
    /**
     * Passed as MediaFormat.KEY_I_FRAME_INTERVAL, which the platform reads in seconds.
     */
    public final static int IFRAME_INTERVAL_10 = 10;

    /**
     * Audio modes for setAudioOprType. DEFAULT copies the source's audio track, MUTE writes none,
     * MIX copies the audio Uri's track or falls back to the source's, and REPLACE copies only the
     * audio Uri's track.
     */
    public final static int AUDIO_TYPE_DEFAULT = 0;
    public final static int AUDIO_TYPE_MUTE = 1;
    public final static int AUDIO_TYPE_MIX = 2;
    public final static int AUDIO_TYPE_REPLACE = 3;

    /**
     * Read by setupEncoder, so the setters only take effect for a later start().
     */
    private int outputWidth = WIDTH_720P;
    private int outputHeight = HEIGHT_720P;
    private int outputBitRate = BITRATE_720P;
    private int outputFrameRate = FPS_30;
    private int iFrameInterval = IFRAME_INTERVAL_10;  //10 seconds between I-frames
    /**
     * Lowest accepted output bit rate, 819,200; doConvert reports an interrupt below it.
     */
    public static long MINI_RATE = 100 * 8192;
    /**
     * Duration in milliseconds that doConvert uses when the clip reports none.
     */
    public static int DEFAULT_DUTION = 10000;

    /** 输入信息 **/
    private SamplerClip clip;
    /** 输出信息 **/
    private Uri outputUri;

    /**
     * encoderSurface wraps the encoder's input surface; the decoder renders into outputSurface,
     * and each frame is then drawn and swapped into encoderSurface.
     */
    EncoderSurface encoderSurface;
    OutputSurfaceOverlay outputSurface;

    MediaCodec encoder = null;
    MediaMuxer muxer = null;
    /**
     * Muxer track indexes; -1 means no track of that kind was added.
     */
    int videoOutTrack = -1;
    int sourceAudioOutTrack = -1;
    int replaceAudioOutTrack = -1;
    MediaExtractor sourceExtractor;
    MediaExtractor audioExtractor;
    /**
     * Both are findTracks results: {video index, audio index}, with -1 for a missing track.
     */
    int[] sourceTracks;
    int[] replaceTracks;

    /**
     * findTracks overwrites this during openSource, before setupEncoder reads it, so the encoder
     * uses the source's video MIME type.
     */
    private String mimeType = "video/avc";

    private int audioOprType = AUDIO_TYPE_DEFAULT;
    /**
     * Written by stop() on another thread and polled by the worker in transcodeVideo, hence
     * volatile.
     */
    private volatile boolean stopped;
    private boolean released;

    /**
     * Set when the encoder's format change starts the muxer; cleared in startConvert's finally.
     */
    boolean muxerStarted = false;
    /**
     * Both hold nanoseconds, as computed in transcodeVideo; totalPtsUs grows by each frame's step
     * from lastPtsUs.
     */
    long lastPtsUs = 0;
    long totalPtsUs = 0;

    /**
     * Terminal events (interrupt, error, finish) remove the entry, so later events for that Uri
     * reach no one.
     */
    private Map<Uri, VideoResampler.VideoResamplerListener> listeners = new HashMap<>();

    /**
     * Returns null when the clip's Uri string cannot be opened, which openSource turns into an
     * error.
     */
    private MediaExtractor createSourceExtractor(SamplerClip clip) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            String srcPath = clip.getUri().toString();
            extractor.setDataSource(srcPath);
        } catch (IOException e) {
            e.printStackTrace();
            extractor = null;
        }

        return extractor;
    }

    /**
     * Returns -1 without converting when there is no extractor or the source has no video track;
     * otherwise it registers audio tracks, runs the decode loop and returns 0. An IOException from
     * creating the decoder propagates. The finally block frees the decoder, overlay surface and
     * both extractors in every case.
     */
    private int startConvert(SamplerClip clip, MediaExtractor extractor) throws IOException {
        // The per-clip timestamp step in transcodeVideo measures from here.
        lastPtsUs = 0;
        if (extractor == null) {
            return -1;
        }
        MediaCodec decoder = null;
        MediaFormat inputFormat;

        if (sourceTracks[0] == -1) { // if don't has Video no need to convert
            extractor.release();
            return -1;
        }

        long start = System.currentTimeMillis();
        VLog.v("VideoResamplerOverlay", "start video convert....");
        /* prepare decoder for every clip uri */
        /**set extractor source **/
        extractor.selectTrack(sourceTracks[0]);
        inputFormat = extractor.getTrackFormat(sourceTracks[0]);
        // Start time is in milliseconds. Seek mode 0 is SEEK_TO_PREVIOUS_SYNC, and the start time
        // is rewritten to the sync sample actually reached. For example, 2,500 ms with a sync
        // sample at 2,000,000 us becomes 2,000, so frame offsets and the audio seek match the
        // first decoded frame.
        if (clip.getStartTime() != -1) {
            VLog.v("VideoResamplerOverlay", "getStartTime=" + clip.getStartTime());
            extractor.seekTo(clip.getStartTime() * 1000, 0);
            clip.setStartTime(extractor.getSampleTime() / 1000);
        }
        /**choose the audio type**/
        switch (audioOprType) {
            case AUDIO_TYPE_MUTE:
                break;
            case AUDIO_TYPE_MIX:
                // Without an audio Uri, MIX adds no audio track at all, not even the source's.
                if (clip.getAudioUri() == null) {
                    break;
                }
                try {
                    audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(clip.getAudioUri().toString());
                    replaceTracks = findTracks(audioExtractor);
                    // An audio file with no audio track is dropped, so the check below falls back
                    // to the source's audio track.
                    if (replaceTracks[1] < 0) {
                        audioExtractor.release();
                        audioExtractor = null;
                    } else {
                        MediaFormat audioFormat = audioExtractor.getTrackFormat(replaceTracks[1]);
                        replaceAudioOutTrack = muxer.addTrack(audioFormat);
                    }
                } catch (IOException e) {
                    VLog.e("VideoResamplerOverlay", e);
                }
                if (audioExtractor == null && sourceTracks[1] >= 0) {
                    MediaFormat audioFormat = extractor.getTrackFormat(sourceTracks[1]);
                    sourceAudioOutTrack = muxer.addTrack(audioFormat);
                }
                break;
            case AUDIO_TYPE_REPLACE:
                if (clip.getAudioUri() == null) {
                    break;
                }
                try {
                    audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(clip.getAudioUri().toString());
                    replaceTracks = findTracks(audioExtractor);
                    if (replaceTracks[1] >= 0) {
                        MediaFormat audioFormat = audioExtractor.getTrackFormat(replaceTracks[1]);
                        // The replacement track is given the video's duration in microseconds;
                        // 10,000 ms becomes 10,000,000.
                        audioFormat.setLong(MediaFormat.KEY_DURATION, clip.getVideoDuration() * 1000);
                        replaceAudioOutTrack = muxer.addTrack(audioFormat);
                    }
                } catch (IOException e) {
                    VLog.e("VideoResamplerOverlay", e);
                }
                break;
            case AUDIO_TYPE_DEFAULT:
            default:
                if (sourceTracks[1] >= 0) {
                    MediaFormat audioFormat = extractor.getTrackFormat(sourceTracks[1]);
                    sourceAudioOutTrack = muxer.addTrack(audioFormat);
                }
                break;
        }
        try {
            // Configured with outputSurface's surface, so decoded frames go to that surface rather
            // than to output buffers.
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            outputSurface = new OutputSurfaceOverlay();
            decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
            decoder.start();
            // transcodeVideo also copies the audio samples once the video has ended.
            transcodeVideo(extractor, decoder, clip);
            long end = System.currentTimeMillis();
            long cost = end - start;
            VLog.v("VideoResamplerOverlay", "end video convert,cost:" + cost);
        } finally {
            if (outputSurface != null)
                outputSurface.release();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            // In REPLACE mode this is also the extractor copyAudioSamples read from; it is freed
            // here, not there.
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }
            muxerStarted = false;
        }
        return 0;
    }

    /**
     * Picks the extractor copyAudioSamples reads audio from: null for MUTE, the shared
     * audioExtractor for REPLACE (or null without an audio Uri), and a new extractor on the source
     * for MIX and DEFAULT. The new one is needed because transcodeVideo's extractor has its video
     * track selected and has already been advanced. MIX returns null when either Uri is missing; a
     * failed open returns null.
     */
    private MediaExtractor createExtractorForAudioType(SamplerClip clip, int audioType) {
        MediaExtractor extractor = new MediaExtractor();
        switch (audioType) {
            case AUDIO_TYPE_MUTE:
                extractor.release();
                extractor = null;
                break;
            case AUDIO_TYPE_REPLACE:
                extractor.release();
                if (clip.getAudioUri() == null) {
                    extractor = null;
                } else {
                    extractor = audioExtractor;
                }
                break;
            case AUDIO_TYPE_MIX:
                try {
                    if (clip.getUri() == null || clip.getAudioUri() == null) {
                        return null;
                    }
                    String srcPath = clip.getUri().toString();
                    extractor.setDataSource(srcPath);
                } catch (IOException e) {
                    VLog.e("VideoResamplerOverlay", e);
                    extractor = null;
                }
                break;
            case AUDIO_TYPE_DEFAULT:
            default:
                try {
                    if (clip.getUri() == null) {
                        return null;
                    }
                    String srcPath = clip.getUri().toString();
                    extractor.setDataSource(srcPath);
                } catch (IOException e) {
                    VLog.e("VideoResamplerOverlay", e);
                    extractor = null;
                }
                break;
        }
        return extractor;
    }

    /**
     * Builds a surface-input encoder from the output fields. createInputSurface is only valid
     * between configure and start, which fixes this order.
     */
    private void setupEncoder() throws IOException {
        VLog.v("VideoResamplerOverlay", "video type:" + mimeType);
        MediaFormat outputVideoFormat =
                MediaFormat.createVideoFormat(mimeType, outputWidth, outputHeight);
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputBitRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFrameRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        encoder = MediaCodec.createEncoderByType(mimeType);
        encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        encoderSurface = new EncoderSurface(encoder.createInputSurface());
        encoderSurface.makeCurrent();
        encoder.start();

    }

    /**
     * Copies compressed samples unchanged from one selected track into the muxer until end of
     * stream or until a sample's time passes totalTime (microseconds). Returns early on a null
     * extractor, a negative track index or a non-positive total time.
     */
    private void copyAudioTrack(MediaExtractor extractor, int inputTrack, int outputTrack,
            long totalTime) {
        if (extractor == null) {
            return;
        }
        VLog.v("VideoResamplerOverlay",
                "srcTrack=" + inputTrack + ",tarTrack=" + outputTrack + ",totalTime=" + totalTime);
        if (inputTrack < 0 || outputTrack < 0 || totalTime <= 0) {
            VLog.i("VideoResamplerOverlay", "audio info is invalid!");
            return;
        }
        extractor.selectTrack(inputTrack);
        // Audio read from the source file starts at the clip start, and its times are shifted by
        // the same offset as the video frames.
        long startUs = 0;
        // The separate audio file is read from its beginning; only audio from the source is seeked
        // to the clip start.
        if (extractor != audioExtractor && clip.getStartTime() != -1) {
            startUs = clip.getStartTime() * 1000L;
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        // Buffer size in bytes equals the output pixel count; at 1280 x 720 that is 921,600.
        int maxBufSize = outputWidth * outputHeight;
        ByteBuffer buffer = ByteBuffer.allocate(maxBufSize);

        BufferInfo audioBufferInfo = new BufferInfo();
        boolean done = false;

        while (!done) {
            audioBufferInfo.offset = 0;
            audioBufferInfo.size = extractor.readSampleData(buffer, 0);
            if (audioBufferInfo.size < 0) {
                if (VERBOSE)
                    Log.d("VideoResamplerOverlay", "saw input EOS.");
                audioBufferInfo.size = 0;
                done = true;
            } else {
                long sampleTimeUs = extractor.getSampleTime();
                // The seek to the closest sync sample can land before startUs; those samples are
                // clamped to 0. For example, startUs 2,000,000 and a sample at 1,980,000 gives 0.
                audioBufferInfo.presentationTimeUs = Math.max(0L, sampleTimeUs - startUs);
                audioBufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outputTrack, buffer, audioBufferInfo);
                extractor.advance();

                // The check uses the unshifted sample time, and the sample that crosses the limit
                // has already been written.
                if (sampleTimeUs > totalTime) {
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "presentationTimeUs>totalTime");
                    audioBufferInfo.size = 0;
                    done = true;
                }
            }
        }
    }

    /**
     * Feeds video samples to the decoder until the end time, end of stream or a stop request, and
     * drains the encoder before each poll of the decoder. Each decoded frame is rendered to
     * outputSurface, drawn, given a shifted timestamp and swapped into the encoder. The decoder's
     * end-of-stream buffer signals end of input to the encoder, and the outer loop ends on the
     * encoder's end-of-stream flag. The audio is then copied.
     */
    private void transcodeVideo(MediaExtractor extractor, MediaCodec decoder, SamplerClip clip) {
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        BufferInfo info = new BufferInfo();

        // remove last n frames from the output video
        long endTime = clip.getEndTime();
        long realEndTime;
        if (endTime == -1) { //convert all file
            realEndTime = clip.getVideoDuration();
        } else {//convert segment of file
            realEndTime = endTime;
        }

        VLog.v("VideoResamplerOverlay", "resampleVideo endTime = " + realEndTime);
        // The third value is milliseconds times 1000, so 8,000 ms is sent as 8,000,000.
        dispatchEvent(clip.uri, MSG_TYPE_PROGRESS_DETAIL,
                new ProgressInfo(0, 0, realEndTime * 1000));

        boolean inputDone = false;
        boolean encoderOutDone = false;
        boolean decoderOutDone = false;
        while (!encoderOutDone) {
            if (VERBOSE)
                Log.d("VideoResamplerOverlay", "edit loop");
            // On stop, an end-of-stream input buffer is queued so both codecs drain and the muxer
            // keeps what was encoded; with no free input buffer, it is retried on the next pass.
            if (stopped) { // if stop was requested, cancel
                Log.d("VideoResamplerOverlay", "isDone=" + stopped);
                if (!inputDone) {
                    //send the input saw EOS
                    int inputBufIndex = decoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }
            // feed data to the decoder
            if (!inputDone) {
                int decoderInputBufIndex = decoder.dequeueInputBuffer(10000);
                if (decoderInputBufIndex >= 0) {
                    // Compared in milliseconds. At end of track getSampleTime returns -1, giving
                    // 0, so readSampleData below reports the end. With realEndTime 0, the first
                    // pass already sends end of stream.
                    long presentationTime = extractor.getSampleTime() / 1000;
                    if (presentationTime >= realEndTime) {
                        decoder.queueInputBuffer(decoderInputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        if (VERBOSE)
                            Log.d("VideoResamplerOverlay", "sent input EOS (with zero-length frame)");
                    } else {
                        ByteBuffer decoderInputBuf = decoderInputBuffers[decoderInputBufIndex];
                        decoderInputBuf.clear();
                        int chunkSize = extractor.readSampleData(decoderInputBuf, 0);
                        if (chunkSize < 0) { // end of stream
                            Log.d("VideoResamplerOverlay", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(decoderInputBufIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else { // queue data
                            Log.d("VideoResamplerOverlay", "InputBuffer ADVANCING");
                            // Samples keep their source timestamps; the clip start offset is
                            // removed when each frame is rendered.
                            decoder.queueInputBuffer(decoderInputBufIndex, 0, chunkSize,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                } else {
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "input buffer not available");
                }
            }
            // Each flag is cleared the first time its codec times out (10 ms) and never set again,
            // so the inner loop ends once both have timed out at least once.
            boolean decoderOutSuc = true;
            boolean encoderOutSuc = true;
            while (decoderOutSuc || encoderOutSuc) {
                int encoderStatus = encoder.dequeueOutputBuffer(info, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "no output from encoder available");
                    encoderOutSuc = false;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "encoder output buffers changed");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before received buffers, and should only happen once
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // The audio tracks added in startConvert come before this, since the muxer
                    // cannot take tracks after start.
                    videoOutTrack = muxer.addTrack(newFormat);
                    if (!muxerStarted) {
                        muxer.start();
                        muxerStarted = true;
                    }
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "encoder output format changed: " + newFormat);
                } else if (encoderStatus < 0) {
                    // other negative status values are ignored
                } else { // encoderStatus >= 0
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    // The codec-config buffer is in the track's format already (added above), so it
                    // is no sample.
                    if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) { // write encoded data to muxer
                        // Limits the buffer to the valid bytes the encoder reported.
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);
                        muxer.writeSampleData(videoOutTrack, encodedData, info);
                        if (VERBOSE)
                            Log.d("VideoResamplerOverlay", "encoder output " + info.size + " bytes");
                    }
                    // Taken from every encoder buffer, so the outer loop stops only after the
                    // buffer carrying end of stream.
                    encoderOutDone = ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);

                    encoder.releaseOutputBuffer(encoderStatus, false);
                }
                // Once the decoder has emitted its end-of-stream buffer, end of input is signalled
                // to the encoder and the outer loop runs until the encoder's own end-of-stream flag.
                // keep draining the encoder before polling the decoder
                if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                int decoderStatus = decoder.dequeueOutputBuffer(info, 10000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "no output from decoder available");
                    decoderOutSuc = false;
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "decoder output buffers changed (we don't care)");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay", "decoder output format changed: " + newFormat);
                } else if (decoderStatus < 0) {
                    // other negative status values are ignored
                } else { // decoderStatus >= 0
                    if (VERBOSE)
                        Log.d("VideoResamplerOverlay",
                                "surface decoder given buffer " + decoderStatus + " (size=" + info.size + ")");

                    // Zero-size buffers, such as a bare end-of-stream buffer, are released without
                    // rendering.
                    boolean doRender = (info.size != 0);
                    // releasing with render=true sends the frame to our Surface
                    decoder.releaseOutputBuffer(decoderStatus, doRender);
                    if (doRender) {
                        if (VERBOSE)
                            Log.d("VideoResamplerOverlay", "awaiting frame");

                        // Waits for the rendered frame to reach outputSurface, which requires the
                        // releaseOutputBuffer call above with render true.
                        outputSurface.awaitNewImage();
                        // use the new data to render the new texture
                        outputSurface.drawImage();

                        // Percent is pts_us / (duration_ms * 10). For example, 5,000,000 us into a
                        // 10,000 ms clip gives 5,000,000 / 100,000 = 50. A clip without a video
                        // duration reports no progress.
                        if (clip.getVideoDuration() != 0) {
                            dispatchEvent(clip.uri, MSG_TYPE_PROGRESS_DETAIL,
                                    new ProgressInfo((int) (info.presentationTimeUs / (clip.getVideoDuration()
                                            * 10L)), info.presentationTimeUs / 1000,
                                            clip.getVideoDuration() * 1000L));
                        }

                        // Shifts the decoder timestamp by the clip start and converts to
                        // nanoseconds. For example, start 2,000 ms and pts 2,500,000 us gives
                        // (2,500,000 - 2,000,000) * 1000 = 500,000,000; negative results are
                        // clamped to 0.
                        long nsecs = info.presentationTimeUs * 1000;

                        if (clip.getStartTime() != -1) {
                            nsecs = (info.presentationTimeUs - clip.getStartTime() * 1000) * 1000;
                        }
                        Log.d("this", "Setting presentation time " + nsecs / 1000000L);
                        nsecs = Math.max(0L, nsecs);

                        // For frames at 0 and 33,333,000 ns, totalPtsUs rises by 0 and then by
                        // 33,333,000.
                        totalPtsUs += nsecs - lastPtsUs;
                        lastPtsUs = nsecs;
                        encoderSurface.setPresentationTime(totalPtsUs);
                        if (VERBOSE)
                            Log.d("VideoResamplerOverlay", "swapBuffers");
                        encoderSurface.swapBuffers();
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoderOutDone = true;
                        // Valid only for encoders fed by an input surface, as configured in
                        // setupEncoder.
                        encoder.signalEndOfInputStream();
                    }
                }
            }
        }
        // Audio is written after all video samples.
        copyAudioSamples(muxer, clip);
    }

    /**
     * Writes the audio of the chosen mode using the track indexes registered in startConvert, and
     * writes none once stop() was called. The extractor from createExtractorForAudioType is
     * released here unless it is the shared audioExtractor, which startConvert's finally frees.
     */
    private void copyAudioSamples(MediaMuxer muxer, SamplerClip clip) {
        MediaExtractor audioExtractor = createExtractorForAudioType(clip, audioOprType);

        if (audioExtractor != null && !stopped) {
            switch (audioOprType) {
                case AUDIO_TYPE_MUTE:
                    break;
                case AUDIO_TYPE_MIX:
                    // A null shared extractor means the audio file had no audio track, so MIX
                    // copies the source's audio track through the fresh source extractor instead.
                    if (this.audioExtractor == null){
                        copyAudioTrack(audioExtractor, sourceTracks[1], sourceAudioOutTrack,
                                clip.getVideoDuration() * 1000);
                    }else{
                        copyAudioTrack(this.audioExtractor, replaceTracks[1], replaceAudioOutTrack,
                                clip.getVideoDuration() * 1000);
                    }
                    break;
                case AUDIO_TYPE_REPLACE:
                    copyAudioTrack(audioExtractor, replaceTracks[1], replaceAudioOutTrack,
                            clip.getVideoDuration() * 1000);
                    break;
                case AUDIO_TYPE_DEFAULT:
                default:
                    copyAudioTrack(audioExtractor, sourceTracks[1], sourceAudioOutTrack,
                            clip.getVideoDuration() * 1000);
                    break;
            }
        }
        if (audioExtractor != null && audioExtractor != this.audioExtractor) {
            audioExtractor.release();
        }
    }

    /**
     * Does nothing when no listener is registered for the Uri. Start and progress events keep the
     * listener; interrupt, error and finish remove it. So when doConvert reports an error and then
     * throws, the worker's second error event reaches no one.
     */
    private void dispatchEvent(Uri srcUri, int msg, Object arg) {
        VideoResampler.VideoResamplerListener listener = listeners.get(srcUri);
        if (listener == null) {
            return;
        }
        switch (msg) {
            case MSG_TYPE_PROGRESS_DETAIL:
                 // Progress events without a ProgressInfo are ignored.
                 if(arg == null || !(arg instanceof ProgressInfo)){
                     return;
                 }
                 ProgressInfo info = (ProgressInfo)arg;
                 listener.onPorgressDetail(srcUri,info.percent, info.timeMs,
                         info.durationMs);
                 break;
            case MSG_TYPE_STARTED:
                listener.onStart(srcUri);
                break;
            case MSG_TYPE_INTERRUPT:
                listener.onInterrupt(srcUri);
                listeners.remove(srcUri);
                break;
            case MSG_TYPE_ERROR:
                listener.onError(srcUri);
                listeners.remove(srcUri);
                break;
            case MSG_TYPE_FINISHED:
                listener.onFinish(srcUri);
                listeners.remove(srcUri);
                break;
            default:
        }
    }

    /**
     * Returns {video index, audio index}, with -1 for a missing track. With several matching
     * tracks the last one wins. A video track also overwrites mimeType, which later selects the
     * encoder.
     */
    private int[] findTracks(MediaExtractor extractor) {
        int[] tracks = new int[] { -1, -1 };
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat inByteFormat = extractor.getTrackFormat(i);
            String mime = inByteFormat.getString(MediaFormat.KEY_MIME);
            if (mime != null) {
                if (mime.startsWith("video/")) {
                    tracks[0] = i;
                    mimeType = mime;
                }
                if (mime.startsWith("audio")) {
                    tracks[1] = i;
                }
            }
        }
        return tracks;
    }

    /**
     * Writes to outputUri's path. An IOException becomes a RuntimeException, which the worker
     * stores and start() rethrows.
     */
    private void createMuxer() {
        try {
            muxer = new MediaMuxer(outputUri.getPath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }
    }

    /**
     * Returns -1 when the source cannot be opened; otherwise it fills sourceTracks, and findTracks
     * sets mimeType, before setupEncoder reads it.
     */
    private int openSource() {
        sourceExtractor = createSourceExtractor(clip);
        if (sourceExtractor == null) {
            return -1;
        }
        sourceTracks = findTracks(sourceExtractor);

        return 0;
    }

    /**
     * Runs one conversion in a fixed order: open source, encoder, muxer, started event,
     * startConvert, release, then the output file check. Output resources are released even when
     * startConvert throws. After an error event the listener is removed, so the later interrupt or
     * finish event is not delivered.
     */
    private void doConvert() throws IOException {
        if (openSource() != 0) {
            dispatchEvent(clip.uri, MSG_TYPE_ERROR, null);
            return;
        }
        setupEncoder();
        createMuxer();
        VLog.v("VideoResamplerOverlay", clip.uri.getPath());
        dispatchEvent(clip.uri, MSG_TYPE_STARTED, null);
        try {
            int ret = startConvert(clip, sourceExtractor);
            if (ret != 0) {
                dispatchEvent(clip.uri, MSG_TYPE_ERROR, null);
                // A finished conversion has already told the encoder its input has ended. The
                // output file is checked only after the encoder and muxer are released.
                encoder.signalEndOfInputStream();
            }
        } finally {
            releaseOutputResources();
        }

        if (outputUri != null) {
            String outfile = outputUri.getPath();
            VLog.v("VideoResamplerOverlay", "outFilePath=" + outfile);
            File outFile = new File(outfile);
            if (!outFile.exists()) {
                VLog.i("VideoResamplerOverlay", "checkOutFile no exists!");
                dispatchEvent(clip.uri, MSG_TYPE_INTERRUPT, null);
                return;
            }
            // Average output bit rate in bits per second: bytes * 8 * 1000 / duration ms. For
            // example, a 1,000,000-byte file over 10,000 ms gives 8,000,000 * 1000 / 10,000 =
            // 800,000, below 819,200, so an interrupt is reported.
            long fileRate = outFile.length() * 8;
            int tempDuration = clip.getVideoDuration();
            if (tempDuration <= 0) tempDuration = DEFAULT_DUTION;
            long outputTotalRate = (fileRate * 1000) / tempDuration;
            if (outputTotalRate < MINI_RATE) {
                VLog.i("VideoResamplerOverlay", "return checkOutFile rate < MINI_RATE :"
                    +"outputTotalRate="+fileRate+",tempDuration="+tempDuration);
                dispatchEvent(clip.uri, MSG_TYPE_INTERRUPT, null);
                return;
            }
        }

        dispatchEvent(clip.uri, MSG_TYPE_FINISHED, null);
    }

    /**
     * Holds a single clip; a later call replaces it but keeps earlier listeners. With a null
     * listener no events are delivered for this clip.
     */
    public void addSamplerClip(SamplerClip clip, VideoResampler.VideoResamplerListener listener) {
        this.clip = clip;
        if (listener != null) {
            listeners.put(clip.uri, listener);
        }
    }

    /**
     * Reports whether a stop was requested, not whether the conversion has ended.
     */
    public boolean isStoped() {
        return stopped;
    }

    /**
     * released is reset by start, so each run frees its encoder surface, encoder and muxer at most
     * once.
     */
    public void releaseOutputResources() {
        // Frees the encoder surface before the encoder that owns its surface, and the muxer last.
        if (released) {
            return;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        released = true;
    }

    public void setAudioOprType(int audioOprType) {
        this.audioOprType = audioOprType;
    }

    public void setOutput(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public void setOutputBitRate(int outputBitRate) {
        this.outputBitRate = outputBitRate;
    }

    public void setOutputFrameRate(int outputFrameRate) {
        this.outputFrameRate = outputFrameRate;
    }

    public void setOutputIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setOutputResolution(int width, int height) {
        // Sizes that are not multiples of 16 only log a warning and are kept.
        if (((width % 16) != 0) || ((height % 16) != 0)) {
            Log.w("VideoResamplerOverlay", "WARNING: width or height not multiple of 16");
        }
        this.outputWidth = width;
        this.outputHeight = height;
    }
    /**
     * outputSurface is first assigned in startConvert, so before any conversion has begun this
     * call has no effect.
     */
    public void setOverlayBitmap(Bitmap bitmap){
        if(outputSurface != null)
            OutputSurfaceOverlay.setOverlayBitamp(bitmap);
    }

    /**
     * Blocks the calling thread until the conversion ends, so stop() must come from another
     * thread. Resets the stop and release flags, then rethrows any Throwable the worker caught.
     */
    public void start() throws Throwable {
        stopped = false;
        released = false;

        CodecWorker worker = new CodecWorker();
        Thread thread = new Thread(worker, "codec_video");
        thread.start();

        thread.join();
        if(worker.error != null){
            throw worker.error;
        }

    }
    /**
     * Only sets the flag; transcodeVideo sends end of stream on its next pass, the audio copy is
     * skipped, and doConvert still checks the output file.
     */
    public void stop(){
        stopped = true;
        VLog.v("VideoResamplerOverlay","stop");
    }

    private class CodecWorker implements Runnable {

        /**
         * Written on the worker thread and read in start() after join, which makes the write
         * visible.
         */
        private Throwable error;

        @Override
        public void run() {
            try {
                doConvert();
            } catch (Throwable e) {
                dispatchEvent(clip.uri, MSG_TYPE_ERROR, null);
                this.error = e;
            }
        }
    }

    //==============VideoResamplerListener=====================
    private final static int MSG_TYPE_STARTED            = 0;
    /**
     * Event codes for dispatchEvent; FINISHED, ERROR and INTERRUPT end a clip's events.
     */
    private final static int MSG_TYPE_FINISHED            = 1;
    private final static int MSG_TYPE_ERROR                = 2;
    private final static int MSG_TYPE_INTERRUPT          = 3;
    private final static int MSG_TYPE_PROGRESS_DETAIL = 4;

    /**
     * Both callers pass durationMs as milliseconds times 1000, and timeMs as presentation time in
     * microseconds divided by 1000.
     */
    private class ProgressInfo {
        public ProgressInfo(int percent, long timeMs, long durationMs) {
            this.percent = percent;
            this.timeMs = timeMs;
            this.durationMs = durationMs;
        }

        int percent;
        long timeMs;
        long durationMs;
    }
}
