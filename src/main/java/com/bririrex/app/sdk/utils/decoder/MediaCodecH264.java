/*
 * Standalone MediaCodec H.264 decoder that rebuilds frames from a byte stream carrying 8-byte
 * headers. A producer calls add2buffer to append received bytes to secTmpBuf, waiting under lock
 * while it is full. The consumer calls decode, which moves those bytes behind any leftover in
 * tmpBuf and scans for headers of three marker bytes, a priority byte and a big-endian 32-bit
 * length. Each complete payload goes to feedAndRender, which queues it and renders all ready
 * output, and a trailing partial frame is shifted to the front of tmpBuf for the next pass.
 * setSurface must run first, because it creates and starts the codec.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.utils.VLog;

import java.nio.ByteBuffer;

/**
 * use Android MediaCodec SDK
 **/
public class MediaCodecH264 {

    /**
     * Offset of the 4-byte length within the header; the marker takes bytes 0 to 2 and the
     * priority byte 3.
     */
    public static final int HEAD_DATA_LEGTH_OFFSET = 4;
    public static final int HEAD_LENGTH = 8;

    /**
     * Backlog in bytes above which the next frame with priority bit 2 is dropped; raised by
     * calcBufferSize when a larger frame arrives.
     */
    public int iframeMaxSize = 32 * 1024;

    /**
     * Limit on accepted frame length and on buffer growth; the two buffers are static, so every
     * instance shares them.
     */
    private static int maxBufSize = 5 * 1024 * 1024;
    /**
     * Starts at 131072 bytes, with secTmpBuf at 65536.
     */
    private static byte[] tmpBuf = new byte[maxBufSize / 40];// 储存等待解码的数据
    private static byte[] secTmpBuf = new byte[maxBufSize / 80];// 接收数据的缓存
    /**
     * Count of leftover bytes at the start of tmpBuf, touched only by the consumer.
     */
    private int tmpPos = 0;
    /**
     * Volatile because add2buffer changes it under lock while decode reads it without.
     */
    private volatile int secTmpSize = 0;

    /**
     * Set by add2buffer when the buffer is full or by parseFrames when the backlog is large;
     * cleared when a frame is dropped.
     */
    private boolean lastFrameDropped = false;
    private Object lock = new Object();

    private Surface surface;
    /**
     * Length from a header whose payload had not all arrived, kept so the next call can return
     * early until enough bytes exist.
     */
    private int frame_length = 0;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private boolean stopped = false;
    public boolean isInited = false;
    private long lastOutputTime = System.currentTimeMillis();

    /**
     * Doubles defaultSize until it reaches size, stopping once four times the result would reach
     * maxBufSize. Example: size 100008 from 32768 goes to 65536, then 131072; the largest possible
     * result is 2097152.
     */
    private int calcBufferSize(int size, int defaultSize) {

        iframeMaxSize = size;

        int res = defaultSize;
        while (res < size) {
            if ((res * 4) >= maxBufSize) {
                break;
            }
            res *= 2;
        }

        return res;
    }

