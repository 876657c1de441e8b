/*
 * Re-encodes one video clip into an MPEG-4 file at a chosen size, bit rate, frame rate and
 * key-frame interval, with optional trimming, and keeps, drops or swaps its audio. start runs
 * runResample on a worker thread and waits for it to finish. runResample opens the source, sets up
 * the encoder and muxer, then calls convertClip, which adds the audio tracks, builds a decoder and
 * hands off to runEditLoop. runEditLoop moves frames from the extractor through the decoder and
 * two GL surfaces into the encoder and muxer, then copies audio samples across unchanged. Codecs,
 * muxer, extractors, track indices and timestamp counters are instance fields shared by these
 * steps, so an instance runs one conversion at a time and reports to the listener registered for
 * the clip's URI.
 */
package com.bririrex.app.sdk.utils.video.mc;

import android.media.MediaCodec;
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
 * Callers set the clip with addSamplerClip, the target with setOutput and any output parameters
 * before calling start, because every setting is read only while the run is in progress.
 */
public class VideoResampler{
    private static final String TAG              = "VideoResampler";
    /**
     * Static, so it turns the per-buffer Log.d output on or off for every instance; some Log.d
     * calls in the loops are not gated by it.
     */
    public static boolean VERBOSE = true;           // lots of logging

    // parameters for the encoder
    public static final int BITRATE_QVGA      = 1024 * 1024;
    public static final int BITRATE_QVGA_MAX  = 1024 * 1024;
    public static final int BITRATE_QCIF      = 1024 * 1024;
    public static final int BITRATE_QCIF_MAX  = 1024 * 1024;
    public static final int FPS_15             = 15;
    public static final int FPS_25 = 25;
    public static final int FPS_30 = 30;
    public static final int IFRAME_INTERVAL_10 = 10;          // 10 seconds between I-frames
    /**
     * Static and shared by all instances; when true the encoder is always AVC, otherwise it uses
     * the MIME type of the source video track.
     */
    public static boolean isForceEncoderH264;
    public static final int BITRATE_2K = 5120*1024;
    public static final int WIDTH_2K = 2560;
    public static final int HEIGHT_2K = 1440;

    public static final int BITRATE_1080P_MAX = 6144  * 1024;
    public static final int BITRATE_720P_MAX = 6144  * 1024;
    public static final int BITRATE_2K_MAX = 8192*1024;
    public static final int BITRATE_1080P = 2048 * 1024;
    
    public static final int BITRATE_2KPlus = 5120*1024;
    public static final int WIDTH_2KPlus = 2560;
    public static final int HEIGHT_2KPlus = 1600;
    
    public static final int BITRATE_2KPlus_MAX = 8192*1024;
    public static final int BITRATE_720P = 2048 * 1024;
    public static final int WIDTH_1080P = 1920;
    public static final int WIDTH_720P = 1280;
    public static final int HEIGHT_1080P = 1080;
    public static final int HEIGHT_720P = 720;

    public static final int WIDTH_QVGA = 320;
    public static final int HEIGHT_QVGA = 240;
    public static final int HEIGHT_QCIF = 144;
    /**剪切失败的最小平均码率K*/
    public static long MINI_RATE = 800*1024;
    /**
     * Duration in milliseconds that runResample's bit-rate check uses when the clip reports a
     * duration of zero or less.
     */
    public static int DEFAULT_DUTION = 10000;

    /**
     * Audio handling chosen by setAudioOprType. DEFAULT copies the source's own audio track and
     * MUTE writes none. REPLACE writes the audio track of the clip's separate audio URI. MIX,
     * given a separate audio URI, writes that file's audio track if it has one and the source's
     * audio if not. Unknown values act as DEFAULT.
     */
    public static final int AUDIO_TYPE_DEFAULT     = 0;
    public static final int AUDIO_TYPE_MUTE          = 1;
    public static final int AUDIO_TYPE_MIX              = 2;
    public static final int AUDIO_TYPE_REPLACE  = 3;

    /**
     * The defaults give 1280x720 at 2048*1024 = 2,097,152 bits per second, 30 fps and a key frame
     * every 10 seconds.
     */
    private int outputBitRate = BITRATE_720P;
    private int outputFrameRate = FPS_30;
    private int outputWidth = WIDTH_720P;
    private int outputHeight = HEIGHT_720P;
    private int iFrameInterval = IFRAME_INTERVAL_10;
    private int audioOperationType = AUDIO_TYPE_DEFAULT;
    
