/*
 * Software RTSP decoder that drives a native RtspH264Decoder and keeps decoded frames as bitmaps
 * in a ten-slot cache. init creates the native wrapper, the slots and a JNI listener; decode sets
 * stream options and calls rtspH264Decoder.decode, and isStartDecoder is true while that call
 * runs. Each onDecoded callback without an error copies the frame into a free slot's bitmap,
 * stamped with a display time 1/30 s after the previous frame, and getShowCacheBitmap returns the
 * occupied slot with the earliest stamp. When no slot is free, drop flags are set so a later show
 * call frees one frame. An error code ends decoding, informs the listener and posts an event to
 * libVLC's EventHandler.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.debug.DebugSwitch;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.nio.ByteBuffer;

import org.videolan.libvlc.EventHandler;

/**
 * rtsp解码类
 **/
public class RtspDecoderHandle extends AbsH264Decoder {

    public RtspH264Decoder rtspH264Decoder;
    public boolean isInited = false;
    /**
     * 帧时间戳间隔
     **/
    public static final int FRAME_DATE = 1000 * 1000/30;
    /**
     * Extra offset, in microseconds, added to every stamp.
     */
    public static final int DTS_DELAY = 50 * 1000;
    public static final int CACHE_SIZE = 10;
    /**
     * Slots stay null until init fills them.
     */
    public CacheBitmap[] cacheBitmapArray = new CacheBitmap[CACHE_SIZE];
    /**
     * Microseconds; 0 means unset, and buildBitmap then seeds it from the clock.
     */
    private long baseDts = 0;
    /**
     * Direct buffer for native output; it grows when a frame needs more room and never shrinks.
     */
    private ByteBuffer frameBuffer = ByteBuffer.allocateDirect(1024 * 1024);
    private RtspH264Decoder.JniDecoderListener jniListener;
    private String rtspUrl = "";
    private long lastDecodeTime = 0;
    public boolean isStartDecoder = false;

    private CacheBitmap buildBitmap(float width,float height) {

        // The native call fills frameBuffer and returns -1 on failure. Example: first frame at
        // clock T ms gets baseDts T*1000 and dts T*1000+50000, and the next gets T*1000+83333;
        // baseDts advances even when no slot is free and null is returned.
        int frameSize = rtspH264Decoder.getOutputByteSize();
        if(frameSize > frameBuffer.capacity()){
            frameBuffer = ByteBuffer.allocateDirect(frameSize);
        }

        frameBuffer.rewind();

        long ofst;
        ofst = rtspH264Decoder.decodeFrameToDirectBuffer(frameBuffer);

        if(-1 == ofst) {
            if (DebugSwitch.isDebug){
                VLog.v("RtspDecoderHandle", "toImg Buffer error.");
            }

            return null;
        }

        if (width <=0 || height <=0)
        {
            VLog.v("RtspDecoderHandle", "toImg width or height error.");
            return null;
        }

        if (0 == baseDts) {
            baseDts = System.currentTimeMillis()*1000;
        }

        CacheBitmap cmap = getFreeCacheBitmap();
        if (null != cmap) {
            if (null == cmap.bitmap || cmap.bitmap.getWidth() != (int) width
                    || cmap.bitmap.getHeight() != (int) height) {
                // A slot's bitmap is reused for later frames of the same width and height, and
                // created again when the size changes.
                cmap.bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
            }

            if (null != cmap.bitmap) {
                // RGB_565 takes 2 bytes per pixel, so a 640x480 frame needs 614400 bytes from the
                // buffer start set by rewind.
                cmap.bitmap.copyPixelsFromBuffer(frameBuffer);

                if(DebugSwitch.isDebug){
                    Log.v("RtspDecoderHandle", "decode one picture.");
                }

                cmap.isFree = false;
                // Counts occupied slots; getShowCacheBitmap and resetBitmapBuff lower it.
                validCacheBitmapNum++;
                cmap.dts = baseDts + DTS_DELAY;

                if (DebugSwitch.isDebug){
                    Log.v("RtspDecoderHandle","cmap.dts="+cmap.dts);
                }

            } else {
                if (DebugSwitch.isDebug){
                    Log.v("RtspDecoderHandle", "get picture faild.");
                }

                return null;
            }
        }

        baseDts += FRAME_DATE;
        return cmap;
    }