    /**
     * 解析并播放视频
     **/
    private synchronized void parseFrames(byte[] data, int size) {
        // Called through decode on the consumer thread; the arguments go unused, as the method
        // reads the shared buffers directly.
        int i = 0;
        // 记录下一帧的起始位置
        int head_pos = 0;
        int data_len = 0;
        synchronized (lock) {
            // If the new bytes will not fit behind the leftover, all buffered data is thrown away
            // and the producer is woken.
            if (tmpPos + secTmpSize > tmpBuf.length) {
                tmpPos = 0;
                secTmpSize = 0;
                lock.notify();
                return;
            }

            System.arraycopy(secTmpBuf, 0, tmpBuf, tmpPos, secTmpSize);
            data_len = tmpPos + secTmpSize;
            secTmpSize = 0;
            // Wakes a producer waiting in add2buffer now that secTmpBuf is empty.
            lock.notify();
        }

        // Until a full frame of the last known length can be present, the bytes are kept whole.
        // Example: frame_length 5000 and data_len 3000 is below 5008, so tmpPos becomes 3000 and
        // the next call appends after it.
        if (data_len < frame_length + MediaCodecH264.HEAD_LENGTH) {
            tmpPos = data_len;
            if (DebugSwitch.isDebug){
                Log.v("MediaCodecH264", "data destitute,cur:" + data_len + ",need:" + (frame_length + MediaCodecH264.HEAD_LENGTH));
            }

            return;
        }

        // Stopping 8 bytes short keeps every header read in bounds.
        while (i < data_len - MediaCodecH264.HEAD_LENGTH) {
            if (tmpBuf[i] == 0x0a && tmpBuf[i + 1] == 0x0b
                    && tmpBuf[i + 2] == 0x0c) {

                int lengthoffset = i + HEAD_DATA_LEGTH_OFFSET;
                // The masks undo Java's signed bytes; bytes 00 00 13 88 give 5000.
                frame_length = (tmpBuf[lengthoffset] << 24) & 0xFF000000;
                frame_length |= ((tmpBuf[lengthoffset + 1]) << 16) & 0xFF0000;
                frame_length |= ((tmpBuf[lengthoffset + 2]) << 8) & 0xFF00;
                frame_length |= tmpBuf[lengthoffset + 3] & 0xFF;
                // A length with the top bit set reads as negative; bad lengths skip one byte and
                // the scan goes on.
                if (frame_length < 0 || frame_length > maxBufSize - MediaCodecH264.HEAD_LENGTH) {
                    // 帧长度无效,继续查找下一个帧头
                    frame_length = 0;
                    i++;
                    continue;
                }
                int prior = tmpBuf[i + 3] & 0xFF;

                int start = i + MediaCodecH264.HEAD_LENGTH;
                int offset = start + frame_length;

                // A partial payload ends the scan; bytes from head_pos onward are kept below.
                if (offset > data_len) {
                    if (DebugSwitch.isDebug){
                        Log.v("MediaCodecH264", "i:" + i
                                + ",data destitute \uff0ctmpbufLeng\uff1a" + data_len
                                + ",i + frame_length:" + (i + frame_length));
                    }

                    //如果缓冲区太小,重新申请缓冲区.
                    if (frame_length + MediaCodecH264.HEAD_LENGTH > secTmpBuf.length) {
                        // Example: frame_length 100000 needs 100008, giving 131072, so secTmpBuf
                        // becomes 262144 bytes and tmpBuf 524288; secTmpBuf is swapped under lock
                        // because the producer writes it.
                        int newIframeMaxSize = calcBufferSize(frame_length + MediaCodecH264.HEAD_LENGTH, 32 * 1024);
                        byte[] newSecTmp = new byte[newIframeMaxSize * 2];

                        byte[] newTmpBuf = new byte[newIframeMaxSize * 4];

                        System.arraycopy(tmpBuf, 0, newTmpBuf, 0, tmpBuf.length);

                        tmpBuf = newTmpBuf;
                        synchronized (lock) {
                            System.arraycopy(secTmpBuf, 0, newSecTmp, 0, secTmpBuf.length);
                            secTmpBuf = newSecTmp;
                            lock.notify();
                        }
                    }
                    break;
                }

                // Frames with priority 0 are never dropped.
                if (prior == 0) {
                    feedAndRender(tmpBuf, start, offset);
                } else {
                    if (lastFrameDropped && (prior & 2) != 0) {
                        // p帧
                        if (DebugSwitch.isDebug){
                            Log.e("MediaCodecH264", "drop --,prio:" + prior);
                        }

                        // Clearing the flag means one dropped frame per trigger.
                        lastFrameDropped = false;
                    } else {
                        feedAndRender(tmpBuf, start, offset);

                        // Bytes still waiting after this frame, counting new arrivals. Example:
                        // data_len 200000, i 0, frame_length 50000 gives 149992 plus secTmpSize,
                        // above 32768, so the next qualifying frame is dropped.
                        int jumpSize = (data_len - MediaCodecH264.HEAD_LENGTH - i) - frame_length
                                + secTmpSize;
                        if (jumpSize > iframeMaxSize) {
                            // 接收数据过多,下一帧P帧舍弃
                            lastFrameDropped = true;
                        }
                    }
                }

                if (DebugSwitch.isDebug){
                    Log.v("MediaCodecH264", "profff:" + prior
                            + ",tmpPos:" + tmpPos + ",sectmpPos:" + secTmpSize
                            + ",startPos:" + head_pos + ",tmpbufLeng:" + data_len);
                }


                i = offset;
                head_pos = offset;
                frame_length = 0;
            } else {
                i++;
                if (DebugSwitch.isDebug){
                    Log.e("MediaCodecH264", "@@@@@@@@");
                }

            }
        }

        // Example: data_len 10000 and head_pos 7000 move 3000 bytes to the front, and tmpPos
        // becomes 3000.
        tmpPos = data_len - head_pos;

        if (head_pos != 0) {
            System.arraycopy(tmpBuf, head_pos, tmpBuf, 0, tmpPos);
        }
    }

