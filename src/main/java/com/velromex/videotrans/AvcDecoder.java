/*
 * Wraps an Android MediaCodec H.264 decoder that takes Annex B byte buffers and returns decoded
 * frames as raw byte arrays. A caller first calls open to create the codec and choose a color
 * format, then passes buffers to decodeOneFrame. That method splits out SPS, PPS and frame data,
 * waits for a buffer carrying both SPS and PPS before configuring and starting the codec, and then
 * hands frames to doDecode. doDecode drains ready output before queueing new input, so each call
 * returns output of earlier input, or null. close stops and releases the codec; the two YUV
 * converters share no state with the decoder.
 */
package com.velromex.videotrans;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcDecoder {
	private static final String TAG = "AvcDecoder";
	
	private static final String MODEL_SAMSUNG_NOTE3 = "SM-N9008V";
	private static final String MODEL_XIAOMI_4LTE = "MI 4LTE";
	private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video
	/**
	 * Compared against the low five bits of a NAL header byte.
	 */
	private static final int NALU_TYPE_SPS = 7;
	private static final int NALU_TYPE_PPS = 8;
	
	private MediaCodec mDecoder = null;
	/**
	 * Set only after configure and start both succeed; close checks it before calling stop.
	 */
	private boolean mIsDecoderRunning = false;
	public  int colorFormat;
	public  int vidWidth = 0;
	public  int vidHeight = 0;
	/**
	 * Latest parameter sets, stored without start codes; doDecode puts them in front of each key
	 * frame.
	 */
	private byte[] mSps = null;
	private byte[] mPps = null;
	/**
	 * Reset to false by open; set only when a buffer has a PPS followed by another NAL unit. Until
	 * then no frame is decoded.
	 */
	private boolean mGetFirstIdrFrame;
	/**
	 * Runs as a field initializer, before the constructor body, so the constructor can already
	 * test it for null.
	 */
	private  MediaCodecInfo avcMediaCodecInfo = findAvcDecoder();
	private boolean directSubmit;
	private boolean adaptivePlayback;

	private  String mMobileModel;
	
	public AvcDecoder() {

		if (avcMediaCodecInfo != null) {
			Log.i(TAG, "Selected AVC decoder: " + avcMediaCodecInfo.getName());
		} else {
			Log.w(TAG, "No AVC decoder found");
		}

		if (avcMediaCodecInfo != null) {
			directSubmit = MediaCodecHelper.decoderCanDirectSubmit(avcMediaCodecInfo.getName());
			adaptivePlayback = MediaCodecHelper.decoderSupportsAdaptivePlayback(avcMediaCodecInfo.getName());
			if (directSubmit) {
				Log.i(TAG, "Decoder " + avcMediaCodecInfo.getName() + " will use direct submit");
			}
		}
	}

	/**
	 * Polls output with no wait, then queues one input buffer and returns the last output copied
	 * out, which came from earlier input.
	 */
	private byte[] doDecode(byte[] data, boolean is_idr) {

		byte[] decodeData = null;
		try {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			// get output
			while (true) {
				// Every ready output buffer is drained; each copy replaces decodeData, so only the
				// last frame is returned.
				int decoderStatus = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
				if (decoderStatus >= 0) {
					// data avilable
					Log.i(TAG, "MediaCodec: decoder: dequeue outputBuffer index=" + decoderStatus);
					ByteBuffer buffer = mDecoder.getOutputBuffer(decoderStatus);
					decodeData = new byte[bufferInfo.size];
					buffer.get(decodeData);
					mDecoder.releaseOutputBuffer(decoderStatus, false);

					// The color format is read again after each frame and then forced to a 4:2:0
					// planar or semi-planar value.
					colorFormat = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
					fixColorFormatForSomeModel();

					continue;
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// decoder output format changed
					MediaFormat newFormat = mDecoder.getOutputFormat();
					if(newFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
						colorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
						fixColorFormatForSomeModel();
						Log.i(TAG, "MediaCodec: decoder: changed to color format=" + colorFormat);
					}
				} else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available, feed the input and leave the loop

					if (is_idr) {
						// A timeout of -1 blocks until an input buffer is free.
						int idrInputBufferIndex = mDecoder.dequeueInputBuffer(-1);
						Log.i(TAG, "MediaCodec: decoder: dequeue inputBuffer index=" + idrInputBufferIndex);
						if (idrInputBufferIndex >= 0) {

							ByteBuffer idrInputBuffer = mDecoder.getInputBuffer(idrInputBufferIndex);
							byte startCode[] = {0x00, 0x00, 0x00, 0x01};
							// For a 10-byte SPS and a 4-byte PPS, size is 22: SPS at offset 4, the
							// second start code at 14, PPS at 18.
							int size = mSps.length + mPps.length + (startCode.length * 2);
							byte[] idrInputFrameData = new byte[size];
							System.arraycopy(startCode, 0, idrInputFrameData, 0, startCode.length);
							System.arraycopy(mSps, 0, idrInputFrameData, startCode.length, mSps.length);
							System.arraycopy(startCode, 0, idrInputFrameData, (startCode.length + mSps.length), startCode.length);
							System.arraycopy(mPps, 0, idrInputFrameData, (startCode.length * 2 + mSps.length), mPps.length);

							idrInputBuffer.clear();
							idrInputBuffer.put(idrInputFrameData);

							// The parameter sets go in as a codec-config buffer of their own,
							// ahead of the key frame.
							mDecoder.queueInputBuffer(idrInputBufferIndex, 0, size, 0,
									MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_PARTIAL_FRAME);
						}
					}


					int inputBufferIndex = mDecoder.dequeueInputBuffer(-1);
					Log.i(TAG, "MediaCodec: decoder: dequeue inputBuffer index=" + inputBufferIndex);
					if (inputBufferIndex >= 0) {

						ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);

						inputBuffer.clear();
						inputBuffer.put(data);

						// Flag value 1 is MediaCodec's key-frame flag; the presentation time is
						// always 0.
						mDecoder.queueInputBuffer(inputBufferIndex, 0, data.length, 0, is_idr ? 1 : 0);
					}

					// Only this status ends the loop; any other negative status polls again.
					break;
				}
			}
		} catch (Throwable t) {
			// On any failure, whatever was drained so far (possibly null) is returned.
			t.printStackTrace();
		}

		return decodeData;
	}

	/**
	 * Safe to call repeatedly; colorFormat and mGetFirstIdrFrame keep their values until the next
	 * open.
	 */
	public synchronized void close() {
		if (mDecoder != null) {
			try {
				if (mIsDecoderRunning) {
					mIsDecoderRunning = false;
					try {
						mDecoder.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mDecoder.release();
				mDecoder = null;

				vidWidth = 0;
				vidHeight = 0;
				mSps = null;
				mPps = null;
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private MediaCodecInfo findAvcDecoder() {
		// Falls back to the first decoder for the type when no High-profile candidate is returned.
		MediaCodecInfo decoder = MediaCodecHelper.findProbableSafeDecoder("video/avc", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
		if (decoder == null) {
			decoder = MediaCodecHelper.findFirstDecoder("video/avc");
		}
		return decoder;
	}

	/**
	 * Buffers of four bytes or fewer return null and change no state.
	 */
	public synchronized byte[] decodeOneFrame(byte[] frameData) {
		byte[] decodeData = null;
		byte[] sps = null;
		byte[] pps = null;
		byte[] idr = null;
		boolean has_sps = false;
		boolean has_pps = false;
		boolean is_idr = false;

		if (frameData.length > 4) {
			int sps_begin_index = 0;
			int pps_begin_index = 0;
			int idr_begin_index = 0;
			int type;
			// A three-byte match also finds four-byte start codes: for 00 00 00 01 the match lands
			// on the second zero.
			for (int index = 0; index < frameData.length - 4; index++) {
				if (frameData[index] == 0
						&& frameData[index + 1] == 0
						&& frameData[index + 2] == 1) {
					type = frameData[index + 3] & 0x1F;
					if (type == NALU_TYPE_SPS) {
						// Begin indexes point past the start code, so stored SPS and PPS start at
						// their header byte.
						sps_begin_index = index + 3;
						has_sps = true;
						index += 3;
					}
					else if (type == NALU_TYPE_PPS) {
						if (has_sps) {
							// Walks back over zero bytes to the byte before the start code. For X
							// 00 00 00 01, index is on the second zero, the walk stops at X, and
							// +1 makes X the last byte kept.
							int sps_end_index = index;
							while (true) {
								if (frameData[sps_end_index] != 0 || sps_end_index <= 0) {
									break;
								}
								sps_end_index--;
							}
							sps_end_index += 1;
							sps = Arrays.copyOfRange(frameData, sps_begin_index, sps_end_index);
						}
						pps_begin_index = index + 3;
						has_pps = true;
						index += 3;
					}
					else {
						if (has_pps) {
							int pps_end_index = index;
							while (true) {
								if (frameData[pps_end_index] != 0 || pps_end_index <= 0) {
									break;
								}
								pps_end_index--;
							}
							pps_end_index += 1;
							pps = Arrays.copyOfRange(frameData, pps_begin_index, pps_end_index);
							// Any NAL unit that follows a PPS in the same buffer is treated as a
							// key frame, whatever its type; its slice keeps the leading zeros.
							if (index + 3 < frameData.length)
							{
								// the frame keeps its start code
								idr_begin_index = pps_end_index;
								idr = Arrays.copyOfRange(frameData, idr_begin_index, frameData.length);
								if (!mGetFirstIdrFrame)
								{
									mGetFirstIdrFrame = true;
								}
								is_idr = true;
							}
						}
						else {
							// Without a PPS earlier in this buffer, the whole buffer is passed on
							// unchanged and is_idr stays false.
							idr = frameData;
						}
						// Scanning stops at the first unit that is not SPS or PPS, so any later
						// units stay inside idr.
						break;
					}
				}
			}

			// An SPS or PPS with no following unit runs to the end of the buffer.
			if (has_sps) {
				if (sps == null) {
					sps = Arrays.copyOfRange(frameData, sps_begin_index, frameData.length);
					Log.i(TAG, "MediaCodec: decoder: find SPS send alone");
				}
			}
			if (has_pps) {
				if (pps == null) {
					pps = Arrays.copyOfRange(frameData, pps_begin_index, frameData.length);
					Log.i(TAG, "MediaCodec: decoder: find PPS send alone");
				}
			}

			if (!mIsDecoderRunning) {
				// saving sps/pps data when decoder is not running.
				if (sps != null && pps != null) {
					mSps = sps;
					mPps = pps;

					// Width and height come from static fields that parseSPS fills.
					if(AvcNaluParser.parseSPS(sps)) {
						vidWidth = AvcNaluParser.width;
						vidHeight = AvcNaluParser.height;
						// Without open, the sets are stored but nothing starts; a later buffer
						// with both sets tries again.
						if(mDecoder != null) {
							Log.i(TAG, "MediaCodec: decoder: start MediaCodec with width:" + vidWidth + ", height:" + vidHeight);
							MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, vidWidth, vidHeight);
							format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
							format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

							if (adaptivePlayback) {
								// Upper bounds of 1920x1080 are declared only when the helper
								// reports adaptive playback.
								format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
								format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1080);
							}

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// Request the maximum operating frame rate and priority for the codec. The media framework will make codec
								// speed, power, and frame drop decisions using these parameters.
								format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
							}

							fixColorFormatForSomeModel();
							Log.i(TAG, "MediaCodec: color format set to: " + colorFormat);
							format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

							try {
								// With no surface, decoded frames come back as ByteBuffers. On an
								// exception the running flag stays false, so the next buffer with
								// both sets retries.
								mDecoder.configure(format, null, null, 0);
								mDecoder.start();
								mIsDecoderRunning = true;	
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// decoder is running
				if (sps != null && pps != null) {
					// While running, only the stored sets are updated; the codec is not
					// reconfigured.
					if (!Arrays.equals(sps, mSps) || !Arrays.equals(pps, mPps)) {
						/*
						 * SPS/PPS is changed, only assign value when decoder is running.
						 */
						mSps = sps;
						mPps = pps;
					}
				}
			}

			if (mIsDecoderRunning) {
				// Frames are dropped until the first key frame has been seen since open.
				if (idr != null && mGetFirstIdrFrame) {
					decodeData = doDecode(idr, is_idr);
				}
			}
		}

		return decodeData;
	}
	
	/**
	 * Needs mDecoder to be set, as open does before calling it. The preference order is
	 * semi-planar, then planar, then 4:1:1 planar, then flexible.
	 */
	public int getSupportedColorFormat() {
		MediaCodecInfo info = mDecoder.getCodecInfo();
		MediaCodecInfo.CodecCapabilities caps =  info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		
		int[] colorFormats = caps.colorFormats;
		String str_color = "MediaCodec: supported color format: ";
		boolean semiPlanar = false;
		boolean planar = false;
		boolean yuv411Planar = false;
		
		for (int i : colorFormats) {
			str_color += i + "\t";
			if(i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar) {
				yuv411Planar = true;
			} else if(i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				semiPlanar = true;
			} else if(i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				planar = true;
			}
		}
		Log.i(TAG, str_color);
		
		if(semiPlanar) {
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		} else if(planar){
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		} else if(yuv411Planar){
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar;
		} else {
			// Before configure, fixColorFormatForSomeModel turns 4:1:1 or flexible into
			// semi-planar.
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
		}
		
		return colorFormat;
	}

	/**
	 * Closes any previous codec first. On failure it closes again and returns false, leaving
	 * mDecoder null.
	 */
	public synchronized boolean open(int width, int height) {

		close();

		boolean openSuccess = false;
		try {
			mMobileModel = Build.MODEL;
			Log.e(TAG, "Mobile model: " + mMobileModel);
			Log.d("build", "HARDWARE:" + Build.HARDWARE);

			mDecoder = MediaCodec.createDecoderByType(MIME_AVC);
			mGetFirstIdrFrame = false;
			
			getSupportedColorFormat();
			
			openSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
			close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			close();
		}

		return openSuccess;
	}

	/**
	 * Any value other than YUV420Planar or YUV420SemiPlanar becomes YUV420SemiPlanar.
	 */
	private void fixColorFormatForSomeModel() {
		if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
			&& colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		}
	}

	/**
	 * data.length must be exactly width*height*3/2, or a put overflows. For 4x4: Y is 16 bytes and
	 * each chroma plane 4. Interleaved bytes 16..23 go odd to offset 16, even to offset 20.
	 */
	public byte[] swapNV21ToI420(byte[] data, int width, int height) {
		int ySize = width*height;
		//here the uSize means U = V
		int uSize = (width*height)/4;

		byte[] output = new byte[data.length];

		// Each wrap sets position to its offset and limit to offset plus length, so puts fill only
		// that plane of output.
		ByteBuffer y_data = ByteBuffer.wrap(output, 0, ySize);
		ByteBuffer u_data = ByteBuffer.wrap(output, ySize, uSize);
		ByteBuffer v_data = ByteBuffer.wrap(output, ySize + uSize, uSize);

		y_data.put(data, 0, (ySize));
		for (int index = (ySize); index < data.length; index+=2) {
			// NV21 stores each chroma pair V then U, so the odd byte goes to the U plane.
			u_data.put(data[index+1]);
			v_data.put(data[index]);
		}

		return output;
	}

	/**
	 * For 4x4, ySize is 16 and uvSize 4. Bytes 20..23 move to 16..19, and 16..19 move to 20..23.
	 */
	private byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
		byte[] i420bytes = new byte[yv12bytes.length];
		int ySize = width*height;
		int uvSize = ySize/4;
		// Y stays, the two chroma planes change places
		System.arraycopy(yv12bytes, 0, i420bytes, 0, ySize);
		System.arraycopy(yv12bytes, ySize + uvSize, i420bytes, ySize, uvSize);
		System.arraycopy(yv12bytes, ySize, i420bytes, ySize + uvSize, uvSize);
		return i420bytes;
	}
}