    public CacheBitmap getFreeCacheBitmap() {
        // Takes the first free slot in array order; with none free, or before init, it sets both
        // drop flags.
        for (CacheBitmap cacheBitmap : cacheBitmapArray) {
            if (null != cacheBitmap ) {
                if (cacheBitmap.isFree) {
                    return cacheBitmap;
                }
            }
        }
        isNeedDrop = true;
        isNeedDropImage = true;

        if (DebugSwitch.isDebug){
            Log.v("RtspDecoderHandle","getFree over cache.");
        }

        return null;
    }

    @Override
    public CacheBitmap getShowCacheBitmap() {
        // 获取时间戳最早的图
        CacheBitmap cacheBitmap = null;
        // 被更早的图替换掉的图
        CacheBitmap replacedBitmap = null;

        if (DebugSwitch.isDebug){
            Log.v("RtspDecoderHandle","getShowCacheBitmap---"+System.currentTimeMillis());
        }

        // Keeps the earliest stamp; replacedBitmap is only the candidate most recently displaced.
        // Example: stamps 300, 100, 200 show 100 and free 300, while 100, 200, 300 displace
        // nothing, so no image is dropped and the flag stays set.
        for (CacheBitmap cmap : cacheBitmapArray) {
            if (null != cmap) {
                if (!cmap.isFree) {
                    if (null != cacheBitmap) {
                        if (cmap.dts < cacheBitmap.dts) {
                            replacedBitmap = cacheBitmap;
                            cacheBitmap = cmap;
                        }
                    } else {
                        cacheBitmap = cmap;
                    }
                }
            }
        }
        if (isNeedDropImage) {
            // 丢弃一张图
            if(null != replacedBitmap) {
                isNeedDropImage = false;
                replacedBitmap.isFree = true;
                validCacheBitmapNum--;

                if(DebugSwitch.isDebug){
                    Log.v("RtspDecoderHandle","drop one image.");
                }
            }
        }

        // The returned slot stays occupied here; only the drop path above frees one.
        if (cacheBitmap == null) {
            isNeedDrop = true;

            if(DebugSwitch.isDebug){
                dropFrameStatic++;
                Log.v("RtspDecoderHandle","null show，dropFrameStatic:" + dropFrameStatic);
            }

        } else {
            if (DebugSwitch.isDebug){
                Log.v("RtspDecoderHandle","one show.");
            }

        }

        return cacheBitmap;
    }

    @Override
    public void resetBitmapBuff() {
        // Frees every slot but keeps its bitmap for reuse.
        for (CacheBitmap cacheBitmap : cacheBitmapArray) {
            if (null != cacheBitmap) {
                cacheBitmap.isFree = true;
            }
        }
        validCacheBitmapNum = 0;
    }

    @Override
    public boolean isHwDecode() {
        return false;
    }

    @Override
    public void init() {
        if(isInited){
            return;
        }

        rtspH264Decoder = new RtspH264Decoder();
        for (int i = 0; i < CACHE_SIZE; i++) {
            CacheBitmap cacheBitmap = new CacheBitmap();
            cacheBitmapArray[i] = cacheBitmap;
        }

        initData();

        jniListener = new RtspH264Decoder.JniDecoderListener() {
            @Override
            public void onDecoded(float width, float height, int errInfo) {
                if (DebugSwitch.isDebug){

                    if(0 == lastDecodeTime){
                        lastDecodeTime = System.currentTimeMillis();
                    }

                    Log.v("RtspDecoderHandle","onDecoded width:" + width + " height:" + height
                            + " errCode:" + errInfo + " decodeTime:" + (System.currentTimeMillis() - lastDecodeTime));

                    lastDecodeTime = System.currentTimeMillis();
                }

                // Runs on the callback's thread: decoding ends, then the event is posted with
                // isOutFromVlc set to true.
                if(0 != errInfo){
                    Log.i("RtspDecoderHandle", "onDecoded error:" + errInfo);

                    decodeEnd(errInfo);

                    Bundle data = new Bundle();
                    data.putBoolean("isOutFromVlc", true);
                    EventHandler em = EventHandler.getInstance();
                    em.callback(266, data);

                    return;
                }

                // buildBitmap may return null; notifyFirstFrame ignores null.
                RtspDecoderHandle.this.notifyFrame(RtspDecoderHandle.this.buildBitmap(width,height),0);
            }
        };

        isInited = true;
    }