    private SamplerClip samplerClip;
    private Uri outputUri;
    /**
     * Keyed by clip URI; notifyListener removes an entry on finish, error or interrupt, so later
     * events for that URI are dropped.
     */
    private Map<Uri, VideoResamplerListener> listeners;

    /**
     * encoderSurface wraps the encoder's input surface; decoderSurface receives the decoder's
     * rendered frames.
     */
    EncoderSurface encoderSurface;
    OutputSurface decoderSurface;

    MediaCodec encoder = null;
    MediaMuxer muxer = null;
    MediaExtractor videoExtractor;
    MediaExtractor audioExtractor;
    /**
     * Volatile because stop() is called from another thread while the worker thread polls this
     * flag on every pass of the edit loop.
     */
    private volatile boolean stopped;
    /**
     * Makes releaseOutputResources run only once per run; start clears it.
     */
    private boolean released;
    
    /**
     * Set when the requested encoder type could not be created and AVC was used instead; it makes
     * runResample send STA_ENCODER_EX.
     */
    private boolean encoderFallback;

    /**
     * Two-slot arrays filled by findTrackIndices: slot 0 is the video track and slot 1 the audio
     * track, with -1 where none exists. videoTrackIndices describes the source file and
     * audioTrackIndices the separate audio file.
     */
    int[] videoTrackIndices;
    int[] audioTrackIndices;
    /**
     * Muxer track numbers stay -1 until addTrack assigns them; replaceAudioOutTrack holds the
     * separate audio file's track.
     */
    int videoOutTrack = -1;
    int audioOutTrack = -1;
    int replaceAudioOutTrack = -1;
    /**
     * Replaced by findTrackIndices with the last video MIME type it sees, and used both to pick
     * the encoder and to report the original type in onEncodeEx.
     */
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    
    /**
     * The muxer is started only once, on the first encoder output format change.
     */
    boolean muxerStarted = false;
    
    /**
     * lastPresentationTime is the last rebased frame time in nanoseconds and is reset for each
     * clip; presentationTime is the running timestamp given to the encoder surface.
     */
    long lastPresentationTime = 0;
    long presentationTime = 0;

    public VideoResampler() {
        listeners = new HashMap<>();
    }

