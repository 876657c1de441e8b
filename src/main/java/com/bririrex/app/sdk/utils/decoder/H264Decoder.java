/*
 * Software H.264 decoder built on the native VideoLib: each frame from AbsH264Decoder is fed to it
 * as NAL units, and every picture it outputs is copied into an RGB_565 bitmap. These bitmaps sit
 * in a pool of CACHE_SIZE CacheBitmap slots, each stamped with a display time. getShowCacheBitmap
 * returns the occupied slot with the smallest time and frees one other slot when image dropping
 * was requested. The first picture is reported to the listener along with its size. init must run
 * before decoding because it creates the native decoder and the pool.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * H264 软解码器
 */
public class H264Decoder extends AbsH264Decoder{
	private static final String TAG = "SoftH264Decoder";
	
	long startDecodeTime;
	/**
	 * Direct buffers reused across calls and replaced by larger ones when a unit or picture does
	 * not fit.
	 */
	private ByteBuffer nalBuffer = ByteBuffer.allocateDirect(102040); //the buffer to store a nal unit.
	private ByteBuffer frameBuffer = ByteBuffer.allocateDirect(40960); //the buffer to store the decoded frame.

	private VideoLib videoLib;
	
	public static final int COLOR_FORMAT_YUV420 = 0;
	public static final int COLOR_FORMAT_RGB565LE = 1;
	public static final int COLOR_FORMAT_BGR32 = 2;

	private CacheBitmap cacheBitmap = null;
	public static final int CACHE_SIZE = 10;
	public CacheBitmap[] cacheBitmapArray = new CacheBitmap[CACHE_SIZE];
	
	/**
	 * 1000000/30 in integer arithmetic is 33333 microseconds per frame.
	 */
	public static final int FRAME_DATE 	= 1000*1000/30; //按30fps算  1s/30
	public static final int DTS_DELAY 	= 50000;
	//单位：微秒 （1000微妙 ＝ 1毫秒）

	private boolean getFistIframe;
	/**
	 * Display clock in microseconds, seeded from the wall clock at the first picture; 0 means not
	 * yet seeded.
	 */
	private long baseDTS = 0;
	private long dropNum = 0L;
	
	@Override
	public void decodeEnd(int traceCount){
		// Acts only on an initialised decoder; the listener receives decodeEnd once and is then
		// detached.
		if(isInited){
			destory();
			if(mDecodeListener != null){
				mDecodeListener.decodeEnd(traceCount);
				mDecodeListener = null;
			}
			VLog.v(TAG, "soft decoder dstory.");
		}
	}
	
	/**
	 * Rewinding before the put makes the unit start at position 0; size tells the native side how
	 * many bytes are valid, since the buffer may be larger.
	 */
	private void decNalUnits(byte[] buf,int off,int end) {
		/** Decoding a NAL unit.*/

		int size = end - off;
		if (size > nalBuffer.capacity()) {
			//if the buffer is not large enough, make a new one.
			nalBuffer = ByteBuffer.allocateDirect(size);
		}

		((Buffer) nalBuffer).rewind();//重置设置缓存内部索引为0
		nalBuffer.put(buf,off,size);//NAL写到内部缓冲区
		videoLib.nalUnitsFromDirectBuffer(nalBuffer, size, 0L);
	}
	
	//I帧处理，一帧可能包含多个NAL单元
	private void handleIFrame(byte[] packet,int off,int packetEnd,int frameType) {
		// Splits the frame at 00 00 00 01 start codes, decodes each unit separately and offers a
		// picture after each one. The code at off only opens the first unit. E.g. codes at off, A,
		// B and C decode off..A, A..B and B..C; after the fourth code the rest, C..packetEnd, goes
		// as one unit. With fewer codes the last unit is decoded after the loop. packet[i] & 31 is
		// the H.264 NAL unit type and is only logged.
		int naluBegin = off;
		int channel = 0;
		int i = naluBegin;
		while (i < packetEnd) {
			if( 4 > channel && i + 3 < packetEnd && packet[i] == 0x0 && packet[i+1] == 0x0 && packet[i+2] == 0x0 && packet[i+3] == 0x1){
				channel++;
				if(i==off){//帧开头的起始码，继续搜寻下一个
					i += 4;
					if (i < packet.length) {
						int typeH264 = packet[i] & 31;
						if(DebugSwitch.verboseLog){
							Log.v(TAG, "in I Frame typeH264:" + typeH264);
						}
					}
					continue;
				}
				decNalUnits(packet, naluBegin, i);
				
				CacheBitmap bitmap = toImg(frameType);
				notifyRecFramImg(bitmap,frameType);
				
				int next = i + 4;
				if (next < packet.length) {
					int typeH264 = packet[next] & 31;
					if(DebugSwitch.verboseLog){
						Log.v(TAG, "in I Frame typeH264:" + typeH264);
					}
				}
				naluBegin = i;
				i = next;
				continue;
			}
			if(channel >=4){
				decNalUnits(packet, naluBegin, packetEnd);
				
				CacheBitmap bitmap = toImg(frameType);
				notifyRecFramImg(bitmap,frameType);
				return;
			}
			i++;
		}
		if (naluBegin < packetEnd) {
			decNalUnits(packet, naluBegin, packetEnd);
			
			CacheBitmap bitmap = toImg(frameType);
			notifyRecFramImg(bitmap,frameType);
		}
	}
	