    /**
     * 解码H.264码流并播放
     **/
    private void feedAndRender(byte[] byte_stream, int offset,
                               int endset) {

        int data_len = endset - offset;
        int inIndex;

        do {
            // Retries every 10 ms until an input buffer frees up or stopped is set.
            inIndex = codec.dequeueInputBuffer(10000);
        } while (inIndex < 0 && !stopped);

        if (inIndex >= 0) {

            ByteBuffer buffer = inputBuffers[inIndex];
            buffer.rewind();
            buffer.put(byte_stream, offset, data_len);

            // Timestamps are not used for pacing here; frames show as soon as they are drained.
            codec.queueInputBuffer(inIndex, 0, data_len, -1, 0);
        }

        int outIndex;
        // Drains until a dequeue times out, so one input may render zero or several frames and
        // each call waits at least 10 ms.
        do {
        outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);

        if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d("DecodeActivity","INFO_OUTPUT_BUFFERS_CHANGED");
            outputBuffers = codec.getOutputBuffers();
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codec.getOutputFormat();
            Log.d("DecodeActivity","New format " + format);
        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                String msg = "dequeueOutputBuffer timed out!";
                Log.d("DecodeActivity",msg);
        } else {
            // Give the decoded frame to SurfaceView
            long curr = System.currentTimeMillis();
            Log.v("MediaCodecH264","cost time :" + (curr - lastOutputTime));
            lastOutputTime = curr;
            codec.releaseOutputBuffer(outIndex, true);
        }
        } while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d("DecodeActivity","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
        }
    }

    /**
     * 添加一帧数据
     **/
    public void add2buffer(byte[] src_data, int src_datalen) {
        synchronized (lock) {
            // Waits while full; an empty buffer too small for one chunk is replaced by one of
            // src_datalen + 1 bytes, for example 70001 for a 70000-byte chunk.
            while (secTmpSize + src_datalen >= secTmpBuf.length) {
                if (secTmpSize == 0) {
                    secTmpBuf = new byte[src_datalen + 1];
                    break;
                }
                if (DebugSwitch.isDebug){
                    Log.v("MediaCodecH264", "sectmpBuf is full:" + (secTmpSize + src_datalen));
                }

                // 数据拥堵, 丢帧
                try {
                    lastFrameDropped = true;
                    // Woken by notify in parseFrames; on interrupt the chunk is discarded and the
                    // interrupt flag restored.
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            System.arraycopy(src_data, 0, secTmpBuf, secTmpSize,
                    src_datalen);

            secTmpSize += src_datalen;
        }
    }

    /**
     * 解码
     **/
    public void decode() {
        if (!isInited) {
            return;
        }
        // The size is read without the lock; parseFrames reads it again under lock.
        if (secTmpSize > 0) {
            parseFrames(secTmpBuf, secTmpSize);
        }
    }

    public synchronized void destory() {
        VLog.v("MediaCodecH264", "destory");
        // Resets parsing state and sets isInited false, so decode returns until init runs again.
        initData();

        isInited = false;

        if (null != codec) {
            codec.stop();
            codec.release();
        }
    }


    public synchronized void init() {
        if (isInited){
            return;
        }

        // A creation failure leaves isInited false, so a later init tries again.
        try {
            codec = MediaCodec.createDecoderByType("video/avc");
        } catch (Exception e) {
            VLog.e("MediaCodecH264",e.getMessage());
            return;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 864, 480);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Uses the surface stored by setSurface.
        codec.configure(mediaFormat, surface, null, 0);
        codec.start();

        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        isInited = true;
    }

    /**
     * Resets positions and limits only; buffer contents and sizes stay.
     */
    public void initData() {
        tmpPos = 0;
        secTmpSize = 0;
        lastFrameDropped = false;
        frame_length = 0;
        iframeMaxSize = 32 * 1024;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;

        init();
    }

    public void stop(){
        if(null!=codec){
            //go to android 4.1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                codec.stop();
            }
        }
    }

}
