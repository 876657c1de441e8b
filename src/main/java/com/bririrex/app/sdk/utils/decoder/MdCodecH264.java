/*
 * Hardware H.264 decoder on Android MediaCodec that renders decoded frames straight to a Surface.
 * setSurface creates, configures and starts the codec once, then starts a RenderThread.
 * decodeFrame, on the caller's thread, copies each frame into an input buffer under codecLock and
 * stamps it with a presentation time that grows by 66666 per frame. The render thread repeatedly
 * calls drainOutput, releases each decoded buffer to the surface and sleeps between releases to
 * pace display. destory sets decodeStopped, joins the render thread, and only then releases the
 * codec under codecLock; decodeEnd wraps destory and informs the listener.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import java.nio.ByteBuffer;

/**
 * use Android MediaCodec SDK
 **/
public class MdCodecH264 extends AbsH264Decoder {

    /**
     * Null means not running: created in setSurface and set back to null only in destory, under
     * codecLock; decodeFrame returns early when it sees null.
     */
    private MediaCodec codec;
    /**
     * Fetched once after start; decodeFrame indexes it with the value returned by
     * dequeueInputBuffer.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private RenderThread renderThread;

    /**
     * Reused by every drainOutput call on the render thread, which fills it and then checks its
     * end-of-stream flag.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Volatile because destory sets it on one thread while decodeFrame's retry loop and the render
     * loop read it on others.
     */
    private volatile boolean decodeStopped = false;

    /**
     * Keeps a frame from being queued while destory flushes, stops and releases the codec.
     */
    private final Object codecLock = new Object();

    /**
     * Time given to the next queued input; 0 means unset, and decodeFrame then starts it at 66666.
     */
    private long presentationTimeUs = 0L;
    private boolean flushed = false;

    private long frameStartTime;

    @Override
    public void init() {
        // Resetting the timestamp makes a reused decoder start again at 66666.
        decodeStopped = false;
        presentationTimeUs = 0L;
    }

    @Override
    public CacheBitmap getShowCacheBitmap() {
        // Frames go straight to the surface, so there is no bitmap cache to return.
        return null;
    }

    @Override
    public boolean isHwDecode() {
        return true;
    }

    @Override
    public void setSurface(Surface surface) {
        // A second call after a successful start does nothing, so the surface cannot be swapped
        // without destory first.
        if (isInited) {
            VLog.v("MdCodecH264", "has been inited.");
            return;
        }
        init();

        if(codec == null){
            try {
                codec = MediaCodec.createDecoderByType("video/avc");
                int width = 864;
                int height = 480;
                MediaFormat mediaFormat =
                        MediaFormat.createVideoFormat("video/avc", width, height);

                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

                // Configuring with a surface makes the codec render output into it, so output
                // buffers are only released, never read.
                codec.configure(mediaFormat, surface, null, 0);

                // Created here but started only after start() and the buffer arrays are ready,
                // since its loop uses the codec.
                renderThread = new RenderThread("mc_render");
                VLog.v("MdCodecH264", "new decoder set surface.");
            } catch (Exception e) {
                // The half-made codec is released and nulled so isInited stays false and a later
                // setSurface can try again.
                VLog.e("MdCodecH264","new decoder create failed."+e.getMessage());
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                return;
            }
        }

        // start must come before getInputBuffers and getOutputBuffers.
        codec.start();

        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        renderThread.start();
        VLog.v("MdCodecH264", "init decoder done. the inputBuffers:"+inputBuffers.length
                +" outputBuffers:"+outputBuffers.length);
        isInited = true;
    }