	/**
	 * Reports only the first non-null picture after a reset, and only when a listener is set;
	 * without one isFirstFrameDecoded stays false, so toImg keeps withholding non-I pictures.
	 */
	private void notifyRecFramImg(CacheBitmap cmap){
		if(cmap != null && mDecodeListener != null && !isFirstFrameDecoded){
			isFirstFrameDecoded = true;
			isNeedDropImage = true;
			VMediaVideoFormater videoFormater = new VMediaVideoFormater();
			videoFormater.width = cmap.bitmap.getWidth();
			videoFormater.height = cmap.bitmap.getHeight();
			mDecodeListener.formatChanged(videoFormater);
			mDecodeListener.onDecodeFristFrame(cmap);
		}
	}
	private void notifyRecFramImg(CacheBitmap cmap,int frameType){
		if(cmap != null && !isFirstFrameDecoded){
			VLog.i(TAG, "notifyRecFramImg first frame = "+frameType);
		}
		notifyRecFramImg(cmap);
	}
	private CacheBitmap toImg(int frameType) {

		// Nothing is produced until the native decoder reports a finished picture.
		if (videoLib.isFrameReady()) {
			int frameSize = videoLib.getOutputByteSize();
			
			if(frameSize > frameBuffer.capacity()){
				frameBuffer = ByteBuffer.allocateDirect(frameSize);
			}
			((Buffer) frameBuffer).rewind();
					
		    long decodeResult = videoLib.decodeFrameToDirectBuffer(frameBuffer);
		    if (-1 == decodeResult) {
		    	if(DebugSwitch.verboseLog){
		    		VLog.v(TAG, "decodeFrameToDirectBuffer error.");
		    	}
		        return null;
		    }

		    if(videoLib.getFrameWidth() <= 0 || videoLib.getFrameHeight() <= 0){
		    	return null;
		    }
			// Each produced picture advances baseDTS by FRAME_DATE, even when no free slot was
			// found, and a slot's dts is that time plus DTS_DELAY. E.g. a first picture at wall
			// time T µs gets T+50000, and the next gets T+83333.
			if(0==baseDTS){
				baseDTS = (System.currentTimeMillis()*1000);
			}

			CacheBitmap cmap = getFreeCacheBitmap();

			if(cmap != null){
				if(cmap.bitmap == null || cmap.bitmap.getWidth() != videoLib.getFrameWidth()
						|| cmap.bitmap.getHeight() != videoLib.getFrameHeight()){
					cmap.bitmap = Bitmap.createBitmap(videoLib.getFrameWidth(), videoLib.getFrameHeight(), Bitmap.Config.RGB_565);
				}
				
				if (cmap.bitmap != null) {
					// Until the first picture has been reported, only I-frame pictures become
					// bitmaps.
					if(!isFirstFrameDecoded && frameType != FRAME_TYPE_I){
						VLog.i(TAG, "toImage frameType = "+frameType+", return null.");
						return null;
					}else if (!isFirstFrameDecoded && frameType == FRAME_TYPE_I){
						VLog.i(TAG, "first toImage frameType = "+frameType);
					}
					cmap.bitmap.copyPixelsFromBuffer(frameBuffer);

				} else {
					if(DebugSwitch.verboseLog){
						Log.v(TAG,"get picture faild.");
					}
					return null;
				}

				if(DebugSwitch.verboseLog){
					Log.v(TAG, "decode one picture.");
				}

				// The slot stays occupied until getShowCacheBitmap frees it as a drop or a reset
				// marks the pool free.
				cmap.isFree = false;
				validCacheBitmapNum ++;
				cmap.dts = baseDTS + DTS_DELAY;
				
				if(DebugSwitch.verboseLog){
					Log.v(TAG, "cmap.dts="+cmap.dts);
				}
			}
			
			baseDTS += FRAME_DATE;
			return cmap;
			
		}else{
			if(DebugSwitch.verboseLog){
				Log.v(TAG, "img is not ready.");
			}
			return null;
		}
	}
	
