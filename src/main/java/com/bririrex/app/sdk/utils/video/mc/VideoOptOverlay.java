/*
 * Re-encodes a video clip through MediaCodec, drawing an optional overlay bitmap into each decoded
 * YUV frame, and muxes the result into an MP4 with audio chosen by the audio operation type.
 * start() runs setupSource on a background thread. That thread opens the extractor, decoder,
 * encoder and muxer, adds the audio tracks, then starts four pipeline threads: decode into
 * frameQueue, overlay into encodeQueue, feed the encoder, and drain it into the muxer. The threads
 * coordinate only through the two synchronized queues and volatile flags. The output thread then
 * copies audio, releases everything and reports completion.
 */
package com.bririrex.app.sdk.utils.video.mc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.video.utils.VideoUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every pipeline thread is an inner class that reads and writes these fields directly. The
 * configuration setters take effect only when called before start(), because setupSource,
 * initEncoder and setupAudioTrack read them on the setup thread.
 */
public class VideoOptOverlay {
	/**
	 * Shared by every instance; when true, each pipeline stage logs per-frame timing and state.
	 */
	public static boolean DEBUG = true;
	private final String tag = "VideoOptOverlay";
	private SamplerClip samplerClip;//包裹我们需要转换的视频资源
	private Uri outputUri;//输出目的地uri

	private List<FrameData> frameQueue;//解码后的帧数据队列
	private List<FrameData> encodeQueue;//已叠加的帧数据编码队列
	
	private MediaExtractor videoExtractor;
	private MediaCodec decoder;
	private MediaCodec encoder;
	private MediaMuxer muxer;
	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	/**
	 * Holds the source video track index while setupSource runs. drainEncoder later overwrites it
	 * with the muxer's video track index once the encoder reports its output format.
	 */
	private int videoTrackIndex = 0;
	/**
	 * Audio track inside the source video file, or -1 when the file has none; DEFAULT copies from
	 * it, and MIX falls back to it.
	 */
	private int audioTrackIndex = 0;
	private int videoWidth;
	private int videoHeight;
	private int videoMaxInputSize;
	private long videoDurationUs;
	private int videoDurationMs;
	private int rotation = 0;
	private int outputWidth;
	private int outputHeight;
	private int yuvBufferSize;//YuvDecodeOutput数据buffer的最大值
	/**
	 * Set by setOutputResolution, defaulting to 1280x720. In this code they only size the audio
	 * copy buffer and appear in logs; the encoder is configured with outputWidth and outputHeight.
	 */
	private int encodeWidth;
	private int encodeHeight;
	private int bitRate;
	private int frameRate;
	/**
	 * Muxer track indexes for the separate audio file and for the video file's own audio; both
	 * stay -1 until setupAudioTrack adds them.
	 */
	private int replaceAudioTrack;
	private int originalAudioTrack;
	private int iFrameInterval;
	private int audioOprType;//音频操作类型
	/**
	 * scaleOverlayBitmap replaces this with a scaled copy. Each FrameData keeps its own reference
	 * to whichever bitmap was current when that frame was decoded.
	 */
	private Bitmap overlayBitmap;
	/**
	 * Synchronized because setOverlayBitmap may add from the caller's thread while release()
	 * iterates on the output thread. release() also holds its lock explicitly, as iterating a
	 * synchronized list requires.
	 */
	private final List<Bitmap> retiredBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	private int progress;
	private VideoResampler.VideoResamplerListener listener;
	/**
	 * Ends DecodeThread, and lets FrameHandleThread exit once frameQueue is empty; stopCode() also
	 * sets it to abort.
	 */
	private volatile boolean decodeFinished = false;
	/**
	 * Stays true until EncodeInputThread has queued end of stream or stopped; EncodeOutputThread
	 * keeps draining while it is true.
	 */
	private volatile boolean encodeInputRunning = true;
	private volatile boolean encodeOutputPending = true;
	/**
	 * Cleared when FrameHandleThread exits. EncodeInputThread waits for this before signalling end
	 * of stream, so no overlaid frame is left behind.
	 */
	private volatile boolean frameHandleRunning = true;
	private boolean encoderEndOfStream;
	/**
	 * True once the video track is added and the muxer started; it gates the audio copy and
	 * muxer.stop().
	 */
	private boolean muxerStarted;
	private boolean bitmapScaled;
	/**
	 * Set by setOverlayBitmap and cleared after the next frame is queued, so only the first frame
	 * carrying a new overlay has its changed flag set.
	 */
	private boolean overlayChanged;
	private volatile boolean stopped;
	private boolean enabled = true;
	/**
	 * Cleared by any failure in setup, decoding, encoding or a wait. Once false, the audio copy,
	 * muxer.stop() and onComplete are skipped, and a later start() only reports an error.
	 */
	private boolean decoderSupported = true;//解码器支持
	private boolean offsetApplied;

	/**
	 * Decoder buffer arrays fetched after the decoder starts; decodeFrame refreshes outputBuffers
	 * on INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	
	private DecodeThread decodeThread;//解码线程
	private FrameHandleThread frameHandleThread;//处理解码后的数据线程
	private EncodeInputThread encodeInputThread;//输入原始帧数据到编码线程
	private EncodeOutputThread encodeOutputThread;//循环从编码器获取一帧帧的输出数据线程
	
	private int encodeInputCount;//编码器输入数量
	private int timeDataCount;
	private int frameHandledCount;

	//MediaCodec出队超时(微秒)
	int decodeTimeoutUs = 50000;
	/**
	 * Both are 50,000 µs, so each dequeueOutputBuffer call waits at most 50 ms.
	 */
	int encodeTimeoutUs = 50000;

	/**
	 * Extractor on the clip's separate audio file, opened by setupAudioTrack for REPLACE and MIX.
	 * Only release() frees it, which is why handleAudio never releases this field.
	 */
	MediaExtractor audioExtractor;
	/**
	 * Values for setAudioOprType; every switch here treats any other value like
	 * AUDIO_TYPE_DEFAULT.
	 */
	public static final int AUDIO_TYPE_DEFAULT = 0x0;//视频默认音频
	public static final int AUDIO_TYPE_MUTE = 0x1;//视频无声音频
	public static final int AUDIO_TYPE_MIX = 0x2;//新的音频和视频原音频混合
	public static final int AUDIO_TYPE_REPLACE = 0x3;//新的音频和视频原音频替换
	