    @Override
    public void destory() {
        if(!isInited){
            return;
        }

        super.destory();
        decodeStopped = true;
        // A thread cannot join itself, so the join is skipped when destory runs on the render
        // thread.
        if (renderThread != null && renderThread != Thread.currentThread()) {
            renderThread.interrupt();
            try {
                // Waits for the loop to end so the render thread is not touching the codec while
                // it is released below.
                renderThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        // Once decodeStopped is set, a decodeFrame stuck in its retry loop leaves it and gives up
        // the lock, so this block can proceed.
        synchronized (codecLock) {
            if(codec != null){
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
            }
        }

        if (renderThread != null) {
            renderThread.interrupt();
            // Dropping the reference lets a later setSurface build a new thread, since a Thread
            // object cannot be started twice.
            renderThread = null;
        }
        VLog.v("MdCodecH264", "destory");
    }

    @Override
    public void decodeFrame(int type,byte[] data, int offset, int endOffset) {
        synchronized (codecLock) {
            if (codec == null) {
                VLog.v("MdCodecH264", "decodeFrame: decoder is null.");
                return;
            }

            if (DebugSwitch.isDebug){
                frameStartTime = System.currentTimeMillis();
            }

            if (0 == presentationTimeUs){
                presentationTimeUs = 66666;
            }

            int size = endOffset-offset;
            int inIndex = -1;
            // Each try waits up to 20 ms; the loop ends only when a buffer frees up or destory
            // sets decodeStopped, and it holds codecLock the whole time.
            do {
                inIndex = codec.dequeueInputBuffer(20000L);
                if (inIndex < 0 && !decodeStopped && DebugSwitch.isDebug) {
                    Log.d("MdCodecH264", "queueInputBuffer timeout:" + inIndex);
                }
            } while (inIndex < 0 && !decodeStopped);

            if (inIndex >= 0) {
                if (DebugSwitch.isDebug){
                    Log.d("MdCodecH264", "queue input buffer success,input buffer index: " + inIndex
                            + ",presentationTimeUs:" + presentationTimeUs
                            + ",,offset:" + (presentationTimeUs/1000 -System.currentTimeMillis()));
                }

                ByteBuffer buffer = inputBuffers[inIndex];

                // Writing starts at position 0; the frame must fit the buffer's capacity.
                buffer.rewind();
                buffer.put(data, offset, size);

                codec.queueInputBuffer(inIndex, 0, size, presentationTimeUs, 0);
                // Successive frames get 66666, 133332, 199998 and so on.
                presentationTimeUs += 66666;
            }
        }

        if (DebugSwitch.isDebug){
            Log.v("MdCodecH264","decodeFrame time \u8f93\u5165input\u7684\u65f6\u95f4= " +
                    (System.currentTimeMillis() - frameStartTime) + " , " + System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void decodeEnd(int rst) {
        VLog.v("MdCodecH264", "decodeEnd isInited："+isInited);
        if(isInited) {
            // The decoder is torn down before the listener hears of the end.
            destory();
            if(mDecodeListener != null){
                mDecodeListener.decodeEnd(rst);
                // Cleared so a later call cannot report the end a second time.
                mDecodeListener = null;
            }

            VLog.v("MdCodecH264", "media coder release.");
        }
    }

    /**
     * Paces display: each decoded buffer is rendered at once, then the thread sleeps before
     * draining the next.
     */
    class RenderThread extends Thread {

        public RenderThread(String name) {
            super(name);
        }

        /**
         * 0 means nothing released yet, so the first frame adds no jitter.
         */
        private long lastReleaseTime = 0;

        /**
         * Once set it stays set; nothing shown clears it, so pacing stays at the shorter sleep.
         */
        private boolean lagging = false;

        /**
         * Sum of how far each wait from the end of the pacing sleep to the next release ran past
         * 66 ms, floored at 0. For example, waits of 100, 80 and 90 ms add 34+14+24 = 72 > 66,
         * so lagging is set.
         */
        private long frameJitter = 0;// 帧速跟不上的时间累积

        public void run() {
            VLog.v("MdCodecH264", "render thread start...");
            // Leaves the loop on stop, interrupt, a null codec or a cleared isInited.
            while (!decodeStopped && !isInterrupted() && null != codec
                    && isInited) {
                int outIndex = drainOutput();
                if (outIndex >= 0) {
                    long thisTime = System.currentTimeMillis();
                    long timeOffset = thisTime - lastReleaseTime;
                    if (lastReleaseTime != 0) {
                        frameJitter += timeOffset - 66;
                        if (frameJitter > 66) {
                            // 视频帧速跟不上
                            lagging = true;
                        } else if (frameJitter < 0) {
                            frameJitter = 0;
                        }
                    }

                    if (DebugSwitch.isDebug){
                        Log.d("outIndex", "release out buffer time:"
                                + (System.currentTimeMillis()) + ", offset:" + timeOffset);
                    }

                    codec.releaseOutputBuffer(outIndex, true);

                    if(lagging) {
                        // Halving the sleep lets output catch up once accumulated lag passes 66
                        // ms.
                        VThreadUtil.sleep(33);
                    } else {
                        VThreadUtil.sleep(66);
                    }
                    lastReleaseTime = System.currentTimeMillis();


                } else {
                    if (DebugSwitch.isDebug){
                        Log.d("outIndex", "release out buffer nothing @@:"
                                + (System.currentTimeMillis()));
                    }
                }
            }
            VLog.v("MdCodecH264", "render thread exit.");
        }

    }

    /**
     * Waits up to 13333 microseconds for output and returns the raw index; the caller renders only
     * non-negative ones. A format change reports the new width and height to the listener, and the
     * first real frame triggers onDecodeFristFrame once, guarded by isFirstFrameDecoded.
     */
    private int drainOutput() {
        int index = codec.dequeueOutputBuffer(bufferInfo, 13333);

        switch (index) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat newFormat = codec.getOutputFormat();
                VMediaVideoFormater videoForm = new VMediaVideoFormater();
                videoForm.width = newFormat.getInteger("width");
                videoForm.height = newFormat.getInteger("height");

                if(mDecodeListener != null) {
                    mDecodeListener.formatChanged(videoForm);
                }else{
                    Log.e("MdCodecH264","mDecodeListener == null");
                }

                VLog.d("MdCodecH264", "New format " + newFormat);
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d("MdCodecH264", "INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = codec.getOutputBuffers();
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                if (index >= 0) {

                    if (DebugSwitch.isDebug){
                        Log.v("MdCodecH264", "info:" + bufferInfo.presentationTimeUs
                                + "/" + bufferInfo.offset + ", index="
                                + index);
                    }

                    if(null != mDecodeListener && !isFirstFrameDecoded){
                        isFirstFrameDecoded = true;
                        mDecodeListener.onDecodeFristFrame(null);
                    }
                }
                break;
        }

        // Logged only; the render loop keeps running after end of stream.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d("MdCodecH264", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
        }

        return index;
    }


}
