package com.bririrex.app.sdk.utils.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the H.264 track of a file and re-encodes it to MP4 at the track's size (frames pass
 * unscaled), 125000 bit/s, 25 fps, with a key frame every 10 seconds. Use order is init, handle,
 * then destory.
 */
public class MediaCodecLib {
    public static final int DFT_WIDTH = 1920;
    public static final int DFT_HIGHT = 1080;

    MediaExtractor extractor;
    MediaFormat inputFormat;
    MediaFormat encoderFormat;
    MediaFormat otherFormat;

    MediaMuxer muxer;
    String outputPath;

    MediaCodec encoder;
    ByteBuffer[] encoderInputBuffers;
    ByteBuffer[] encoderOutputBuffers;

    MediaCodec decoder;
    ByteBuffer[] decoderInputBuffers;
    ByteBuffer[] decoderOutputBuffers;


    int videoTrackIndex = 0;
    int otherTrackIndex = 0;
    int muxerTrackIndex = 0;
    boolean muxerStarted = false;
    boolean encoderEnded = false;

    private boolean verbose = true;

    private int frameWidth = DFT_WIDTH;
    private int frameHeight = DFT_HIGHT;


    /**
     * Creates both codecs. initDecoder later replaces the decoder with one made for the input
     * format.
     */
    public MediaCodecLib() throws IOException {
        encoder = MediaCodec.createEncoderByType("video/avc");
        decoder = MediaCodec.createDecoderByType("video/avc");
        videoTrackIndex = 0;
        otherTrackIndex = 0;
    }

    /**
     * The last AVC-capable encoder in the codec list wins. Among its formats, the highest value
     * between YUV411Planar and YUV422SemiPlanar is taken, and 0 is returned if none falls in that
     * range.
     */
    private int chooseColorFormat() {
        // Find a color profile that the codec supports
        MediaCodecInfo codecInfo = null;
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (!codec.isEncoder()) {
                continue;
            }
            String names[] = codec.getSupportedTypes();
            for (int j = 0; j < names.length; ++j) {
                if (names[j].equalsIgnoreCase("video/avc")) {
                    Log.i("MediaCodecLib", String.format("encoder %s types: %s", codec.getName(), names[j]));
                    codecInfo = codec;
                    break;
                }
            }
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
        int colorFormat = 0;
        for (int m = 0; m < capabilities.colorFormats.length; ++m) {
            int format = capabilities.colorFormats[m];
            Log.i("MediaCodecLib", String.format("encoder %s supports color fomart %d", codecInfo.getName(), format));

            //choose YUV format
            if (format >= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar &&
                    format <= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar) {
                if (format > colorFormat) {
                    colorFormat = format;
                }
            }
        }
        Log.i("MediaCodecLib", String.format("encoder %s choose color format %d", codecInfo.getName(), colorFormat));
        return colorFormat;
    }