	@Override
	public void decodeFrame(int frameType, byte[] buf, int off, int len) {
		// len is an end offset, since decodeBytes passes frameOff + frame_length.
		if(DebugSwitch.verboseLog){
			startDecodeTime = System.currentTimeMillis();
		}  
		
		CacheBitmap bitmap = null;
		if(frameType == FRAME_TYPE_I){//I帧单独解析
			handleIFrame(buf,off,len,frameType);
		}else{
			decNalUnits(buf,off,len);
			bitmap = toImg(frameType);
			notifyRecFramImg(bitmap,frameType);
		}
		
		if(DebugSwitch.verboseLog){
			long t = System.currentTimeMillis() - startDecodeTime;
			Log.v(TAG, "decodeFrame time = "+t);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		this.destory();
		super.finalize();
	}

	@Override
	public void setSurface(Surface surface) {
	}

	/**
	 * Returns the first free slot in array order; a full pool raises both drop flags so frames and
	 * shown images are shed.
	 */
	public CacheBitmap getFreeCacheBitmap() {
		for (CacheBitmap cmap : cacheBitmapArray) {
			if(cmap != null && cmap.isFree){
				return cmap;
			}
		}

		isNeedDrop = true;
		isNeedDropImage = true;
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "getFree over cache.");
		}
		return null;
	}

	@Override
	public CacheBitmap getShowCacheBitmap() {
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "getShowCacheBitmap---"+System.currentTimeMillis());
		}
		CacheBitmap maxCmap = null;
		CacheBitmap beatCmap = null;
		
		// Finds the occupied slot with the smallest dts; beatCmap is the earlier minimum it
		// displaced, so it is set only when a smaller dts follows a larger one in array order.
		for (CacheBitmap cmap : cacheBitmapArray) {
			if(cmap != null && !cmap.isFree){
				if(maxCmap == null){
					maxCmap = cmap;
				}else{
					if(cmap.dts < maxCmap.dts){//寻找最小时间
						beatCmap = maxCmap;
						maxCmap = cmap;
					}
				}
			}
		}
		
		// Frees at most one image per call, and the returned slot itself is left occupied.
		if(isNeedDropImage && beatCmap != null){ //有丢帧的标记和不是最后一张图，开区间
			isNeedDropImage = false;
			beatCmap.isFree = true;
			validCacheBitmapNum --;
			if(DebugSwitch.verboseLog){
				Log.v(TAG, "drop one image.");
			}
		}
		
		// An empty pool makes the parser drop frames.
		if(maxCmap == null){
			isNeedDrop = true;//需要丢帧
			if(DebugSwitch.verboseLog){
				Log.v(TAG, "null show，dropFrameStatic:"+(++dropFrameStatic));
			}
		}else{
			if(DebugSwitch.verboseLog){
				Log.v(TAG, "one show.");
			}
		}
		
		return maxCmap;
	}

	@Override
	public synchronized void destory() {
		super.destory();
		if(!isInited)
			return;
		VLog.v(TAG, "need img drop statis:"+dropFrameStatic);
		initData();
		videoLib.nativeDecoderDestroy();
		
		if(cacheBitmap != null && cacheBitmap.bitmap != null){
			cacheBitmap.bitmap.recycle();
			cacheBitmap = null;
		}
		for (CacheBitmap cmap : cacheBitmapArray) {
			if(cmap != null && cmap.bitmap != null){
				cmap.bitmap.recycle();
				cmap.bitmap = null;
			}
		}
		
		isInited = false;
	}

	@Override
	public void resetBitmapBuff(){
		// Frees every slot but keeps the bitmaps for reuse.
		for (CacheBitmap cmap : cacheBitmapArray) {
			if(cmap != null){
				cmap.isFree = true;
			}
		}
		validCacheBitmapNum = 0;
	}
	
	
	@Override
	public void initData(){
		baseDTS = 0;
		frame_length = 0;
		dropFrameStatic = 0;
		iframeMaxSize = 32 * 1024;
		isFirstFrameDecoded = false;
		for (CacheBitmap cmap : cacheBitmapArray) {
			if(cmap != null){
				cmap.isFree = true;
			}
		}
		validCacheBitmapNum = 0;
		if(cacheBitmap != null){
			cacheBitmap.isFree = true;
		}
	}

	@Override
	public boolean isHwDecode(){
		return false;
	}
	@Override
	public void init() {
		// Returns at once when already initialised; otherwise creates the native decoder and fills
		// every pool slot with an empty CacheBitmap.
		if(isInited)
			return;
		videoLib = new VideoLib();
		videoLib.nativeDecoderInit(1);
		
		for (int i = 0; i < CACHE_SIZE; i++) {
			CacheBitmap cmap =  new CacheBitmap();
		 	cacheBitmapArray[i] = cmap;
		}
		cacheBitmap = new CacheBitmap();
		initData();
		isInited = true;
	}

}