    @Override
    public void initData() {
        baseDts = 0;
        frame_length = 0;
        dropFrameStatic = 0;
        isFirstFrameDecoded = false;

        for (CacheBitmap cacheBitmap : cacheBitmapArray) {
            if (null != cacheBitmap) {
                cacheBitmap.isFree = true;
            }
        }

        validCacheBitmapNum = 0;
    }

    @Override
    public void decodeFrame(int type,byte[] data, int offset, int dataLen) {

    }

    @Override
    public void decode() {
        // Needs a URL from setRtspUrl and a listener from init.
        if (StringUtils.isEmpty(rtspUrl) || null == jniListener) {
            return;
        }

        VLog.v("RtspDecoderHandle","decode start,rtspUrl:"+rtspUrl);
        // Options are applied again on every decode call, after the native init.
        initDecoder();
        isStartDecoder = true;
        rtspH264Decoder.decode(rtspUrl, jniListener);
        isStartDecoder = false;
    }

    @Override
    public void decodeEnd(int rst) {
        if (isInited) {
            destory();

            if(mDecodeListener != null){
                mDecodeListener.decodeEnd(rst);
                mDecodeListener = null;
            }

            VLog.v("RtspDecoderHandle","rtsp decoder dstory.");
        }
    }

    @Override
    public synchronized void destory() {
        // The superclass teardown runs even when not initialised.
        super.destory();
        VLog.v("RtspDecoderHandle","destory isInited："+isInited);

        if(!isInited){
            return;
        }

        if (null != rtspH264Decoder) {
            VLog.v("RtspDecoderHandle","destory rtspH264Decoder stop：");
            rtspH264Decoder.stop();
        }

        initData();

        for (CacheBitmap cacheBitmap : cacheBitmapArray) {
            if (null != cacheBitmap) {
                if (null != cacheBitmap.bitmap) {
                    // Recycled bitmaps are nulled so buildBitmap makes new ones after a restart.
                    cacheBitmap.bitmap.recycle();
                    cacheBitmap.bitmap = null;

                }
            }
        }

        isInited = false;
    }

    @Override
    public void setSurface(Surface surface) {

    }

    /**
     * 初始化解码器
     * */
    private void initDecoder(){
        rtspH264Decoder.init(DebugSwitch.isDebug);

        VLog.v("RtspDecoderHandle","start initDecode");
        rtspH264Decoder.setOptions("buffer_size", "1024000", 0);
        rtspH264Decoder.setOptions("rtsp_transport", "tcp", 0);
        rtspH264Decoder.setOptions("stimeout", "2000000", 0);
        rtspH264Decoder.setOptions("max_delay", "500000", 0);
        rtspH264Decoder.setOptions("analyzeduration", "2000000", 0);
        rtspH264Decoder.setOptions("pkt_size", "655360",0);
    }

    public void setRtspUrl(String url){
        rtspUrl = url;
    }

    private void notifyFrame(CacheBitmap bmBitmap,int display_mode)
    {
        if (bmBitmap!= null && !isFirstFrameDecoded){
            VLog.i("RtspDecoderHandle", "notifyRecFramImg first frame = " + display_mode);
        }

        notifyFirstFrame(bmBitmap);
    }

    private void notifyFirstFrame(CacheBitmap cacheBitmap){
        // Fires once per initData cycle; it also sets isNeedDropImage and reports the first
        // bitmap's size before the first frame.
        if(null != cacheBitmap && null != mDecodeListener && !isFirstFrameDecoded){
            isFirstFrameDecoded = true;
            isNeedDropImage = true;
            VMediaVideoFormater videoForm = new VMediaVideoFormater();
            videoForm.width = cacheBitmap.bitmap.getWidth();
            videoForm.height = cacheBitmap.bitmap.getHeight();
            mDecodeListener.formatChanged(videoForm);
            mDecodeListener.onDecodeFristFrame(cacheBitmap);
        }
    }
}
