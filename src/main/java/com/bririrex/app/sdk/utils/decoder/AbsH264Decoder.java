/*
 * Reassembles a byte stream of framed H.264 packets and hands each complete frame to a subclass's
 * decodeFrame. A producer thread pushes chunks into recvBuf through add2buffer, and it waits on
 * lock while that buffer is full. decode or decodeBytes drains recvBuf into decodeBuf under the
 * same lock and then notifies the producer. decodeBytes scans decodeBuf for 8-byte headers, skips
 * frames by type and drop flags, and moves any unparsed tail to the front of decodeBuf for the
 * next call. Debug switches turn on stream dumps to rotating files and a per-second decode and
 * drop counter.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.os.Environment;
import android.util.Log;

import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;

/**
 * H264 解码器，支持软解和硬解
 */
public abstract class AbsH264Decoder implements IDecoder {
	private static final String TAG = "AbsH264Decoder";
	/**
	 * Ceiling used both to reject a header's frame length and to stop buffer growth in
	 * getBufferSize.
	 */
	private static int MAX_BUFFER = 5 * 1024 * 1024;
	
	protected IDecoderListener mDecodeListener;
	/**
	 * Header layout: bytes 0-2 are the marker 0x0a 0x0b 0x0c, byte 3 is the frame type, and bytes
	 * 4-7 hold a big-endian payload length, so the payload starts at HEAD_LENGTH.
	 */
	public static final int HEAD_DATA_LEGTH_OFFSET = 4;
	public static final int HEAD_LENGTH = 8;
	public static final int FRAME_TYPE_I = 0;
	
	private static final char[] HEX_CHAR = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * The counter timer started in decodeBytes logs these and zeroes them every second.
     */
    private int decodeNum, dropNum; // 主要用于检测时统计解码的帧和丢的帧
    private VTimer countDropFrameTimer;
    
	/**
	 * Emits two lowercase hex digits per byte, high nibble first; e.g. {0x1f, (byte)0xa0} gives
	 * "1fa0".
	 */
	public static String bytesToHex(byte[] bArray) {
		char[] buf = new char[bArray.length * 2];
		int index = 0;
		for (byte b : bArray) {
			buf[index++] = HEX_CHAR[b >>> 4 & 0x0f];
			buf[index++] = HEX_CHAR[b & 0x0f];
		}
		return new String(buf);
	} 
	
	public void initData(){}
	public void resetBitmapBuff(){}
	@Override
	public abstract boolean isHwDecode();
	