	//===================统计数据==============
	int pushedFrameCount;
	/**
	 * Logged at the end; resetStats zeroes all of these except pushedFrameCount.
	 */
	int decodeFrameCount;
	long decodeCostTime;
	int encodeOutputCount;
	int encodeTimeoutCount;
	long encodeInputCostTime;
	long encodeOutputCostTime;
	
	/**
	 * -1 marks a track as absent. The bit rate is 2 × 1024 × 1024 = 2,097,152 bits per second,
	 * with a key frame every 10 seconds.
	 */
	public VideoOptOverlay() {
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		encodeWidth = 1280;
		encodeHeight = 720;
		bitRate = 2 * 1024 * 1024;
		frameRate = 30;
		replaceAudioTrack = -1;
		originalAudioTrack = -1;
		iFrameInterval = 10;
		decoderSupported = true;
		audioOprType = AUDIO_TYPE_DEFAULT;
		frameQueue = Collections.synchronizedList(new ArrayList<FrameData>());
		encodeQueue = Collections.synchronizedList(new ArrayList<FrameData>());
	}

	//跟换音频操作类型，创建相应的音频Extractor
	private MediaExtractor createAudioExtractor(SamplerClip videoClip, int audioOprType) {
		// Picks the extractor whose samples handleAudio copies. DEFAULT, and any unknown type,
		// opens a new extractor on the clip's video URI; MIX does the same but only when the clip
		// also has an audio URI. MUTE returns null, and REPLACE returns the audioExtractor field.
		// A newly opened extractor belongs to the caller.
		MediaExtractor ae = new MediaExtractor();
		
		switch (audioOprType) {
			case AUDIO_TYPE_DEFAULT:
			default:
				try {
					if (videoClip.getUri() == null) {
						return null;
					}

					ae.setDataSource(videoClip.getUri().toString());
					return ae;
				} catch (IOException e) {
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					VLog.e(tag, e.toString());
					return null;
				}
			case AUDIO_TYPE_MUTE:
				ae.release();
				return null;
			case AUDIO_TYPE_MIX:
				try {
					if (videoClip.getUri() == null || videoClip.getAudioUri() == null) {
						ae.release();
						return null;
					}
			
					ae.setDataSource(videoClip.getUri().toString());
					return ae;
				} catch (IOException e) {
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					VLog.e(tag, e.toString());
					return null;
				}
			case AUDIO_TYPE_REPLACE:
				ae.release();
				if (DEBUG) VLog.d(tag, "setupAudioExtractorForClip AUDIO_TYPE_MIX:3");
				if (videoClip.getAudioUri() == null) {
					return null;
				}
				// Returns the shared field, which remains owned by release(); it is null when
				// setupAudioTrack never opened it.
				return audioExtractor;
		}
	}
	