    public void destory() {
        // The muxer is stopped first so the MP4 file is finalized before the codecs go away. It
        // was started only if the encoder reported its output format.
        if (null != muxer) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        }
        if (null != extractor) {
            extractor.release();
        }
        if (null != encoder) {
            encoder.stop();
            encoder.release();
        }
        if (null != decoder) {
            decoder.stop();
            decoder.release();
        }
    }

    public void handle() throws IOException {
        // The track is added, and the muxer started, when the encoder reports its output format.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        extractor.getTrackCount();

        extractor.selectTrack(videoTrackIndex);

        // Sized at two bytes per pixel of the input: 1920x1080 gives 4,147,200 bytes.
        ByteBuffer inputBuffer = ByteBuffer.allocate(inputFormat.getInteger(MediaFormat.KEY_WIDTH) * inputFormat.getInteger(MediaFormat.KEY_HEIGHT) * 2);

        boolean hasData = true;
        while (true) {
            int inputSize = extractor.readSampleData(inputBuffer, 0);
            long sampleTime = extractor.getSampleTime();
            // The loop ends when a read fails: advance() still reports true after the last sample,
            // so the read after it is the first to see the end. The end is then queued to the
            // decoder, and both codecs are drained of the frames they still hold until the
            // encoder's end of stream is out.
            if (inputSize < 0) {
                while (!onDecodeFrame(inputBuffer.array(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                    // As below: offered again until an input slot is free.
                }
                while (!encoderEnded) {
                    onDecodeFrame(null, 0, 0, 0, 0);
                    onEncodeFrame(null, 0, 0);
                }
                return;
            } else {
                hasData = extractor.advance();
                if (verbose) {
                    Log.v("MediaCodecLib", "from file-- size:" + inputSize + ",hasdata:" + hasData);
                }
            }
            while (!onDecodeFrame(inputBuffer.array(), 0, inputSize, sampleTime, 0)) {
                // No input slot was free: offered again, the decoder's ready frames drained meanwhile.
            }
            inputBuffer.clear();
        }
    }

    public boolean init(String file, String outputfile) {
        this.outputPath = outputfile;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file);
            int trackCount = extractor.getTrackCount();
            Log.v("MediaCodecLib", "trackCount:" + trackCount);
            // With several tracks, the last AVC track and the last other track are the ones kept.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat temp = extractor.getTrackFormat(i);
                if (temp.getString(MediaFormat.KEY_MIME).equalsIgnoreCase("video/avc")) {
                    inputFormat = temp;
                    videoTrackIndex = i;
                } else {
                    otherFormat = temp;
                    otherTrackIndex = i;
                }
            }
            if (inputFormat == null) {
                throw new IOException("no video/avc track in " + file);
            }
            // The decoder's frames are copied to the encoder unscaled, so it takes their size.
            frameWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            frameHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            initEncoder();
            initDecoder();
            return true;
        }catch(IOException e){
            // Releases whatever was created before the failure.
            destory();
            return false;
        }
    }

    public void initDecoder() throws IOException {
        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
    }

    public void initEncoder() {
        encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, chooseColorFormat());
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public boolean onDecodeFrame(byte[] byteArray, int byteBufferInfoOffset, int byteBufferInfoSize, long byteBufferInfoTimeUs, int byteBufferInfoFlag) {
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        // Waits up to 100 microseconds for a free input slot. If none is free, this sample is not
        // queued and false is returned, after the ready frames are drained, for the caller to retry.
        // A null byteArray only drains.
        int inputBufferIndex = byteArray == null ? -1 : decoder.dequeueInputBuffer(100);
        if (inputBufferIndex >= 0) {
            if (verbose) {
                Log.v("MediaCodecLib", "[decode] free inputBufferIndex:" + inputBufferIndex);
            }
            ByteBuffer inputBuffer = decoderInputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(byteArray, byteBufferInfoOffset, byteBufferInfoSize);
            // Each sample is queued with its time in the file, which the decoder hands on with its
            // frame, and with its flag, which marks the end of the input.
            decoder.queueInputBuffer(inputBufferIndex, 0, byteBufferInfoSize, byteBufferInfoTimeUs, byteBufferInfoFlag);
        }

        MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
        // Drains all ready frames without waiting. Each frame is passed to the encoder before
        // release, since release hands the buffer back to the codec, with the end of stream mark.
        int outputBufferIndex = decoder.dequeueOutputBuffer(decodeInfo, 0);
        while (outputBufferIndex >= 0) {
            if (verbose) {
                Log.v("MediaCodecLib", "[decode] free outputBufferIndex:" + outputBufferIndex);
            }

            while (!onEncodeFrame(decoderOutputBuffers[outputBufferIndex], decodeInfo.presentationTimeUs, decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                // No input slot was free: offered again, the encoder's ready output written meanwhile.
            }
            decoder.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = decoder.dequeueOutputBuffer(decodeInfo, 0);
        }
        return inputBufferIndex >= 0;
    }

    public boolean onEncodeFrame(ByteBuffer srcBuf, long presentationTimeUs, int flags) {
        encoderInputBuffers = encoder.getInputBuffers();
        encoderOutputBuffers = encoder.getOutputBuffers();
        //同步编码
        //2、分配输入缓冲区，并将我们要编码的输入数据写入其中
        // As in onDecodeFrame, false is returned when no input slot was free and the frame was not
        // queued, and a null srcBuf only drains.
        int inputBufferIndex = srcBuf == null ? -1 : encoder.dequeueInputBuffer(100);//选取输入缓冲区
        if (inputBufferIndex >= 0) {
            if (verbose) {
                Log.v("MediaCodecLib", "[encode] free inputBufferIndex:" + inputBufferIndex);
            }
            ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
            inputBuffer.clear();//清空缓冲区
            // Length is taken before put(), because put() moves srcBuf's position up to its limit.
            int length = srcBuf.limit() - srcBuf.position();
            inputBuffer.put(srcBuf);
            encoder.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, flags);//将缓冲区压入编码器
        }

        //3、获取经过编码后的编码数据，并保存到文件中
        MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = encoder.dequeueOutputBuffer(encodeInfo, 0);
        while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Reported once, before the first frame: the encoder's format carries its
                // codec-specific data (SPS/PPS), which the configured format lacks.
                muxerTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                outputBufferIndex = encoder.dequeueOutputBuffer(encodeInfo, 0);
                continue;
            }
            if (verbose) {
                Log.v("MediaCodecLib", "[encode] free outputBufferIndex:" + outputBufferIndex);
            }
            //获取具体数据
            ByteBuffer outputBuf = encoderOutputBuffers[outputBufferIndex];
            if (verbose) {
                Log.v("MediaCodecLib", "write one frame.");
            }
            // Offset, size, time and flags come from encodeInfo as the encoder reported them. The
            // codec-specific data is in the track's format already, so it is no sample, nor is the
            // empty buffer that may carry the end of stream.
            if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encodeInfo.size > 0) {
                muxer.writeSampleData(muxerTrackIndex, outputBuf, encodeInfo);
            }
            encoderEnded |= (encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            encoder.releaseOutputBuffer(outputBufferIndex, false);//释放输出缓冲区，这一步一定要，否则不能编码下一帧
            outputBufferIndex = encoder.dequeueOutputBuffer(encodeInfo, 0);
        }
        return inputBufferIndex >= 0;
    }
}
