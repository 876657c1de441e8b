/*
 * Drives an H.264 MediaCodec encoder one frame at a time. open creates, configures and starts the
 * codec, encodeOneFrame feeds raw frame bytes and pulls at most one encoded buffer, and close
 * stops and releases it. Each encoded buffer passes through handleEncodedFrame, which splits off
 * SPS and PPS NAL units, caches them behind a four-byte start code, and puts them in front of IDR
 * slices that arrive without them. Queued input timestamps are kept in order so each output can
 * report a decode timestamp next to its presentation timestamp in the public outputPts and
 * outputDts fields. Until open succeeds, encodeOneFrame returns null.
 */
package com.velromex.videotrans;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// This class wraps up the core components used for H.264 (AVC) video encoding
// using Android's hardware (MediaCodec) only.
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";

    // H.264 constants.
    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video Coding
    /**
     * open uses these when width or height is passed as 0.
     */
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 240;

    /**
     * open uses these when the matching argument is 0; the keyframe interval is in seconds, as
     * MediaFormat.KEY_I_FRAME_INTERVAL expects.
     */
    private static final int DEFAULT_BIT_RATE = 512000; // bps
    private static final int DEFAULT_FRAME_RATE = 15; // fps
    private static final int DEFAULT_KEYFRAME_INTERVAL = 1; // seconds

    /**
     * open compares this case-insensitively with Build.HARDWARE to decide whether to raise the bit
     * rate.
     */
    private static final String HARDWARE_QCOM = "qcom";
    private static final String BRAND_XIAOMI = "Xiaomi";
    private static final String BRAND_ZTE = "ZTE";
    private static final String MODEL_ZTE_NUBIA_N918 = "N918St";

    /**
     * These are matched against open's profile argument. Only eight of them are translated to
     * MediaCodecInfo profile constants: baseline, main, extended, high, high 10, high 4:2:2, high
     * 4:4:4 and constrained baseline. Any other value keeps the fallback.
     */
    private static final int PROFILE_H264_MAIN = 77;
    private static final int PROFILE_H264_BASELINE = 66;
    private static final int PROFILE_H264_CONSTRAINED_BASELINE = 578;
    private static final int PROFILE_H264_HIGH = 100;
    private static final int PROFILE_H264_HIGH_10 = 110;
    private static final int PROFILE_H264_HIGH_10_INTRA = 2158;
    private static final int PROFILE_H264_HIGH_422 = 122;
    private static final int PROFILE_H264_HIGH_422_INTRA = 2170;
    private static final int PROFILE_H264_HIGH_444 = 144;
    private static final int PROFILE_H264_HIGH_444_INTRA = 2292;
    private static final int PROFILE_H264_HIGH_444_PREDICTIVE = 244;
    private static final int PROFILE_H264_MULTIVIEW_HIGH = 118;
    private static final int PROFILE_H264_CAVLC_444 = 44;
    private static final int PROFILE_H264_CONSTRAINED = 512;
    private static final int PROFILE_H264_EXTENDED = 88;
    private static final int PROFILE_H264_INTRA = 2048;
    private static final int PROFILE_H264_STEREO_HIGH = 128;

    /**
     * These are compared with the low five bits of a NAL header byte in handleEncodedFrame.
     */
    private static final int NALU_TYPE_INTRA = 5;
    private static final int NALU_TYPE_SPS = 7;
    private static final int NALU_TYPE_PPS = 8;

    /**
     * This is null until open succeeds, and null again after close or a failed open;
     * encodeOneFrame and close check it before use.
     */
    private MediaCodec mEncoder = null;
    /**
     * open fills this with 00 00 00 01, and it is put in front of both cached parameter sets.
     */
    private byte[] mNaluLeading = new byte[4]; // "0x00000001" start code in NALUs

    /**
     * Each cache holds a start code followed by the NAL unit, and keeps the latest copy seen until
     * a later buffer carries a replacement.
     */
    private byte[] mSps = null; // Sequence parameter set NALU
    private byte[] mPps = null; // Picture parameter set NALU

    private long mEncInputIndex = 0;
    private long mEncOutputIndex = 0;
    /**
     * These work as FIFO queues. Each queued input frame appends one entry, and entries are
     * consumed from the front as output appears; mPendingTs supplies outputDts.
     */
    private List<Long> mPendingIndex = new ArrayList<>();
    private List<Long> mPendingTs = new ArrayList<>();

    private long mEncLastTime;
    private long mEncCurrentTime;
    private boolean mIsFirstFrame;

    /**
     * These hold the results of the latest encodeOneFrame call that dequeued output, and stay
     * unchanged when nothing is dequeued.
     */
    public long outputPts = 0;
    public long outputDts = 0;
    /**
     * -1 is a sentinel that no ordinary non-negative pts matches, so the first real output always
     * takes a pending timestamp.
     */
    private long mLastPts = -1;
    public int colorFormat;

    // Handle encoded stream
    private byte[] handleEncodedFrame(byte[] streamBuffer) {
        // Returns the slice data to hand out, or null when the buffer is 4 bytes or shorter or
        // holds only SPS/PPS, as a codec config buffer does. Any SPS and PPS found are cached
        // along the way.
        byte[] tSps = null;
        byte[] tPps = null;
        byte[] tSlice = null;

        if (streamBuffer.length > 4) {
            boolean isSpsFound = false;
            boolean isPpsFound = false;
            int index = 0;
            int spsIndex = 0, ppsIndex = 0;

            int naluType = 0;

            // Scans for the three-byte start code 00 00 01; stopping four bytes early keeps index
            // + 3 inside the array. The first NAL unit that is neither SPS nor PPS ends the scan,
            // so only parameter sets that come before the first slice are split out.
            for (; index < (streamBuffer.length - 4); index++) {
                if ((streamBuffer[index] == 0x00)
                        && (streamBuffer[index + 1] == 0x00) && (streamBuffer[index + 2] == 0x01)) {

                    // NALU type is the low 5 bits of the byte following the "0x000001" start code
                    // 0x65 = 0b01100101, 101(5) nal_unit_type, which is NALU_TYPE_INTRA (IDR)
                    naluType = (streamBuffer[index + 3] & 0x1f);
                    if (naluType == NALU_TYPE_SPS) {
                        // The recorded positions point at the NAL header byte just after the start
                        // code, so the copied units carry no start code of their own.
                        spsIndex = index + 3;
                        isSpsFound = true;
                        index += 3;
                    } else if (naluType == NALU_TYPE_PPS) {
                        ppsIndex = index + 3;
                        isPpsFound = true;

                        if (isSpsFound && isPpsFound) {
                            // The SPS runs from its header byte up to the index where the PPS's 00
                            // 00 01 begins.
                            tSps = Arrays.copyOfRange(streamBuffer, spsIndex, index);
                        }

                        // Jumping ahead 3 lands on the header byte, and the loop increment then
                        // moves past it, so the header cannot be matched as part of a start code.
                        index += 3;
                    } else {
                        // SPS PPS再后面就是IDR帧(0x05)，再后面就是B帧(0x01)或者P帧(0x41)

                        if (!isPpsFound) {
                            // When no PPS came earlier in the buffer, the whole buffer, start code
                            // included, counts as the slice.
                            tSlice = streamBuffer;
                        } else {
                            // Otherwise the PPS ends where this slice's start code begins, and the
                            // slice keeps its own 00 00 01 prefix.
                            tPps = Arrays.copyOfRange(streamBuffer, ppsIndex, index);
                            if (index < streamBuffer.length) {
                                tSlice = Arrays.copyOfRange(streamBuffer, index, streamBuffer.length);
                            }
                        }
                        break;
                    }
                }
            }

            // When the buffer ends after SPS or PPS with no slice, that unit runs to the end of
            // the buffer. This is the path a buffer holding only SPS and PPS takes, and such a
            // buffer returns null.
            if (isSpsFound && tSps == null) {
                tSps = Arrays.copyOfRange(streamBuffer, spsIndex, streamBuffer.length);
            }
            if (isPpsFound && tPps == null) {
                tPps = Arrays.copyOfRange(streamBuffer, ppsIndex, streamBuffer.length);
            }

            /** Note: Cache SPS, PPS for later use */
            if (tSps != null) {
                // Example: a 10-byte SPS becomes a 14-byte cache, 00 00 00 01 followed by the 10
                // bytes.
                mSps = new byte[tSps.length + mNaluLeading.length];
                System.arraycopy(mNaluLeading, 0, mSps, 0, mNaluLeading.length);
                System.arraycopy(tSps, 0, mSps, mNaluLeading.length, tSps.length);
            }

            if (tPps != null) {
                mPps = new byte[tPps.length + mNaluLeading.length];
                System.arraycopy(mNaluLeading, 0, mPps, 0, mNaluLeading.length);
                System.arraycopy(tPps, 0, mPps, mNaluLeading.length, tPps.length);
            }

            /** Note: combine SPS, PPS and slice data with IDR */
            if ((naluType == NALU_TYPE_INTRA) && (!isSpsFound || isPpsFound) && tSlice != null) {
                // An IDR slice returned without SPS and PPS gets the cached SPS and PPS prepended, so each
                // keyframe can be decoded on its own. This relies on mSps and mPps having been
                // cached from an earlier buffer.
                byte[] intraStream = new byte[mSps.length + mPps.length + tSlice.length];
                // The layout is cached SPS, cached PPS, then the slice. When this buffer already
                // carried SPS and PPS, the caches were refreshed from it just above, so the result
                // is its own parameter sets, each behind a four-byte start code, followed by the
                // slice.
                System.arraycopy(mSps, 0, intraStream, 0, mSps.length);
                System.arraycopy(mPps, 0, intraStream, mSps.length, mPps.length);
                System.arraycopy(tSlice, 0, intraStream, (mSps.length + mPps.length), tSlice.length);
                tSlice = intraStream;
            }

        } // else ignore data

        // Non-IDR slices are returned as the original buffer, or as the part of it from the slice
        // onward, with nothing added.
        return tSlice;
    }

    /**
     * Stops and releases the encoder. release runs even when stop throws, and a call with no
     * encoder does nothing.
     */
    public void close() {
        if (null != mEncoder) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mEncoder.release();
                mEncoder = null;
            }
        }
    }

    /**
     * Queues one raw frame and returns at most one encoded buffer, which may belong to an earlier
     * frame because the encoder can hold frames back. It returns null when nothing was dequeued,
     * when the output held no slice, or when no encoder is open.
     */
    public byte[] encodeOneFrame(byte[] rgb, long pts, boolean forceIntra) {
        byte[] output = null;

        if (null != mEncoder) {
            try {
                // A sync-frame request is sent only on API level M or newer; on older levels
                // forceIntra has no effect.
                if (forceIntra && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.i(TAG, "intra: MediaCodec: enoder: force Intra-frame! forceIntra=" + (forceIntra ? "true" : "false"));
                    Bundle bParams = new Bundle();
                    bParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    mEncoder.setParameters(bParams);
                }

                // Waits up to 40000 microseconds (40 ms) for an input buffer. If none frees up,
                // this frame is not queued, but an earlier frame's output may still be pulled
                // below.
                int inputBufferIndex = mEncoder.dequeueInputBuffer(40000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
                    inputBuffer.clear();
                    // Copies no more than the buffer's remaining space, so a frame larger than the
                    // buffer is cut to fit; length is also the size passed to queueInputBuffer.
                    int length = inputBuffer.remaining() < rgb.length ? inputBuffer.remaining() : rgb.length;
                    try {
                        inputBuffer.put(rgb, 0, length);
                    } catch (BufferOverflowException e) {
                        e.printStackTrace();
                        Log.i(TAG, "MediaCodec: enoder: BufferOverflowException! frame size=" + rgb.length + ", buffer size=" + inputBuffer.remaining());
                    } catch (ReadOnlyBufferException e) {
                        e.printStackTrace();
                        Log.i(TAG, "MediaCodec: enoder: ReadOnlyBufferException");
                    }

                    Log.i(TAG, "MediaCodec: enoder: queue inputBufferIndex=" + inputBufferIndex + ", pts=" + pts);
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, length, pts, 0);

                    // Each queued frame adds one entry to both pending queues; a frame that got no
                    // input buffer adds none.
                    mPendingIndex.add(mEncInputIndex);
                    mPendingTs.add(pts);
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // No output is requested until at least one frame has been queued.
                if (mPendingIndex.size() > 0) {
                    mEncOutputIndex = mPendingIndex.get(0);
                    // The value at the head of mPendingIndex is passed as the dequeue timeout in
                    // microseconds.
                    int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, mEncOutputIndex);
                    if (outputBufferIndex >= 0) {
                        // Codec config buffers carry SPS/PPS rather than a frame, so they do not
                        // consume a pending entry.
                        boolean isConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if (!isConfig) {
                            mPendingIndex.remove(0);
                        }
                        outputPts = bufferInfo.presentationTimeUs;
                        // outputDts takes the oldest queued input timestamp, so decode timestamps
                        // rise in input order even when the encoder reorders frames. Example:
                        // inputs at 0, 33 and 66 coming out with pts 0, 66 and 33 get dts 0, 33
                        // and 66. An output repeating the last pts consumes no timestamp.
                        if (!isConfig && mLastPts != outputPts && mPendingTs.size() > 0) {
                            outputDts = mPendingTs.get(0);
                            mPendingTs.remove(0);
                            mLastPts = outputPts;
                        }
                        Log.i(TAG, "MediaCodec: enoder: dequeue outputBufferIndex=" + outputBufferIndex + ", pts=" + bufferInfo.presentationTimeUs + ", dts=" + outputDts);
                        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
                        // The bytes are copied out before the buffer is released, because the
                        // codec may reuse it once it is released.
                        output = new byte[bufferInfo.size];
                        outputBuffer.get(output);
                        mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        Log.i(TAG, "MediaCodec: enoder: release outputBufferIndex=" + outputBufferIndex);
                        Log.i(TAG, "MediaCodec: enoder: handleEncodedFrame() begins");
                        output = handleEncodedFrame(output); // cache SPS/PPS and prepend them to IDR frames
                        Log.i(TAG, "MediaCodec: enoder: handleEncodedFrame() ends");
                    }
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Needs mEncoder to exist; open calls this after creating the encoder and before configuring
     * it. The choice is stored in the public colorFormat field, which open then sets as
     * KEY_COLOR_FORMAT, and is also returned.
     */
    public int getSupportedColorFormat() {
        MediaCodecInfo.CodecCapabilities caps = mEncoder.getCodecInfo().getCapabilitiesForType(MIME_AVC);

        // Log supported color formats
        String log = "MediaCodec: supported color format: ";
        boolean semiPlanar = false;
        boolean planar = false;
        for (int format : caps.colorFormats) {
            log += format + "\t";
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                planar = true;
            else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                semiPlanar = true;
        }
        Log.i(TAG, log);

        // Prefer YUV420 SemiPlanar, then Planar, else fall back to Flexible.
        if (semiPlanar)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        else if (planar)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        else
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

        return colorFormat;
    }

    /**
     * Replaces any existing encoder and returns true only once the new one is created, configured
     * and started; on any failure the codec is released and mEncoder is left null. profile is
     * matched against the PROFILE_H264_ constants, and level is the H.264 level times ten, e.g. 31
     * for 3.1.
     */
    public boolean open(int profile, int level, int width, int height,
                        int frameRate, int keyFrameInterval, int bitRate) {
        // Releasing first lets open be called again without keeping the previous codec alive.
        close();

        mNaluLeading[0] = 0x00; // 0x00000001
        mNaluLeading[1] = 0x00;
        mNaluLeading[2] = 0x00;
        mNaluLeading[3] = 0x01;

        // Resetting the counters and pending queues keeps timestamps from a previous session out
        // of outputDts.
        mEncInputIndex = 0;
        mEncOutputIndex = 0;

        mIsFirstFrame = true;
        mPendingIndex.clear();
        mPendingTs.clear();
        mLastPts = -1;

        // Settings
        width = width == 0 ? DEFAULT_WIDTH : width;
        // Only zero selects a default. Example: all-zero arguments give 320x240, 15 fps, a 1 s
        // keyframe interval and 512000 bps.
        height = height == 0 ? DEFAULT_HEIGHT : height;
        bitRate = bitRate == 0 ? DEFAULT_BIT_RATE : bitRate;
        frameRate = frameRate == 0 ? DEFAULT_FRAME_RATE : frameRate;
        keyFrameInterval = keyFrameInterval == 0 ? DEFAULT_KEYFRAME_INTERVAL : keyFrameInterval;

        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String hardware = android.os.Build.HARDWARE;

        Log.e(TAG, "Mobile brand: " + brand + ", model: " + model);

        // Scale the bit rate up on Qualcomm hardware
        if (hardware.compareToIgnoreCase(HARDWARE_QCOM) == 0) {
            // Example: a 512000 bps request becomes 4096000 bps when Build.HARDWARE equals
            // HARDWARE_QCOM, ignoring case.
            bitRate *= 8;
        }

        // 配置编码器
        try {
            // Both creation failures leave mEncoder null and return false before any format is
            // built.
            mEncoder = MediaCodec.createEncoderByType(MIME_AVC);// 根据指定的mime类型（h264），创建一个编码器
        } catch (IOException iox) {
            iox.printStackTrace();
            mEncoder = null;
            return false;
        } catch (IllegalArgumentException illegalArg) {
            illegalArg.printStackTrace();
            mEncoder = null;
            return false;
        }

        MediaFormat formatAvc = MediaFormat.createVideoFormat(MIME_AVC, width, height);// 配置MediaFormat
        // This sets colorFormat from the new encoder's capabilities, so it must run after creation
        // and before configure reads colorFormat.
        getSupportedColorFormat();
        Log.i(TAG, "MediaCodec: enoder: initialized to video size: " + width + "x" + height + ", avg_bps: " + bitRate);

        // Any profile not listed below keeps 1, which is the value of AVCProfileBaseline.
        int codecProfileLevel = 1;
        if (profile == PROFILE_H264_BASELINE) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        } else if (profile == PROFILE_H264_MAIN) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        } else if (profile == PROFILE_H264_EXTENDED) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
        } else if (profile == PROFILE_H264_HIGH) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        } else if (profile == PROFILE_H264_HIGH_10) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
        } else if (profile == PROFILE_H264_HIGH_422) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
        } else if (profile == PROFILE_H264_HIGH_444) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
        } else if (profile == PROFILE_H264_CONSTRAINED_BASELINE) {
            codecProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
        }

        formatAvc.setInteger(MediaFormat.KEY_PROFILE, codecProfileLevel);

        // Level 3.1 is kept for any value not in the table, including 0.
        int codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        if (level == 10) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        } else if (level == 11) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
        } else if (level == 12) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
        } else if (level == 13) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
        } else if (level == 20) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        } else if (level == 21) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
        } else if (level == 22) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
        } else if (level == 30) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        } else if (level == 31) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        } else if (level == 32) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        } else if (level == 40) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        } else if (level == 41) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        } else if (level == 42) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        } else if (level == 50) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        } else if (level == 51) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        } else if (level == 52) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        } else if (level == 60) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel6;
        } else if (level == 61) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel61;
        } else if (level == 62) {
            codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        }

        formatAvc.setInteger(MediaFormat.KEY_LEVEL, codecLevel);
        // Constant bit rate mode, using the bit rate after the defaults and any scaling above.
        formatAvc.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        formatAvc.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        formatAvc.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);// 配置格式里帧   率
        formatAvc.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);// 关键帧间隔秒数

        try {
            // Both configure failures release the half-built encoder before returning false.
            formatAvc.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mEncoder.configure(formatAvc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);// 配置编码器
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            mEncoder.release();
            mEncoder = null;
            return false;
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            mEncoder.release();
            mEncoder = null;
            return false;
        }

        try {
            mEncoder.start();// 启动编码器
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            mEncoder.release();
            mEncoder = null;
            return false;
        }

        return true;
    }
}