	/**
	 * 对overlay Bitmap做一次缩放以适应输出宽高
	 */
	private void scaleOverlayBitmap() {
		// Scales the current overlay to the decoded frame size, at most once per bitmap, so the
		// per-frame draw works on a bitmap of frame size.
		if (bitmapScaled || overlayBitmap == null) {
			return;
		}
	
		// Set before scaling, so even a throwing call is not repeated on every frame.
		bitmapScaled = true;

		try {
			overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, outputWidth, outputHeight, true);
		} catch (OutOfMemoryError e) {
			// Retries once after requesting garbage collection; a second failure is not caught
			// here.
			System.gc();
			VLog.e(tag, "OutOfMemoryError");
			overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, outputWidth, outputHeight, true);
		}
	}

	/**
	 * 解码相应数据
	 */
	private void decodeFrame(MediaCodec.BufferInfo bufferInfo, int index) {

		// Queues one input sample, then drains whatever decoded output is ready, so decoding runs
		// in lockstep on the decode thread. Each decoded buffer is copied into a new byte array,
		// trimmed to one frame and passed to queueFrame, which may block until frameQueue has
		// room.
		if (DEBUG) {
			VLog.v(tag, "decode:start");
		}
		long startD = System.currentTimeMillis();

		//将含有存储着视频数据的输入缓冲区送入解码器
		decoder.queueInputBuffer(index, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

		MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();

		long curr = System.currentTimeMillis();
		// A status code instead of an index means nothing is drained on this call; that frame
		// comes out on a later call.
		int outputBufferIndex = decoder.dequeueOutputBuffer(outputBufferInfo, decodeTimeoutUs);
		if (DEBUG) {
			VLog.v(tag, "mediaDecode.dequeueOutputBuffer wait 2 cost = " + (System.currentTimeMillis() - curr));
		}

		if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			//如果buffers有变，索引也有可能变
			if (DEBUG) {
				VLog.v(tag, "INFO_OUTPUT_BUFFERS_CHANGED");
			}
			// Indices returned after this point refer to the new array, so it must be replaced
			// before any output is read.
			outputBuffers = decoder.getOutputBuffers();
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			if (DEBUG) {
				VLog.v(tag, "New format " + decoder.getOutputFormat());
			}
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (DEBUG) {
				VLog.v(tag, "decode dequeueOutputBuffer timed out!");
			}
		} else {
			byte[] buffer = null;

			// Keeps draining while the decoder returns buffer indices; any status code ends the
			// loop.
			while (outputBufferIndex >= 0) {

				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

				buffer = new byte[outputBufferInfo.size];
				// Copying the bytes out lets the codec buffer be released at once; from here the
				// frame lives only in the Java array.
				outputBuffer.get(buffer);

				outputBuffer.clear();

				//输出数据超过一帧YUV大小时只保留末尾一帧
				if ((outputBufferInfo.size > yuvBufferSize) && (yuvBufferSize != -1)) {

					if (DEBUG) Log.v(tag, "bufferInfo.size = " +
							outputBufferInfo.size + ", offset = " + (outputBufferInfo.size - yuvBufferSize));
					offsetApplied = true;
					byte[] newBuffer = new byte[yuvBufferSize];
					System.arraycopy(buffer, outputBufferInfo.size - yuvBufferSize, newBuffer, 0, yuvBufferSize);
					buffer = newBuffer;
				} else {
					offsetApplied = false;
				}
				MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
				// End of stream is masked out so that no frame ends the encoder's input;
				// EncodeInputThread signals it separately once every frame is through.
				frameInfo.set(0, buffer.length, outputBufferInfo.presentationTimeUs,
						outputBufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				// Empty outputs, such as the final end-of-stream buffer, are not queued.
				if (buffer.length > 0) {
					queueFrame(offsetApplied ? buffer : buffer, frameInfo);
				}
				decoder.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = decoder.dequeueOutputBuffer(outputBufferInfo, decodeTimeoutUs);

				decodeFrameCount++;
			}
		}

		long cost = System.currentTimeMillis() - startD;
		if (DEBUG) {
			VLog.v(tag, "decode:end , cost = " + cost);
		}
		decodeCostTime += cost;
	}

	/**
	 * 复原音频到视频中
	 */
	private void copyAudioSamples(MediaExtractor audioExtractor, int srcTrack, int tarTrack, long totalTime) {
		// Copies compressed audio samples unchanged from the extractor into a muxer track; nothing
		// is decoded or re-encoded. It selects srcTrack, then reads, writes and advances until the
		// extractor runs dry or a sample passes totalTime.
		if (audioExtractor == null) {
			return;
		}
		if (DEBUG) {
			VLog.v(tag, "srcTrack=" + srcTrack + ",tarTrack=" + tarTrack + ",totalTime=" + totalTime);
		}
		// A missing track (-1) or a non-positive duration skips the copy entirely.
		if (srcTrack < 0 || tarTrack < 0 || totalTime <= 0) {
			if (DEBUG) {
				VLog.i(tag, "audio info is invalid!");
			}
			return;
		}
		audioExtractor.selectTrack(srcTrack);

		MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
		// One reused buffer of encodeWidth × encodeHeight bytes (921,600 with the 1280x720
		// default); each audio sample must fit in it.
		ByteBuffer audioBuffer = ByteBuffer.allocate(encodeWidth * encodeHeight);
		boolean sawEOS = false;
		while (!sawEOS) {
			audioInfo.offset = 0;
			audioInfo.size = audioExtractor.readSampleData(audioBuffer, 0);

			if (audioInfo.size < 0) {
				sawEOS = true;
				audioInfo.size = 0;
			} else {
				audioInfo.presentationTimeUs = audioExtractor.getSampleTime();
				audioInfo.flags = audioExtractor.getSampleFlags();
				muxer.writeSampleData(tarTrack, audioBuffer, audioInfo);
				audioExtractor.advance();

				// The sample is written before this check, so the first sample past totalTime is
				// still included. Example: with totalTime 10,000,000 µs and 23,220 µs samples, the
				// sample at 10,007,820 µs is written, then copying stops.
				if (audioInfo.presentationTimeUs > totalTime) {
					sawEOS = true;
					audioInfo.size = 0;
				}
			}
		}
	}

	//跟换音频操作类型，handle音频
	private void handleAudio(MediaMuxer mediaMuxer, SamplerClip videoClip) {
		// Runs on the output thread after all video is written. It fills audio tracks that
		// setupAudioTrack added before the muxer started.
		if (DEBUG) {
			VLog.d(tag, "handleAudio:audioOprType:" + audioOprType);
		}
		MediaExtractor audioExtractor = createAudioExtractor(videoClip, audioOprType);
		// A stop request skips audio; an extractor opened for this call is released, while the
		// shared field is left for release().
		if (audioExtractor == null ||stopped) {
			if (audioExtractor != null && audioExtractor != this.audioExtractor) {
				audioExtractor.release();
			}
			return;
		}

		switch (audioOprType) {
			case AUDIO_TYPE_DEFAULT:
			default:
				// The duration is multiplied by 1000 so it compares with extractor sample times,
				// which are in microseconds.
				copyAudioSamples(audioExtractor, audioTrackIndex, originalAudioTrack,
						videoClip.getVideoDuration() * 1000);
				break;
			case AUDIO_TYPE_REPLACE:
				// trackIndexes[1] is the audio track of the separate audio file; -1 makes
				// copyAudioSamples return without writing.
				copyAudioSamples(audioExtractor, trackIndexes != null ? trackIndexes[1] : -1, replaceAudioTrack,
						videoClip.getVideoDuration() * 1000);
				break;
			case AUDIO_TYPE_MUTE:
				break;
			case AUDIO_TYPE_MIX:
				if (DEBUG) VLog.d(tag, "handleAudio:AUDIO_TYPE_MIX:2");
				// Falls back to the video's own audio when no separate audio file is open;
				// otherwise only the separate file's audio is copied, into replaceAudioTrack.
				if (this.audioExtractor == null || trackIndexes == null) {
					copyAudioSamples(audioExtractor, audioTrackIndex, originalAudioTrack, videoClip.getVideoDuration() * 1000);
				}else {
					copyAudioSamples(this.audioExtractor, trackIndexes[1], replaceAudioTrack, videoClip.getVideoDuration() * 1000);
				}
				break;
		}
		if (audioExtractor != this.audioExtractor) {
			audioExtractor.release();
		}
	}

	/**
	 * Filled by setupAudioTrack from findTrackIndexes for the separate audio file, as {video,
	 * audio}; null until then.
	 */
	int[] trackIndexes;

	/**
	 * 初始化解码器
	 */
	private void initDecoder(String mimeType) {
		// Creates and starts an H.264 decoder from the source track format with no output surface,
		// so decoded frames arrive as ByteBuffers for decodeFrame to copy. Any exception reports
		// an error and clears decoderSupported, and the setup thread then releases everything and
		// stops.
		try{
			decoder = MediaCodec.createDecoderByType("video/avc");
			decoder.configure(videoFormat, null, null, 0);
			if (decoder == null) {
				if (DEBUG) {
					String log = "create mediaDecode failed";
					VLog.v(tag, log);
				}
				return;
			}
			decoder.start();
			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();
			decodeBufferInfo = new MediaCodec.BufferInfo();
		}catch(Exception e){
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		}
	}

	private MediaCodec.BufferInfo decodeBufferInfo;

	/**
	 * 初始化创建MediaExtractor和MediaFormat
	 *
	 * @param srcPath
	 *            srcPath
	 * @param dstpath
	 *            dstpath
	 */
	private void setupSource(String srcPath, String dstpath) {

		// Reads the source's tracks, size and duration, then creates the muxer, decoder, encoder
		// and muxer audio tracks in that order. Failures are reported through the listener and
		// clear decoderSupported instead of throwing.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(srcPath);
		String mimeType = null;
		try {
			// A missing metadata value makes parseInt throw NumberFormatException, an
			// IllegalArgumentException, which marks the clip unsupported; the extractor values
			// below still overwrite width and height.
			videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (IllegalArgumentException e) {
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		} catch (IllegalStateException e) {
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		}
		
		try {
			retriever.release();
			videoExtractor = new MediaExtractor();
			videoExtractor.setDataSource(srcPath);
			MediaFormat mediaFormat = null;
			// When several tracks share a type, the last one wins.
			for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
				mediaFormat = videoExtractor.getTrackFormat(i);
				mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);

				if (mimeType.startsWith("video/")) {
					videoTrackIndex = i;
					videoFormat = mediaFormat;
					VLog.v(tag, "format=" + mediaFormat);
				} else if (mimeType.startsWith("audio/")) {
					audioTrackIndex = i;
					audioFormat = mediaFormat;
				}
			}
			// Only the video track is selected, so readSampleData in feedDecoderInput returns
			// video samples only.
			videoExtractor.selectTrack(videoTrackIndex);

			videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
			videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
			videoMaxInputSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
			videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
			// rotation is fixed at 0 here, so the output size equals the source size.
			rotation = 0;
			if (rotation == 90) {
				outputWidth = videoWidth;
				outputHeight = videoHeight;
			} else if (rotation == 0) {
				outputWidth = videoWidth;
				outputHeight = videoHeight;
			}
			//YUV420一帧大小
			yuvBufferSize = (int) (outputWidth * outputHeight * 1.5);
			// Example: 12,345,678 µs becomes 12,345 ms.
			videoDurationMs = (int) (videoDurationUs / 1000);
			VLog.v (tag, "maxYuvDecodeOutputBufferSize = " + yuvBufferSize + ", videoWidth=" + videoWidth +",videoHeight=" + videoHeight+",videoMaxInputSize="
					+ videoMaxInputSize + ",videoDuration=" + videoDurationUs +",videoRotation="+ rotation);
			VLog.d("VideoOptOverlay", "dstpath:" + dstpath);
			muxer = new MediaMuxer(dstpath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			bufferInfo.presentationTimeUs = 0;
			// setupAudioTrack must follow the muxer's creation and precede the muxer start in
			// drainEncoder, because MediaMuxer accepts tracks only before start().
			initDecoder(mimeType);
			initEncoder(mimeType);
			setupAudioTrack();
		} catch (IOException e) {
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		}
	}

	/**
	 * queue a decoded frame to be processed later, waiting while the queue is full
	 *
	 * @param buffer
	 *            buffer
	 * @param bufferInfo
	 *            bufferInfo
	 */
	private void queueFrame(byte[] buffer, MediaCodec.BufferInfo bufferInfo) {
		// wait if we're queue is full
		while (frameQueue.size() > 10) {
			// Polls every 5 ms until FrameHandleThread drains the queue to 10 or fewer, so at most
			// 11 decoded frames wait in frameQueue.
			try {
				Thread.sleep(5);
			} catch (Exception e) {
				if (listener != null) {
					listener.onError(samplerClip.getUri());
				}
				decoderSupported = false;
				VLog.e(tag, e.toString());
			}
		}
		pushedFrameCount++;
		handleFrame(buffer, bufferInfo);
	}

	/**
	 * @param mediaExtractor 媒体
	 * @return 音视频分轨
	 */
	private int[] findTrackIndexes(MediaExtractor mediaExtractor) {
		// Returns {videoIndex, audioIndex}, each -1 when absent. Video matches only "video/avc",
		// audio any MIME starting with "audio", and the last match of each wins.
		int[] indexes = new int[]{-1,-1};
		for (int index = 0; index < mediaExtractor.getTrackCount(); index++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(index);
			String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
			if (mimeType != null) {
				if (mimeType.equals("video/avc")) {
					indexes[0] = index;
				} else if (mimeType.startsWith("audio")) {
					indexes[1] = index;
				}
			}
		}
		return indexes;
	}

	/**
	 * One pass of the decode thread. It blocks with no timeout for a decoder input buffer, fills
	 * it with the next video sample and passes it to decodeFrame, which queues it and drains
	 * output.
	 */
	private void feedDecoderInput() {
		if (DEBUG) {
			VLog.v(tag, "extract:" + "start ");
		}
		long time = System.currentTimeMillis();

		int inputIndex = decoder.dequeueInputBuffer(-1);
		if (inputIndex < 0) {
			VLog.v(tag, "=========== code over =======");
			return;
		}

		ByteBuffer inputBuffer = inputBuffers[inputIndex];
		inputBuffer.clear();
		int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
		// Reaching the end queues end of stream, drains the decoder and sets decodeFinished.
		if (sampleSize < 0) {
			VLog.v(tag, "extract Over return");
			MediaCodec.BufferInfo eosInfo = new MediaCodec.BufferInfo();
			eosInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			decodeFrame(eosInfo, inputIndex);
			decodeFinished = true;
			return;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		bufferInfo.offset = 0;
		bufferInfo.size = sampleSize;
		bufferInfo.flags = videoExtractor.getSampleFlags();
		bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
		decodeFrame(bufferInfo, inputIndex);
		// Advancing after the sample is queued makes the next pass read the following sample.
		videoExtractor.advance();
		if (DEBUG) {
			String log = "extract:end, cost " + (System.currentTimeMillis() - time);
			VLog.v(tag, log);
		}
	}

	/**
	 * 初始化编码器
	 */
	private void initEncoder(String mimeType) {
		// Configures an H.264 encoder that takes YUV420 semi-planar input at the source size,
		// using the bit rate, frame rate and key-frame interval from the setters. Failure reports
		// an error and clears decoderSupported.
		String log;
		try{
			MediaFormat mEncoderFormat = MediaFormat.createVideoFormat("video/avc", outputWidth, outputHeight);
			mEncoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			mEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			mEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

			if (DEBUG) {
				log = "initMediaEncode mBitRate = " +
						bitRate + ", mFrameRate = " + frameRate + ", mIFrameInterval = " + iFrameInterval + " " +
						"mWidth=" + encodeWidth + " mHeight=" + encodeHeight;
				VLog.v(tag, log);
			}
			encoder = MediaCodec.createEncoderByType("video/avc");
			encoder.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}catch(Exception e){
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		}
		// encoder stays null when creation threw, and then start() is skipped.
		if (encoder == null) {
			if (DEBUG) {
				log = "create mediaEncode failed";
				VLog.v(tag, log);
			}
			return;
		}
		try{
			encoder.start();
		}catch(Exception e){
			if (listener != null) {
				listener.onError(samplerClip.getUri());
			}
			decoderSupported = false;
			VLog.e(tag, e.toString());
		}

	}

	/**
	 * 处理一帧解码数据：更新进度并加入帧队列
	 *
	 * @param buffer
	 *            buffer
	 * @param bufferInfo
	 *            bufferInfo
	 */
	private void handleFrame(byte[] buffer, MediaCodec.BufferInfo bufferInfo) {
		// Runs on the decode thread for each decoded frame. It ensures the overlay is scaled,
		// reports progress, and appends a FrameData holding the bytes, timing and current overlay;
		// takeFrameData on FrameHandleThread draws the overlay later.
		long currentTime = System.currentTimeMillis();

		scaleOverlayBitmap();
		Bitmap bitmap = overlayBitmap;
		if (bitmap == null) {
			bitmapScaled = false;
			if (DEBUG) VLog.d(tag, "bitmap == null");
		}else{
			if (DEBUG) VLog.d(tag, "bitmap:" +bitmap.toString());
		}

		if (DEBUG) {
			VLog.v(tag, "handleFrame wait to deal bitmap " + " , cost " + (System.currentTimeMillis() - currentTime));
		}

		long progressTime = System.currentTimeMillis();
		// A percentage, computed as timestamp µs / (duration ms × 10). Example: 5,000,000 µs into
		// a 10,000 ms clip gives 5,000,000 / 100,000 = 50.
		progress = (int) (bufferInfo.presentationTimeUs /(videoDurationMs * 10L));

		if (DEBUG) {
			VLog.d(tag, "handleFrame mProgress:" + progress);
		}
		if (listener != null) {
			if (DEBUG) {
				VLog.d(tag, "mListener != null:");
			}
			// Passes the timestamp in milliseconds and the duration in whole seconds.
			listener.onPorgressDetail(samplerClip.getUri(), progress, bufferInfo.presentationTimeUs / 1000, videoDurationMs / 1000);
		}

		if (DEBUG) {
			VLog.v(tag, "handleFrame wait to onProgress , cost " + (System.currentTimeMillis() - progressTime));
		}

		long addTime = System.currentTimeMillis();

		// The bitmap reference is captured now, so a later overlay change affects only frames
		// decoded after it.
		frameQueue.add(new FrameData(bufferInfo, bitmap, overlayChanged, buffer));
		timeDataCount++;
		if (DEBUG) {
			VLog.v(tag, "timeDataContainer wait to add , cost " + (System.currentTimeMillis() - addTime));
		}
		overlayChanged = false;
		if (DEBUG) {
			VLog.v(tag, "handleFrameData:end " + (System.currentTimeMillis() - currentTime));
		}
	}

	/**
	 * get frame data to process, with the overlay bitmap drawn onto it
	 *
	 * @return frame data, or null if the queue is empty
	 */
	private FrameData takeFrameData() {

		// Runs on FrameHandleThread. It removes the oldest decoded frame and draws its overlay
		// into the frame bytes with VideoUtil.overlayFrame, passing the changed flag; it returns
		// null when the queue is empty.
		long currentTime = System.currentTimeMillis();
		if (frameQueue.isEmpty()) {
			VLog.v(tag, "getFrameData timeDataContainer.isEmpty(), return null.");
			return null;
		}
		FrameData frameData = frameQueue.remove(0);
		// copy() is a shallow clone, so the data array is shared and the overlay is drawn into the
		// very bytes that were decoded.
		frameData = frameData.copy();

		if (DEBUG) {
			VLog.v(tag, "getFrameData wait to clone" + ", cost = " + (System.currentTimeMillis() - currentTime));
		}
		if (frameData != null && frameData.bitmap != null) {
			VideoUtil.overlayFrame(frameData.data, frameData.bitmap, frameData.changed);
		}
		if (DEBUG) {
			VLog.v(tag, "getFrameData wait to overlayFrame" + ", cost = " + (System.currentTimeMillis() - currentTime));
		}
		return frameData;
	}

	/**
	 * fill encoder input buffer with YUV data
	 */
	private void feedEncoderInput() {

				// Runs on EncodeInputThread only when encodeQueue is non-empty, and that thread
				// alone removes from it, so remove(0) finds an element. It blocks with no timeout
				// for an encoder input buffer and copies the whole frame in with its decoded
				// timestamp.
				if (DEBUG) {
					VLog.v(tag, "encodeInput____:start");
				}
				long time = System.currentTimeMillis();
				FrameData frameData = encodeQueue.remove(0);
				frameData = frameData.copy();
				if (frameData == null) {
					if (DEBUG) {
						VLog.v(tag, "encode frame == null ");
					}
					return;
				}

				byte[] dataFrame = frameData.data;

				int inputIndex = encoder.dequeueInputBuffer(-1);
				if (inputIndex < 0) {
					String log = "dequeueInputBuffer return inputIndex " + inputIndex + ",then break";
					if (DEBUG) {
						VLog.v(tag, log);
					}
					encoder.signalEndOfInputStream();
				}

				ByteBuffer inputBuffer = encoder.getInputBuffers()[inputIndex];

				inputBuffer.clear();
				// The frame must fit in the input buffer; otherwise put throws, and the thread's
				// catch ends the conversion.
				inputBuffer.put(dataFrame);

				inputBuffer.limit(frameData.info.size);

				// The flags never carry end of stream, since decodeFrame masked it out.
				encoder.queueInputBuffer(inputIndex, 0, dataFrame.length, frameData.info.presentationTimeUs, frameData.info.flags);

				encodeInputCount++;

				long cost = System.currentTimeMillis() - time;
				if (DEBUG) {
					String log = "encodeInput____:end";
					VLog.v(tag, log + ", cost = " + cost);
				}
				this.encodeInputCostTime += cost;
			}

	/**
	 * 从编码器读取数据并写入Muxer
	 *
	 * @return 是否取到了编码输出
	 */
	private boolean drainEncoder() {
		// Runs on EncodeOutputThread. It makes at most two dequeue attempts of up to 50 ms each;
		// on an index, it writes every ready encoded buffer to the muxer. It returns true when at
		// least one buffer was taken.
		if (DEBUG) {
			VLog.v(tag, "encodeOutput____:start");
		}
		long time = System.currentTimeMillis();

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		boolean isOutputDone = false;

		int dequeueOutputBufferTime = 0;
		while (!isOutputDone && dequeueOutputBufferTime < 2) {
			long currentTime = System.currentTimeMillis();
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, encodeTimeoutUs);

			if (DEBUG) {
				VLog.v(tag, "mediaEncode dequeueOutputBuffer wati to cost = " + (System.currentTimeMillis() - currentTime));
			}

			dequeueOutputBufferTime++;
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				if (DEBUG) {
					VLog.v(tag, "encode dequeueOutputBuffer timed out!");
				}
				encodeTimeoutCount++;
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = encoder.getOutputFormat();
				newFormat.setInteger("rotation-degrees", rotation);
				if (DEBUG) {
					VLog.v(tag, "mediaEncode____ find New format " + newFormat);
				}
				// The encoder's actual output format arrives only here, so the video track is
				// added and the muxer started now. The audio tracks were added earlier, because
				// none can be added after start().
				videoTrackIndex = muxer.addTrack(newFormat);
				muxer.start();
				muxerStarted = true;
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if (DEBUG) {
					VLog.v(tag, "INFO_OUTPUT_BUFFERS_CHANGED");
				}
			} else {
				// 取出当前所有可用的编码输出
				while (encoderStatus >= 0) {
					ByteBuffer encodedData = encoder.getOutputBuffers()[encoderStatus];
					VLog.v(tag, "bufferInfo.offset = " + bufferInfo.offset + ", size = " + bufferInfo.size);

					// End of stream may come on a buffer that holds data, so the flag is recorded
					// and the data still written.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						encoderEndOfStream = true;
					}
					if (bufferInfo.size != 0) {
						muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
					}

					encodeOutputCount++;
					// Release the buffer, so it can be used in the future
					encoder.releaseOutputBuffer(encoderStatus, false);
					encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, encodeTimeoutUs);
					isOutputDone = true;
				}
			}

			if (DEBUG) {
				VLog.v(tag, "encode outputIndex = " + encoderStatus + ", isOutputDone = " + isOutputDone
						+ ", encodeOutputTotalNum = " + encodeOutputCount
						+ ", encodeInputTotalNum = " + encodeInputCount
						+ ", timeDataTotalNum = " + timeDataCount
						+ ", frameHandleDataTotalNum = " + frameHandledCount
						+ ", dequeueOutputBufferTime = " + dequeueOutputBufferTime);
			}
		}

		long cost = System.currentTimeMillis() - time;
		if (DEBUG) {
			String log = "encodeOutput____:end";
			VLog.v(tag, log + ", cost = " + cost);
		}
		this.encodeOutputCostTime += cost;
		return isOutputDone;
	}

	/**
	 * 按音频操作类型设置音频音轨
	 * <p>
	 * 得到音频的MediaFormat，在MediaMuxer中添加音频轨
	 */
	private void setupAudioTrack() {

		//接下来把音频通道写入新文件
		switch (audioOprType) {
			// Adds muxer audio tracks before the muxer starts. DEFAULT adds the video's own audio
			// track if there is one. REPLACE opens the clip's audio file and adds its audio track
			// with the video duration. MUTE adds nothing, and MIX adds both when present.
			case AUDIO_TYPE_DEFAULT:
			default:
				if (audioTrackIndex >= 0) {
					MediaFormat outMediaFormat = videoExtractor.getTrackFormat(audioTrackIndex);
					originalAudioTrack = muxer.addTrack(outMediaFormat);
				}
				break;
			case AUDIO_TYPE_REPLACE:
				try {
					if (samplerClip.getAudioUri() != null) {
						audioExtractor = new MediaExtractor();
						audioExtractor.setDataSource(samplerClip.getAudioUri().toString());
						trackIndexes = findTrackIndexes(audioExtractor);
						int trackAudio = trackIndexes[1];
						if (trackIndexes[1] >= 0) {
							MediaFormat format = audioExtractor.getTrackFormat(trackAudio);
							format.setLong(MediaFormat.KEY_DURATION, samplerClip.getVideoDuration() * 1000);
							replaceAudioTrack = muxer.addTrack(format);
						}
					}
				} catch (IOException e) {
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					VLog.e(tag, e.toString());
				}
				break;
			case AUDIO_TYPE_MUTE:
				break;
			case AUDIO_TYPE_MIX:
				try {
					if (audioTrackIndex >= 0) {
						MediaFormat outMediaFormat = videoExtractor.getTrackFormat(audioTrackIndex);
						originalAudioTrack = muxer.addTrack(outMediaFormat);
					}
					if (samplerClip.getAudioUri() != null) {
						audioExtractor = new MediaExtractor();
						audioExtractor.setDataSource(samplerClip.getAudioUri().toString());
						trackIndexes = findTrackIndexes(audioExtractor);
						// An audio file without an audio track is released and the field nulled,
						// so handleAudio falls back to the video's own audio.
						if (trackIndexes[1] < 0) {
							audioExtractor.release();
							audioExtractor = null;
						} else {
							replaceAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(trackIndexes[1]));
						}
					} else {
						break;
					}
				} catch (IOException e) {
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					VLog.e(tag, e.toString());
				}
				break;
		}
	}

	/**
	 * Must be set before start(); every listener callback passes this clip's URI.
	 */
	public void addSamplerClip(SamplerClip clip) {
		samplerClip = clip;
	}
	
	/**
	 * True after stopCode(), or once a failed setup or the output thread has released resources;
	 * start() clears it.
	 */
	public boolean isStoped() {
		return stopped;
	}
	
	/**
	 * Called by EncodeOutputThread after release(), only when no stage flagged a failure.
	 */
	public void onComplete() {
		if (listener != null) {
			listener.onFinish(samplerClip.getUri());
		}
	}

	/**
	 * 释放资源
	 */
	public void release() {

		// Called once at the end by the output thread, or by the setup thread when setup failed.
		// The current overlayBitmap is not recycled here; only replaced ones are.
		VLog.d(tag, "release()");

		if (videoExtractor != null) {
			videoExtractor.release();
		}
		if (decoder != null) {
			decoder.release();
		}
		if (encoder != null) {
			encoder.release();
		}
		if(audioExtractor != null) {
			audioExtractor.release();
		}
		synchronized (retiredBitmaps) {
			for (Bitmap retired : retiredBitmaps) {
				if (!retired.isRecycled()) {
					retired.recycle();
				}
			}
			retiredBitmaps.clear();
		}

		// The muxer is stopped only when it was started and no failure was flagged; it is always
		// released.
		if (muxer != null) {
			if (decoderSupported && muxerStarted) {
				muxer.stop();
			}
			muxer.release();
		}
	}

	/**
	 * Returns a new bitmap rotated by angle degrees, leaving the input untouched. At 90 or 270
	 * degrees the size swaps, so 200x100 becomes 100x200.
	 */
	public Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		//旋转图片 动作
		Matrix matrix = new Matrix();;
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap .getHeight(), matrix, true);
	}

	/**
	 * set audio oper type
	 * @param audioOprType
	 */
	public void setAudioOprType(int audioOprType) {
		// setupAudioTrack reads it on the setup thread and handleAudio reads it again, so it
		// should not change after start().
		this.audioOprType = audioOprType;
	}

	/**
	 * Sets the output path for the overlapped output clip
	 * @param path uri of output file
	 */
	public void setOutput(Uri path) {
		// Only the path part is used when start() creates the muxer.
		outputUri = path;
	}

	/**
	 * Sets the overlapped bit rate of the intermediate video
	 *
	 * @param bitRate bit rate of the intermediate video
	 */
	public void setOutputBitRate(int bitRate) {
		// Bits per second, read once by initEncoder.
		this.bitRate = bitRate;
	}

	/**
	 * Sets the overlapped frame rate of the intermediate video
	 *
	 * @param frameRate frame rate of the intermediate video
	 */
	public void setOutputFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Sets the overlapped I frame rate of the intermediate video
	 *
	 * @param iFrameInterval rate of I-frame occurrence in number of seconds
	 */
	public void setOutputIFrameInterval(int iFrameInterval) {
		// Seconds between key frames; the default 10 at 30 fps gives one key frame every 300
		// frames.
		this.iFrameInterval = iFrameInterval;
	}

	/**
	 * Sets the output resolution of the intermediate video
	 *
	 * @param width width of the intermediate video as measured in pixels
	 * @param height height of the intermediate video as measured in pixels
	 */
	public void setOutputResolution(int width, int height) {
		// Only warns. For example, 1920x1080 warns because 1080 % 16 = 8, while 1280x720 passes.
		if (width % 16 != 0 || height % 16 != 0) {
			VLog.w(tag, "WARNING: width or height not multiple of 16");
		}
		
		encodeWidth = width;
		encodeHeight = height;
	}

	/**
	 * 添加水印Bitmap<br/>
	 */
	public void setOverlayBitmap(Bitmap changedBitmap) {
		// May be called during conversion; frames decoded after this call carry the new bitmap,
		// which is scaled on first use.
		bitmapScaled = false;
		overlayChanged = true;
		// The previous bitmap is recycled in release(), since queued frames may still draw it.
		if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
			retiredBitmaps.add(overlayBitmap);
		}
		overlayBitmap = changedBitmap;
	}
	
	
	/**
	 * Returns at once, with setup and all four pipeline threads running in the background. If
	 * decoderSupported was already cleared, it only reports an error.
	 */
	public void start(VideoResampler.VideoResamplerListener listener) {
		stopped = false;
		this.listener = listener;
		if (!decoderSupported) {
			if (this.listener != null) {
				this.listener.onError(samplerClip.getUri());
			}
			VLog.v(tag, "isSupportMdecode false");
			return;
		}
		
		if (this.listener != null) {
			this.listener.onStart(samplerClip.getUri());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On failure the setup thread releases everything and marks the instance stopped
				// without starting the pipeline.
				setupSource(samplerClip.getUri().getPath(), outputUri.getPath());
				if (!decoderSupported) {
					release();
					stopped = true;
					return;
				}
				resetStats();
				//开始解码线程
				decodeThread = new DecodeThread();
				// The queues and flags coordinate the four threads, not the order in which they
				// start.
				decodeThread.start();
				frameHandleThread = new FrameHandleThread();
				frameHandleThread.start();
				//编码输入、输出线程
				encodeInputThread = new EncodeInputThread();
				encodeInputThread.start();
				encodeOutputThread = new EncodeOutputThread();
				encodeOutputThread.start();
			}
		}).start();
	}
	private void resetStats() {
		decodeFrameCount = 0;
		decodeCostTime = 0l;
		encodeOutputCount = 0;
		encodeTimeoutCount = 0;
		encodeInputCostTime = 0l;
		encodeOutputCostTime = 0l;
	}
	
	/**
	 * Requests an abort. decodeFinished ends decoding and lets frame handling exit once its queue
	 * empties. Clearing the input and pending flags, with stopped set, makes the output thread
	 * exit after one more drain, so queued frames are not encoded.
	 */
	public void stopCode() {
		decodeFinished = true;
		encodeInputRunning = false;
		stopped = true;
		encodeOutputPending = false;
	}
	
	/**
	 * One decoded frame moving through the queues: its timing info, the overlay to draw, whether
	 * that overlay is new, and the YUV bytes.
	 */
	class FrameData implements Cloneable{
		FrameData(MediaCodec.BufferInfo bufferInfo, Bitmap bitmap,
				  boolean overlayChanged, byte[] buffer) {
			info = bufferInfo;
			this.bitmap = bitmap;
			changed = overlayChanged;
			data = buffer;
		}

		MediaCodec.BufferInfo info;
		Bitmap bitmap;
		boolean changed;
		byte[] data;

		/**
		 * A shallow clone that shares info, bitmap and data with the original. Because the class
		 * is Cloneable, super.clone does not throw, so null is not returned in practice.
		 */
		protected FrameData copy() {
			FrameData o = null;
			try {
				o = (FrameData) super.clone();
			} catch (CloneNotSupportedException e) {
				VLog.e(tag, e.toString());
			}
			return o;
		}

		@Override
		protected Object clone() {
			return copy();
		}
	}
	
	//=======================================
	//          内嵌类
	//=======================================
	private class DecodeThread extends Thread {

		/**
		 * Repeats feedDecoderInput until end of stream or a stop. An exception reports an error,
		 * clears decoderSupported and calls stopCode, which also ends the other threads.
		 */
		@Override
		public void run() {
			decodeFinished = false;
			while (!decodeFinished) {
				try{
					feedDecoderInput();
				}catch(Exception e){
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					decoderSupported = false;
					VLog.v(tag, e.toString());
					stopCode();
				}
			}

		}
	}

	/**
	 * Feeds frames from encodeQueue into the encoder, polling every 10 ms while idle.
	 */
	private class EncodeInputThread extends Thread {

		@Override
		public void run() {
			encodeInputRunning = true;
			while (encodeInputRunning) {
				if (!encodeQueue.isEmpty()) {
					try{
						feedEncoderInput();
					}catch(Exception e){
						if (listener != null) {
							listener.onError(samplerClip.getUri());
						}
						decoderSupported = false;
						VLog.v(tag, e.toString());
						stopCode();
					}

				} else if (decodeFinished && !frameHandleRunning) {
					// End of stream goes in as an empty buffer only after encodeQueue is empty,
					// decoding is done and FrameHandleThread has exited, so every frame is encoded
					// first.
					try{
						encoder.queueInputBuffer(encoder.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}catch(Exception e){
						VLog.v(tag, e.toString());
						stopCode();
					}
					// Clearing this lets EncodeOutputThread end once the encoder reports end of
					// stream.
					encodeInputRunning = false;
					break;
				} else {
					try{
						Thread.sleep(10);
					}catch(InterruptedException e){
						if (listener != null) {
							listener.onError(samplerClip.getUri());
						}
						decoderSupported = false;
						VLog.v(tag, e.toString());
					}


				}

			}
			encodeInputRunning = false;
		}
	}

	/**
	 * Drains the encoder into the muxer, then finishes on the same thread: audio copy, release,
	 * the stopped flag and the completion callback, in that order.
	 */
	private class EncodeOutputThread extends Thread {

		@Override
		public void run() {
			// Draining continues after input stops. Once the encoder reports end of stream or a
			// stop is requested, pending is cleared at the top of a pass and set again only if
			// drainEncoder() wrote output, so the loop ends on the first pass that gets nothing.
			while (encodeInputRunning || encodeOutputPending) {

				if (!encodeInputRunning && (encoderEndOfStream || stopped)) {
					encodeOutputPending = false;
				}
				try{
					if (drainEncoder()) {
						encodeOutputPending = true;
					}
				}catch(Exception e){
					if (listener != null) {
						listener.onError(samplerClip.getUri());
					}
					decoderSupported = false;
					VLog.v(tag, e.toString());
					stopCode();
				}

			}
			VLog.v(tag, "EncodeOutputRunnable break;");
			if (muxer != null) {
				if(DEBUG){
					VLog.d(tag, muxer.toString());
				}

			}
			//step1handleAudio
			if (decoderSupported && muxerStarted) {
				// Audio is written after all video and before release(), which stops the muxer.
				handleAudio(muxer, samplerClip);
		}
			release();
			// Set only after release(), so on this path isStoped() returning true means resources
			// are freed.
			stopped = true;

			//step2 update view
			if(decoderSupported) {
				onComplete();
			}

			if (DEBUG) {
				String log = "decodeFrameNum = " + decodeFrameCount + ", decodeCostTotalTime = " +
						(decodeCostTime / 1000) + "s, , encodeOutputTotalNum = " + encodeOutputCount
						+ ", timeDataTotalNum = " + timeDataCount
						+ ", frameHandleDataTotalNum = " + frameHandledCount
						+ ", encodeFrameTimeOutNum = " + encodeTimeoutCount
						+ ", encodeInputCostTotalTime = " + (encodeInputCostTime / 1000) +
						"s, encodeOutputCostTotalTime = " + (encodeOutputCostTime / 1000);
				VLog.v(tag, log);
			}
		}
	}

	/**
	 * Moves frames from frameQueue to encodeQueue, drawing each overlay, and polls every 10 ms
	 * while idle. It exits only once decoding is done and frameQueue is empty; clearing
	 * frameHandleRunning then lets EncodeInputThread send end of stream.
	 */
	private class FrameHandleThread extends Thread {

		@Override
		public void run() {
			while (frameHandleRunning) {

				if (DEBUG) {
					String log = "FrameHandleRunnable timeDataContainer.siae = " + frameQueue.size() + ", decodeOver = " + decodeFinished;
					VLog.v(tag, log);
				}

				if (!frameQueue.isEmpty()) {
					FrameData frameData = takeFrameData();
					if (frameData != null) {
						encodeQueue.add(frameData);
						frameHandledCount++;
					} else {
						if (DEBUG) {
							VLog.v(tag, "drop frame data; ");
						}
					}
				} else if (decodeFinished) {
					VLog.v(tag, "frameHandling 1 = false; break");
					frameHandleRunning = false;
					break;
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						if (listener != null) {
							listener.onError(samplerClip.getUri());
						}
						VLog.v(tag, e.toString());
						stopCode();
					}
				}
			}
			VLog.v(tag, "frameHandling 2 = false;");
			frameHandleRunning = false;
		}
	}
}