	/**
	 * Big-endian and the inverse of longToBytes; reads exactly the first 8 bytes, so extra bytes
	 * are ignored and a shorter array throws.
	 */
	public static long bytesToLong(byte[] b) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}
	
	/**
	 * Writes the most significant byte first; e.g. 0x0102 becomes {0,0,0,0,0,0,1,2}.
	 */
	public static byte[] longToBytes(long val) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			int offset = 64 - (i + 1) * 8;
			b[i] = (byte) ((val >> offset) & 0xff);
		}
		return b;
	}
	
	private byte[] decodeBuf = new byte[1024 * 128];
	/**
	 * recvBuf is shared with the producer thread and guarded by lock; decodeBuf is filled from it
	 * under that lock and otherwise parsed by the decoding thread.
	 */
	private byte[] recvBuf = new byte[1024 * 64];
	/**
	 * Threshold for the unparsed backlog after a non-I frame; beyond it isNeedDrop is set.
	 * getBufferSize overwrites it with a large frame's size.
	 */
	public int iframeMaxSize = 32 * 1024;
	protected int decodePos = 0;
	protected volatile int recvPos = 0;
	
	protected boolean isNeedDrop = false;
	public boolean isNeedDropImage = false;
	public int refrshBitmapSlowNum = 0;

	private FileOutputStream fos;
	private File saveFile;
	
	private static final String PREVIEW_SAVE_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ddpFile/";
	
	private Object lock = new Object();
	/**
	 * Length of the frame whose header was read but whose payload had not fully arrived;
	 * decodeBytes returns early until at least this much plus a header is buffered.
	 */
	protected int frame_length = 0;
	private long cameraFrameTime = -1, curTime = -1;
	
	public boolean isInited = false;
	protected int dropFrameStatic = 0;
	protected boolean isFirstFrameDecoded = false;
	protected boolean isFirstIFrameCome = false;
	public int validCacheBitmapNum = -1;

	/**
	 * Doubles buffSize until it reaches length, but stops once four times the size would reach
	 * MAX_BUFFER. E.g. length 100000 from 32768 gives 65536, then 131072, which is returned. The
	 * largest possible result is 2097152.
	 */
	private int getBufferSize(int length,int buffSize){
		iframeMaxSize = length;
		while (buffSize < length) {
			if((buffSize * 4) >= MAX_BUFFER){
				break;
			}
			buffSize *= 2;
		}
		return buffSize;
	}


	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss.SSS", Locale.getDefault());
	@Override
	public void add2buffer(byte[] buf, int bufLen) {
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "add2buffer begin--wait lock -->");
		}

		synchronized (lock) {
			// When recvPos is 0 no drain can make room, so the buffer is replaced by one just big
			// enough. Otherwise the producer sets isNeedDrop and sleeps until decodeBytes empties
			// recvBuf and notifies.
			while ((recvPos + bufLen) >= recvBuf.length) {
				if (recvPos == 0) {
					recvBuf = new byte[bufLen + 1];
					break;
				}
				if(DebugSwitch.verboseLog){
					Log.v(TAG, "sectmpBuf is full:" + (recvPos + bufLen));
				}
				try {
					isNeedDrop = true;
					lock.wait();//等待解码完成。。
				} catch (InterruptedException e) {
					// Restores the interrupt flag and discards this chunk.
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			System.arraycopy(buf, 0, recvBuf, recvPos, bufLen);
			recvPos += bufLen;
		}
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "add2buffer--own lock....");
		}
	}
	
	@Override
	public void decode() {
		// recvPos is volatile, so this unlocked check sees the producer's latest count; the copy
		// itself happens under lock inside decodeBytes.
		if(recvPos > 0){
			decodeBytes(recvBuf, recvPos, null);
		}
	}
	public void setDecoderListener(IDecoderListener listener){
		mDecodeListener = listener;
	}
	private int fileNum = 1;
	private String fileName = "previewSaveFile";
	/**
	 * Rolls over to a new numbered file once the current one passes 10 MB; from file 11 on, the
	 * file ten numbers back is deleted, keeping at most ten dumps.
	 */
	private void getSaveFile(){
		if(saveFile == null){
			newSaveFile(PREVIEW_SAVE_FILE+fileName+fileNum+".h264");
		}else{
			if(saveFile.length() > 1024*1024*10){
				fileNum ++;
				if(fileNum > 10){
					String delFileName = PREVIEW_SAVE_FILE+fileName+(fileNum-10)+".h264"; 
					File delfile = new File(delFileName);
					delfile.delete();
				}
				newSaveFile(PREVIEW_SAVE_FILE+fileName+fileNum+".h264");
			}
		}
	}
	/**
	 * Deletes any existing file of that name so each dump starts empty, then closes the previous
	 * stream before opening the new one.
	 */
	private void newSaveFile(String fileName){
		VLog.v(TAG, "newSaveFile:"+fileName);
		FileUtils.createIfNoExists(PREVIEW_SAVE_FILE);
		saveFile = new File(fileName);
		if (saveFile.exists()){
			saveFile.delete();
		}
		saveFile = new File(fileName);
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
		try {
			fos = new FileOutputStream(saveFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dumps payloads only when saveStream is on; decodeBytes calls it only under verboseLog.
	 */
	private void writeFile(byte[] buf,int off,int length){
		if(!DebugSwitch.saveStream)
			return;

		getSaveFile();

		long t1 = System.currentTimeMillis();
		try {
			if(fos == null){
				fos = new FileOutputStream(saveFile);
			}
			fos.write(buf, off, length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "write file cost = "+(System.currentTimeMillis() - t1));
		}
	}
	public synchronized void decodeBytes(byte[] buf, int bufLen, IDecoderListener listener) {
		if(listener != null){
			this.mDecodeListener = listener;
		}
		
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "decodeBytes begin--wait lock -->");
		}

		int tmpBufLeng = 0;
		
		synchronized (lock) {
			// If the leftover plus the new bytes do not fit decodeBuf, both are discarded and the
			// producer is released, so parsing restarts at the next marker.
			if ((decodePos + recvPos) > decodeBuf.length) {
				decodePos = 0;
				recvPos = 0;
				lock.notify();
				return;
			}
			System.arraycopy(recvBuf, 0, decodeBuf, decodePos, recvPos);
			tmpBufLeng = decodePos + recvPos;
			recvPos = 0;
			// Wakes a producer blocked in add2buffer now that recvBuf is empty.
			lock.notify();
		}
		
		if(DebugSwitch.verboseLog){
			Log.v(TAG, "decodeBytes--own lock....");
		}
		
		//把单元合并成帧。。
		if(tmpBufLeng < (frame_length + HEAD_LENGTH)){
			// Too few bytes for the pending frame, or even for a header, so everything is kept as
			// leftover for the next call.
			decodePos = tmpBufLeng;
			if(DebugSwitch.verboseLog){
				Log.v(TAG, "data destitute,cur:"+tmpBufLeng+",need:"+(frame_length + HEAD_LENGTH));
			}
			return;
		}
		int startPos = 0;
		// Stopping HEAD_LENGTH short of the end keeps all eight header bytes readable at any i.
		for (int i = 0, len = tmpBufLeng - HEAD_LENGTH; i < len && i >= 0;) {
			if ((decodeBuf[i] == 0x0a) && (decodeBuf[i + 1] == 0x0b) && (decodeBuf[i + 2] == 0x0c)) {
				int frameType = decodeBuf[i + 3] & 0xff;
				frame_length = 0;
				int offset = i + HEAD_DATA_LEGTH_OFFSET;
				frame_length = (((decodeBuf[offset++] << 24) & 0xff000000) | ((decodeBuf[offset++] << 16) & 0x00ff0000)
						| ((decodeBuf[offset++] << 8) & 0x0000ff00) | (decodeBuf[offset++] & 0x000000ff));

				// A negative or oversized length means the marker was a chance match inside
				// payload data, so the scan moves on by one byte.
				if (frame_length < 0 || frame_length > MAX_BUFFER - HEAD_LENGTH) {
					if(DebugSwitch.verboseLog){
						Log.e(TAG, "invalid frame length:" + frame_length);
					}
					frame_length = 0;
					i++;
					continue;
				}

				if (i + HEAD_LENGTH + frame_length <= tmpBufLeng) {
					int frameOff = i + HEAD_LENGTH;
					if(frameType == FRAME_TYPE_I){
						if(!isFirstIFrameCome){
							isFirstIFrameCome = true;
							VLog.i(TAG, "isFirstIFrameCome = true;");
						}

						decodeNum ++;
						if (DebugSwitch.verboseLog) {
							Log.e(TAG, "decodeFrame profff--"+frameType+", decodeBuf.length="+decodeBuf.length);
							writeFile(decodeBuf,frameOff,frame_length);
						}

						decodeFrame(frameType, decodeBuf, frameOff, frameOff + frame_length);
					}else{
						if(isFirstIFrameCome&&(!isNeedDrop && !DebugSwitch.dropMarkedFrames || (frameType & 0x02) == 0)){
							if (DebugSwitch.verboseLog) {
								Log.e(TAG, "decodeFrame profff:"+frameType+" decodeBuf.length="+decodeBuf.length);
								writeFile(decodeBuf,frameOff,frame_length);
							}
							decodeNum ++;
							decodeFrame(frameType, decodeBuf, frameOff, frameOff + frame_length);
							
							// If the bytes still waiting, those in recvBuf plus the unparsed rest
							// of decodeBuf, exceed iframeMaxSize, the next droppable frame is
							// skipped.
							if (recvPos+(tmpBufLeng-i-HEAD_LENGTH - frame_length) > iframeMaxSize) {
								isNeedDrop = true;
							}
						}else{
							if(DebugSwitch.verboseLog){
								Log.e(TAG, "drop --,profff:"+frameType);
							}
							dropNum ++;
							isNeedDrop = false;
						} 
					}
					
					if(DebugSwitch.verboseLog){
						Log.v(TAG, "profff:" + frameType+",tmpPos:"+decodePos+
								",sectmpPos:"+recvPos+",startPos:"+startPos+",tmpbufLeng:"+tmpBufLeng);
					}
					
					i += (HEAD_LENGTH + frame_length);
					// startPos marks the first byte not consumed by a complete frame.
					startPos = i;
					frame_length = 0;

				} else {
					if(DebugSwitch.verboseLog){
						Log.v(TAG, "i:" + i + ",data destitute ，tmpbufLeng：" + tmpBufLeng+",i + frame_length:"+(i + frame_length));
					}
					// The frame is incomplete, and frame_length stays set so the next call waits
					// for it. If the frame cannot fit recvBuf, decodeBuf grows to four times and
					// recvBuf to two times getBufferSize's result, keeping their contents.
					if(frame_length+HEAD_LENGTH > recvBuf.length ){
						int buffSize = getBufferSize(frame_length+HEAD_LENGTH, 32*1024);
						byte tmpBuffTemp[] = new byte[buffSize*2];
						byte tmpBuff[] = new byte[buffSize*4];
						System.arraycopy(decodeBuf, 0, tmpBuff, 0, decodeBuf.length);
						decodeBuf = tmpBuff;
						synchronized (lock) {
							System.arraycopy(recvBuf, 0, tmpBuffTemp, 0, recvBuf.length);
							recvBuf = tmpBuffTemp;
						}
					}
					break;
				}
			} else {
				i++;
				if(DebugSwitch.verboseLog)
					Log.e(TAG, "@@@@@@@@");
			}
		}

		// When no frame completed, startPos is 0 and all bytes stay where they are.
		decodePos = tmpBufLeng - startPos;//剩余的还没有解析的buf
		if (startPos != 0) {
			System.arraycopy(decodeBuf, startPos, decodeBuf, 0, decodePos);//startPos 后面的数组拷贝到 0
		}
		
		// Created once and cancelled by destory.
		if(DebugSwitch.countFrames&&countDropFrameTimer==null){
		    countDropFrameTimer = new VTimer("log_decode_and_drop_num");
		    countDropFrameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (DebugSwitch.verboseLog) {
                        Log.e(TAG, "decode num = " + decodeNum + ", drop num = " + dropNum + ", validCacheBitmapNum = "+validCacheBitmapNum);
                    }
                    decodeNum = 0;
                    dropNum = 0;
                }
            }, 1000, 1000);
		}
	}
	
	@Override
	public abstract void init();

	@Override
	public void destory() {
		// Abandons buffered bytes and the pending frame length, stops the counter timer and closes
		// any dump file.
		decodePos = 0;
		recvPos = 0;
		isNeedDrop = false;
		frame_length = 0;
		dropFrameStatic = 0;
		iframeMaxSize = 32 * 1024;
		isInited = false;
		isFirstFrameDecoded = false;
		if(DebugSwitch.countFrames&&countDropFrameTimer!=null){
		    VLog.v(TAG, "destory countDropFrameTimer.cancel() ");
		    countDropFrameTimer.cancel();
		    countDropFrameTimer = null;
		}
		
		if(fos != null){
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
	}
}