    /**
     * Returns null instead of throwing when the source cannot be opened, so openInputExtractor can
     * report the failure as -1.
     */
    private MediaExtractor createExtractor(SamplerClip clip) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(clip.getUri().toString());
        } catch (IOException e) {
            e.printStackTrace();
            extractor = null;
        }
        return extractor;
    }

    /**
     * Chooses the extractor that copyUnmodifiedAudio reads from: DEFAULT and MIX open the source
     * video URI, MUTE gives null, and REPLACE returns the shared audioExtractor field itself.
     * Callers therefore compare references before releasing the result. A missing URI that the
     * type needs gives null.
     */
    private MediaExtractor createExtractorForType(SamplerClip clip, int audioOprType) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            switch (audioOprType) {
                case AUDIO_TYPE_DEFAULT:
                default:
                    if (clip.getUri() == null) {
                        return null;
                    }
                    extractor.setDataSource(clip.getUri().toString());
                    break;
                case AUDIO_TYPE_MUTE:
                    // The new extractor is not needed here and is released at once; the null
                    // result makes the caller copy no audio.
                    extractor.release();
                    extractor = null;
                    break;
                case AUDIO_TYPE_MIX:
                    if (clip.getUri() == null || clip.getAudioUri() == null) {
                        return null;
                    }
                    extractor.setDataSource(clip.getUri().toString());
                    break;
                case AUDIO_TYPE_REPLACE:
                    extractor.release();
                    if (clip.getAudioUri() == null) {
                        return null;
                    }
                    extractor = audioExtractor;
                    break;
            }
        } catch (IOException e) {
            VLog.e(TAG, e);
            extractor = null;
        }

        return extractor;
    }

    /**
     * Returns -1 only when the source cannot be opened. A source without a video track still
     * returns 0, and convertClip rejects it later.
     */
    private int openInputExtractor() {
        videoExtractor = createExtractor(samplerClip);
        if (videoExtractor == null) {
            return -1;
        }
        videoTrackIndices = findTrackIndices(videoExtractor);
        return 0;
    }

    /**
     * When several tracks share a kind, the last one wins. Video is matched on the prefix "video/"
     * and audio on "audio". mimeType is updated for whichever extractor is scanned, including the
     * separate audio file if it holds a video track.
     */
    private int[] findTrackIndices(MediaExtractor extractor) {
        int[] trackIndices = { -1, -1};
        int numberOfTrack = extractor.getTrackCount();
        for (int index = 0; index < numberOfTrack; index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (mime.startsWith("video/")) {
                trackIndices[0] = index;
                mimeType = mime;
            } else if (mime.startsWith("audio")) {
                trackIndices[1] = index;
            }
        }
        return trackIndices;
    }

    /**
     * Must run before convertClip, because runEditLoop reads the encoder and draws through
     * encoderSurface. If creating the encoder or its format throws, it retries with AVC and
     * records encoderFallback. A failure of that AVC retry propagates to runResample.
     */
    private void setupEncoder() throws IOException {
    	VLog.v(TAG, "video type:"+mimeType +", isForceEncoderH264 = "+isForceEncoderH264);
        MediaFormat outputFormat = null;
        try {
            encoder = MediaCodec.createEncoderByType(isForceEncoderH264 ? MediaFormat.MIMETYPE_VIDEO_AVC : mimeType);
            outputFormat = MediaFormat.createVideoFormat(isForceEncoderH264 ? MediaFormat.MIMETYPE_VIDEO_AVC : mimeType, outputWidth, outputHeight);
        } catch (Exception e) {
        	VLog.v(TAG, "video type error:"+(isForceEncoderH264 ? MediaFormat.MIMETYPE_VIDEO_AVC : mimeType)+" ,crrent is:"+MediaFormat.MIMETYPE_VIDEO_AVC);
        	encoderFallback = true;
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
	        outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputWidth, outputHeight);
		}
        if (encoder == null || outputFormat == null) {
            notifyListener(samplerClip.uri, VideoResamplerListener.STA_ERROR, null);
        }
        
        
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate, frame rate and key-frame interval come from the setters or from the 720p
        // defaults.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputBitRate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFrameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The surface is made current on the worker thread before the encoder starts; runEditLoop
        // later draws through it on the same thread.
        encoderSurface = new EncoderSurface(encoder.createInputSurface());
        encoderSurface.makeCurrent();
        encoder.start();
    }

    /**
     * Writes MPEG-4 to the path of outputUri. An IOException becomes a RuntimeException, which
     * ResampleTask reports as STA_ERROR and start rethrows.
     */
    private void createMuxer() {
        try {
            muxer = new MediaMuxer(outputUri.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }
    }

    /**
     * Returns -1 when there is no extractor or no video track, and 0 after a full conversion.
     * Audio tracks are added to the muxer before decoding begins because runEditLoop starts the
     * muxer on the first encoder format change, and MediaMuxer accepts no new tracks after start.
     */
    private int convertClip(final SamplerClip clip, MediaExtractor extractor) throws IOException {
        // The first frame's delta is measured from zero; presentationTime keeps accumulating and
        // is not reset.
        lastPresentationTime = 0;
        if (extractor == null){
            return -1;
        }
        if (videoTrackIndices[0] == -1){
            extractor.release();
            return -1;
        }
        long benchmarkTime = System.currentTimeMillis();
        VLog.v(TAG, "start video convert....");

        extractor.selectTrack(videoTrackIndices[0]);
        final MediaFormat inputFormat = extractor.getTrackFormat(videoTrackIndices[0]);

        if (clip.getStartTime() != -1) {
            //seekTo传参单位为us,故乘以1000.
            VLog.v(TAG, "getStartTime="+clip.getStartTime());
            // The start time is in milliseconds and seekTo takes microseconds. After the seek the
            // start time is replaced by the key frame actually reached. For example, a start of
            // 3000 ms with the previous sync sample at 2,800,000 us becomes 2800, and all later
            // rebasing uses that value.
            extractor.seekTo(clip.getStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            //从关键帧开始取
            clip.setStartTime(extractor.getSampleTime()/1000);
        }

        switch (audioOperationType) {
            case AUDIO_TYPE_DEFAULT:
            default:
                // Only the track is added here, using the source's own audio format; its samples
                // are copied after the video in copyUnmodifiedAudio.
                if (videoTrackIndices[1] >= 0) {
                    MediaFormat outFormat = extractor.getTrackFormat(videoTrackIndices[1]);
                    audioOutTrack = muxer.addTrack(outFormat);
                }
                break;
            case AUDIO_TYPE_MUTE:
                break;
            case AUDIO_TYPE_MIX:
                if (clip.getAudioUri() == null) {
                    break;
                }
                try {
                    audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(clip.getAudioUri().toString());
                    audioTrackIndices = findTrackIndices(audioExtractor);
                    if (audioTrackIndices[1] < 0) {
                        // 音频轨道找不到
                        audioExtractor.release();
                        audioExtractor = null;
                    } else {
                        replaceAudioOutTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndices[1]));
                    }
                } catch (IOException e) {
                    VLog.e(TAG, e);
                }
                // The source's audio is kept when the separate file has no audio track, because
                // audioExtractor was set to null above.
                if (audioExtractor == null && videoTrackIndices[1] >= 0) {
                    MediaFormat outFormat = extractor.getTrackFormat(videoTrackIndices[1]);
                    audioOutTrack = muxer.addTrack(outFormat);
                }
                break;
            case AUDIO_TYPE_REPLACE:
                if (clip.getAudioUri() != null) {
                    try {
                        audioExtractor = new MediaExtractor();
                        audioExtractor.setDataSource(clip.getAudioUri().toString());
                        audioTrackIndices = findTrackIndices(audioExtractor);
                        if (audioTrackIndices[1] >= 0) {
                            MediaFormat outFormat = audioExtractor.getTrackFormat(audioTrackIndices[1]);
                            // Video duration in milliseconds times 1000 gives microseconds; for
                            // example, 15000 ms becomes 15,000,000 us on the replacement track.
                            outFormat.setLong(MediaFormat.KEY_DURATION, clip.getVideoDuration() * 1000);
                            replaceAudioOutTrack = muxer.addTrack(outFormat);
                        }
                    } catch (IOException e) {
                        VLog.e(TAG, e);
                    }
                }
                break;
        }
        MediaCodec decoder = null;
        try {
            // The decoder renders to the decoder surface rather than to byte buffers, so frames
            // pass through GL to reach the encoder.
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoderSurface = new OutputSurface();
            decoder.configure(inputFormat, decoderSurface.getSurface(), null, 0);
            decoder.start();
            runEditLoop(extractor, decoder, clip);
            VLog.v(TAG, "end video convert,cost:"+(System.currentTimeMillis()-benchmarkTime));
        } finally {
            // Decoder-side objects are always released here, and audioExtractor is nulled so the
            // next run starts without it. The encoder and muxer are left for runResample to
            // release.
            if (decoderSurface != null) {
                decoderSurface.release();
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }
            muxerStarted = false;
        }
        return 0;
    }

    /**
     * Releases in the order surface, encoder, muxer. Repeated calls do nothing until start clears
     * released.
     */
    public void releaseOutputResources() {
        if (released) {
            return;
        }
        if(encoderSurface != null)
        {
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

    /**
     * Only raises the flag. On its next pass the edit loop queues end of stream into the decoder,
     * audio copying is then skipped, and runResample still finalises the file.
     */
    public void stop() {
        stopped = true;
    	VLog.v(TAG, "stop");
    }

    /**
     * main driving loop, feeding buffers from the extractor to the decoder and feeding decoder output buffers to the encoder
     */
    private void runEditLoop(MediaExtractor extractor, MediaCodec decoder, SamplerClip clip) {
        // Each outer pass may queue one sample into the decoder, then drains. It empties the
        // encoder into the muxer first and asks the decoder for a frame only when the encoder
        // reports nothing, rendering each decoded frame into the encoder. The inner loop ends when
        // both codecs report nothing. The outer loop ends on the encoder's end of stream, or once
        // the decoder's end-of-stream buffer has been seen; audio is then copied.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo encoderOutputInfo = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderDone = false;
        long timeout = 10000L;
        long totalTime = 0;
        // End time in milliseconds; -1 means no trimmed end, so the whole duration is used.
        totalTime = clip.getEndTime();
        //Have cut time,no end time
        if(totalTime==-1){
            totalTime = clip.getVideoDuration();
        }
        notifyListener(clip.uri, VideoResamplerListener.STA_PROGRESS,0);
        while (!outputDone) {
            if (VERBOSE) Log.d(TAG, "edit loop");
            // End of stream is queued at most once, as soon as a decoder input buffer is free;
            // inputDone then stops further feeding.
            if (stopped) {
                Log.d(TAG, "isDone=" + stopped);
                if (!inputDone) {
                    int encodeInputBuffIndex = decoder.dequeueInputBuffer(timeout);
                    if (encodeInputBuffIndex >= 0) {
                        decoder.queueInputBuffer(encodeInputBuffIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }
            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(timeout);
                if (inputBufIndex >= 0) {
                    // Trimming at the end: with an end of 5000 ms, a sample at 5,010,000 us gives
                    // 5010 >= 5000, so end of stream is sent instead of the sample.
                    if (extractor.getSampleTime() / 1000 >= totalTime) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        if (VERBOSE) Log.d(TAG, "sent input EOS (with zero-length frame)");
                    } else {
                        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        int sampleSize = extractor.readSampleData(inputBuf, 0);
                        if (sampleSize < 0) {
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            Log.d(TAG, "InputBuffer ADVANCING");
                            // The source sample time travels with the sample, so decoder output
                            // keeps source timestamps, which are rebased before encoding.
                            decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                } else {
                    if (VERBOSE) Log.d(TAG, "input buffer not available");
                }
            }
            // Encoder (Drain encoded Video)
            boolean encoderOutputAvailable = true;
            boolean decoderOutputAvailable = true;
            while (decoderOutputAvailable || encoderOutputAvailable) {
                // Start by draining any pending output from the encoder.  It's important to
                // do this before we try to stuff any more data in.
                int encoderOutBufIndex = encoder.dequeueOutputBuffer(encoderOutputInfo, timeout);

                if (encoderOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (VERBOSE) Log.d(TAG, "no output from encoder available");
                    encoderOutputAvailable = false;
                } else if (encoderOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    if (VERBOSE) Log.d(TAG, "encoder output buffers changed");
                } else if (encoderOutBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // The video track is added and the muxer started here, before the first
                    // encoded buffer is written. The audio tracks were already added in
                    // convertClip.
                    videoOutTrack = muxer.addTrack(newFormat);
                    if (!muxerStarted){
                        muxer.start();
                        muxerStarted = true;
                    }
                    if (VERBOSE) Log.d(TAG, "encoder output format changed: " + newFormat);
                } else if (encoderOutBufIndex >= 0) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderOutBufIndex];
                    // Empty buffers are released without being written, but their flags are still
                    // checked for end of stream.
                    if (encoderOutputInfo.size != 0) {
                        encodedData.position(encoderOutputInfo.offset);
                        encodedData.limit(encoderOutputInfo.offset + encoderOutputInfo.size);
                        muxer.writeSampleData(videoOutTrack, encodedData, encoderOutputInfo);
                        if (VERBOSE) Log.d(TAG, "encoder output " + encoderOutputInfo.size + " bytes");
                        if (clip.getVideoDuration() != 0) {
                            // Presentation time in microseconds divided by duration in
                            // milliseconds times 10 gives a percentage; for example, 10,000,000 /
                            // (20000*10) = 50.
                            notifyListener(clip.uri, VideoResamplerListener.STA_PROGRESS,(int)(encoderOutputInfo.presentationTimeUs/(clip.getVideoDuration()*10L)));
                        }
                    }
                    outputDone = (encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(encoderOutBufIndex, false);
                }
                // Once the decoder's end of stream has been seen, the outer loop finishes without
                // waiting for the encoder's. Any remaining encoded output is drained by
                // drainEncoder after runResample signals end of input.
                if (decoderDone) {
                    outputDone = true;
                }
                // The encoder is drained for as long as it returns anything; the decoder is polled
                // only after the encoder has reported nothing.
                if (encoderOutBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                // Decoder Drain (Extract all pending decoded data)
                int decoderOutBufIndex = decoder.dequeueOutputBuffer(encoderOutputInfo, timeout);
                // The BufferInfo is shared with the encoder dequeue, so its fields describe
                // whichever codec was dequeued last.
                if (decoderOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (VERBOSE) Log.d(TAG, "no output from decoder available");
                    decoderOutputAvailable = false;
                } else if (decoderOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    if (VERBOSE) Log.d(TAG, "decoder output buffers changed (we don't care)");
                } else if (decoderOutBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // expected before first buffer of data
                    MediaFormat newFormat = decoder.getOutputFormat();
                    if (VERBOSE) Log.d(TAG, "decoder output format changed: " + newFormat);
                } else if (decoderOutBufIndex < 0) {
                    // ignoring negative values
                } else { // decoderOutputBufIndex >= 0
                    if (VERBOSE) Log.d(TAG, "surface decoder given buffer " + decoderOutBufIndex +
                            " (size=" + encoderOutputInfo.size + ")");
                    // Rendering sends the decoded frame to the decoder surface; outputs of zero
                    // size are released without rendering.
                    boolean doRender = (encoderOutputInfo.size != 0);
                    decoder.releaseOutputBuffer(decoderOutBufIndex, doRender);
                    if (doRender) {
                        if (VERBOSE) Log.d(TAG, "awaiting frame");
                        decoderSurface.awaitNewImage();
                        decoderSurface.drawImage();
                        // Timestamps are rebased to the trimmed start and converted to
                        // nanoseconds. For example, a start of 2000 ms and a frame at 2,500,000 us
                        // give (2,500,000 - 2,000,000) * 1000 = 500,000,000 ns.
                        long presentationTimeNs = encoderOutputInfo.presentationTimeUs * 1000;
                        if(clip.getStartTime() != -1){
                            presentationTimeNs = (encoderOutputInfo.presentationTimeUs - clip.getStartTime() * 1000)*1000;
                        }
                        Log.d("this", "Setting presentation time " + presentationTimeNs / 1000000);
                        // Frames earlier than the start map to 0. The output clock advances by the
                        // gap between consecutive rebased times; frames at 0 and 33,333,333 ns
                        // advance it by 33,333,333.
                        long newPresentationTime = Math.max(0, presentationTimeNs);
                        presentationTime += (newPresentationTime - lastPresentationTime);
                        lastPresentationTime = newPresentationTime;
                        encoderSurface.setPresentationTime(presentationTime);
                        if (VERBOSE) Log.d(TAG, "swapBuffers");
                        encoderSurface.swapBuffers();
                    }
                    if ((encoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoderDone = true;
                    }
                }
            }
        }
        // Audio is written after all video, into the muxer that is already started.
        copyUnmodifiedAudio(muxer, clip);
    }

    /**
     * Picks the reading extractor with createExtractorForType. It releases only the extractors it
     * opened itself and never the shared audioExtractor field, which convertClip's finally block
     * releases.
     */
    private void copyUnmodifiedAudio(MediaMuxer muxer, SamplerClip clip) {
        MediaExtractor audioExtractor = createExtractorForType(clip, audioOperationType);
        if (audioExtractor == null) {
            return;
        }

        // After stop() no audio is copied, so a stopped file holds only the video written so far.
        if (stopped) {
            if (audioExtractor != this.audioExtractor) {
                audioExtractor.release();
            }
            return;
        }

        switch (audioOperationType) {
            case AUDIO_TYPE_DEFAULT:
            default:
                // Duration in milliseconds times 1000 sets the microsecond cut-off for copying.
                copyTrackSamples(audioExtractor, videoTrackIndices[1], audioOutTrack, clip.getVideoDuration() * 1000);
                break;
            case AUDIO_TYPE_MUTE:
                break;
            case AUDIO_TYPE_MIX:
                // A null field means the separate file had no audio track, so the source's track
                // is read from the freshly opened source extractor.
                if (this.audioExtractor == null) {
                    copyTrackSamples(audioExtractor, videoTrackIndices[1], audioOutTrack, clip.getVideoDuration() * 1000);
                } else {
                    copyTrackSamples(this.audioExtractor, audioTrackIndices[1], replaceAudioOutTrack, clip.getVideoDuration() * 1000);
                }
                break;
            case AUDIO_TYPE_REPLACE:
                copyTrackSamples(audioExtractor, audioTrackIndices[1], replaceAudioOutTrack, clip.getVideoDuration() * 1000);
                break;
        }
        if (audioExtractor != this.audioExtractor) {
            audioExtractor.release();
        }
    }

    /**
     * Copies compressed samples unchanged from srcTrack to muxer track tarTrack until the input
     * ends or a sample passes totalTime in microseconds. Returns without writing when either index
     * is negative or totalTime is not positive.
     */
    private void copyTrackSamples(MediaExtractor extractor, int srcTrack, int tarTrack, long totalTime) {
        if (extractor == null) {
            return;
        }
        VLog.v(TAG, "srcTrack="+srcTrack+",tarTrack="+tarTrack+",totalTime="+totalTime);
        if(srcTrack<0 || tarTrack<0 ||totalTime<=0){
        	VLog.i(TAG, "audio info is invalid!");
        	return;
        }
        extractor.selectTrack(srcTrack);
        // Audio read from the source file starts at the clip start, and its timestamps are rebased
        // like the video's.
        long startUs = 0;
        // Only extractors on the source file are seeked to the trimmed start and rebased; the
        // separate audio file is read from its beginning with its own timestamps.
        if (extractor != audioExtractor && samplerClip.getStartTime() != -1) {
            startUs = samplerClip.getStartTime() * 1000;
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        // One buffer of width times height bytes is reused for every sample; at 1280x720 that is
        // 921,600 bytes.
        ByteBuffer inputBuf = ByteBuffer.allocate(outputWidth * outputHeight);
        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        
        boolean done = false;
        while (!done) {
            videoInfo.offset = 0;
            videoInfo.size = extractor.readSampleData(inputBuf, 0);
            if (videoInfo.size < 0) {
                done = true;
                videoInfo.size = 0;
                if (VERBOSE) Log.d(TAG, "saw input EOS.");
            } else {
                // Rebasing is clamped at 0, so samples before the start are written at time 0.
                videoInfo.presentationTimeUs = Math.max(0, extractor.getSampleTime() - startUs);
                videoInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tarTrack, inputBuf, videoInfo);
                extractor.advance();
                // The sample that passes totalTime is still written before the loop stops. For
                // example, with totalTime 10,000,000 us, a sample at 10,023,000 us is written and
                // then copying ends.
                if (videoInfo.presentationTimeUs > totalTime) {
                    done = true;
                    videoInfo.size = 0;
                    if (VERBOSE) Log.d(TAG, "presentationTimeUs>totalTime");
                }
            }
        }
    }

    /**
     * Only the listener registered for the URI is called. Finish, error and interrupt remove it,
     * so any later event for that URI does nothing. Progress events are dropped when no Integer
     * value is given.
     */
    private void notifyListener(Uri uri, int status, Object obj) {
        VideoResamplerListener listener = listeners.get(uri);
        if (listener == null) {
            return;
        }
        switch (status) {
            case VideoResamplerListener.STA_START:
                listener.onStart(uri);
                break;
            case VideoResamplerListener.STA_FINISH:
                listener.onFinish(uri);
                listeners.remove(uri);
                break;
            case VideoResamplerListener.STA_ERROR:
                listener.onError(uri);
                listeners.remove(uri);
                break;
            case VideoResamplerListener.STA_INTERRUPT:
                listener.onInterrupt(uri);
                listeners.remove(uri);
                break;
            case VideoResamplerListener.STA_PROGRESS:
            	if(obj==null){
            		break;
            	}
                listener.onProgress(uri, (Integer)obj);
                break;
            case VideoResamplerListener.STA_ENCODER_EX:
            	// from is the current mimeType and to is always AVC.
            	listener.onEncodeEx(uri, mimeType, MediaFormat.MIMETYPE_VIDEO_AVC);
            default:
                break;
        }
    }

    /**
     * Runs after signalEndOfInputStream and keeps polling with a 10 ms timeout until a buffer
     * carries the end-of-stream flag. Data is written only once the video track exists; try-again
     * and format-change results are passed over.
     */
    private void drainEncoder() {
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, 10000L);
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (index >= 0) {
                if (info.size != 0 && videoOutTrack >= 0) {
                    ByteBuffer data = outputBuffers[index];
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(videoOutTrack, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the steps in order: open, encoder, muxer, STA_START, convert, then end of input and
     * drain. Output resources are released in the finally block even on an exception. After
     * release, the written file is checked before success is reported.
     */
    private void runResample() throws IOException {
        if (openInputExtractor() != 0) {
            notifyListener(samplerClip.uri, VideoResamplerListener.STA_ERROR, null);
            return;
        }
        setupEncoder();
        createMuxer();
    	VLog.v(TAG, samplerClip.uri.getPath());
        notifyListener(samplerClip.uri, VideoResamplerListener.STA_START, null);
        try {
            if (convertClip(samplerClip, videoExtractor) != 0) {
                notifyListener(samplerClip.uri, VideoResamplerListener.STA_ERROR, null);
            }
            // The encoder is signalled and drained before release, and releaseOutputResources
            // stops it before the muxer is released.
            encoder.signalEndOfInputStream();
            // Pending frames left by runEditLoop, which can stop on the decoder's end of stream,
            // are written out here.
            drainEncoder();
        } finally {
            releaseOutputResources();
        }
        if(outputUri!=null){
        	String outFilePath = outputUri.getPath();
        	VLog.v(TAG, "outFilePath="+outFilePath);
        	File outFile = new File(outFilePath);
        	if(!outFile.exists()){
        		VLog.i(TAG,"checkOutFile no exists!");
        		notifyListener(samplerClip.uri, VideoResamplerListener.STA_INTERRUPT, null);
        		return;
        	}
        	long tempDuration = 0;
        	tempDuration = samplerClip.getVideoDuration();
        	if(tempDuration<=0){
        		tempDuration = DEFAULT_DUTION;
        	}
        	// File size in bits times 1000 divided by duration in milliseconds gives bits per
        	// second. For example, 1,000,000 bytes over 10000 ms gives 800,000, which is below
        	// MINI_RATE (819,200), so an interrupt is reported.
        	long outputTotalRate = outFile.length()*8;
        	long  outputRate = outputTotalRate *1000/tempDuration;
        	if(outputRate < MINI_RATE){
        		VLog.i(TAG,"return checkOutFile rate < MINI_RATE :outputTotalRate="+outputTotalRate+",tempDuration="+tempDuration);
        		notifyListener(samplerClip.uri, VideoResamplerListener.STA_INTERRUPT, null);
        		return;
        	}
            // A run that fell back to AVC still succeeds; the listener is told which encoder was
            // replaced before the finish event.
            if(encoderFallback) {
                notifyListener(samplerClip.uri, VideoResamplerListener.STA_ENCODER_EX, null);
            }
        }
        // If STA_ERROR was sent earlier, the listener has already been removed and this call does
        // nothing.
        notifyListener(samplerClip.uri, VideoResamplerListener.STA_FINISH, null);

    }

    /**
     * Catches any Throwable from the run, reports STA_ERROR and keeps the error so start can
     * rethrow it on the calling thread.
     */
    private class ResampleTask implements Runnable {
    	private Throwable error;
        public void run() {
            try {
                runResample();
            } catch (Throwable throwable) {
                notifyListener(samplerClip.uri, VideoResamplerListener.STA_ERROR, null);
                error = throwable;
            }
        }
    }

    /**
     * Read when the muxer is created and again for the output-file check.
     */
    public void setOutput(Uri uri) {
    	outputUri = uri;
    }

    /**
     * Replaces the single clip this instance converts. The listener is keyed by the clip's URI; a
     * null listener leaves any existing entry for that URI in place.
     */
    public void addSamplerClip(SamplerClip clip, VideoResamplerListener listener) {
        samplerClip = clip;
        if (listener != null) {
            listeners.put(clip.uri, listener);
        }
    }

    /**
     * Blocks the caller until the "codec_video" worker thread finishes. Clearing stopped and
     * released lets the same instance run again.
     */
    public void start() throws Throwable {
        stopped = false;
        released = false;
        ResampleTask task = new ResampleTask();
        Thread encodingThread = new Thread(task, "codec_video");
        encodingThread.start();
        encodingThread.join();
        if (task.error != null) {
            throw task.error;
        }
    }

    public void setOutputBitRate(int bitRate) {
        this.outputBitRate = bitRate;
    }

    public void setOutputFrameRate(int frameRate) {
        this.outputFrameRate = frameRate;
    }

    public void setOutputIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    /**
     * The sizes are only warned about, not changed; for example 1920x1080 warns because 1080 % 16
     * = 8.
     */
    public void setOutputResolution(int width, int height) {
        if (((width % 16) != 0) || ((height % 16) != 0)) {
            Log.w(TAG, "WARNING: width or height not multiple of 16");
        }
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * Expects one of the AUDIO_TYPE_* values; any other value is handled as AUDIO_TYPE_DEFAULT.
     */
    public void setAudioOprType(int audioOprType) {
        this.audioOperationType = audioOprType;
    }

    /**
     * Stays true after stop() until the next start.
     */
    public boolean isStoped() {
        return stopped;
    }

    /**
     * Writes the static field, so the choice applies to every instance.
     */
    public void setForceEncoderH264(boolean isForceH264) {
        isForceEncoderH264 = isForceH264;
    }
    /**
     * Events dispatched by notifyListener: STA_START once before conversion, STA_PROGRESS as a
     * percentage starting at 0, and STA_ENCODER_EX after an AVC fallback. FINISH, ERROR and
     * INTERRUPT end the listener's registration.
     */
    public interface VideoResamplerListener {
        public static final int STA_START  = 0;
        public static final int STA_FINISH  = 1;
        public static final int STA_ERROR     = 2;
        public static final int STA_INTERRUPT     = 3;
        public static final int STA_PROGRESS = 4;
        
        public static final int STA_ENCODER_EX = 5;

        public void onStart(Uri uri);
        public void onFinish(Uri uri);
        public void onError(Uri uri);
        public void onInterrupt(Uri uri);
        public void onProgress(Uri uri, int progress);
        public void onPorgressDetail(Uri uri, int process, long totalTime, long convertTime);
        /**
         * ex问题反馈
         * @param uri
         * @param from 原编码器
         * @param to 目标编码器
         */
        public void onEncodeEx(Uri uri, String from, String to);
    }
}
