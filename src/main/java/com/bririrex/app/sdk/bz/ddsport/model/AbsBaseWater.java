/*
 * Base for watermark layouts: it holds background icon data and a WatermarkModel, and turns
 * '#'-separated strings into colors or values. initData maps a layout written for a 1920x1080
 * landscape or 1080x1920 portrait reference screen onto the real screen, giving scaled margins,
 * view size and spacing. Subclasses supply the file path and the validity check.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import android.graphics.Color;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

public abstract class AbsBaseWater {
    private static final String TAG = "AbsBaseWater";
    public String backgroundIconFrame;
    public String backgroundIconName;
    public WatermarkModel watermarkModel;

    public int screenW = 0;
    public int screenH = 0;
    public float screenScaleX = 0;
    public float screenScaleY = 0;
    public int leftMargin = 0;
    public int topMargin = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Spacing in reference pixels; initData rescales it in place, so each further call scales the
     * already scaled value again.
     */
    public int SPACEWITH = 10;
    public abstract String getFilePath(String folder);

    public void setWatermarkModel(WatermarkModel watermarkModel) {
        this.watermarkModel = watermarkModel;
    }
    /**
     * True only when backgroundIconFrame is non-empty according to StringUtils.isEmpty.
     */
    public boolean isNeedDraw(){
        if(!StringUtils.isEmpty(backgroundIconFrame)){
            return true;
        }else{
            return false;
        }
    }

    public String[] getCommSplite(String spitStr){
        return spitStr.split("#");
    }

    /**
     * When isNegative is true the string gets the prefix "-100#". Each piece must parse as a float
     * or Float.valueOf throws NumberFormatException; the pieces are returned as strings.
     */
    public static String[] getSpliteSpeed(String spitStr,boolean isNegative){
        if(isNegative){
            spitStr=spitStr.replace(spitStr,"-100#"+spitStr);
        }
        String[] strSpreds= spitStr.split("#");
        float[] speeds=new float[strSpreds.length];
        for(int i=0;i<strSpreds.length;i++){
            speeds[i]=Float.valueOf(strSpreds[i]);
        }
        return strSpreds;
    }

    /**
     * Pieces written as "0x" plus hex become "#" plus hex for Color.parseColor, so "0xFF0000#red"
     * gives opaque red, then Color.GREEN; a "0x" piece with bad hex makes parseColor throw
     * IllegalArgumentException.
     */
    public int[] getSpliteColor(String spitStr){
        String[] colorStr= spitStr.split("#");
        int backcolor[]=new int[colorStr.length];
        for(int i=0;i<colorStr.length;i++){
            if(colorStr[i].contains("0x")){
                colorStr[i] = colorStr[i].replace("0x","#");
                backcolor[i]=Color.parseColor(colorStr[i]);
            }else{
                VLog.v(TAG, "Color format is error");
                backcolor[i]=Color.GREEN;
            }

        }
        return backcolor;
    }

    public abstract boolean isValid();

    /**
     * hengping picks landscape, where the longer side is the width, or portrait. margins must hold
     * at least four integers "left#top#width#height" in reference pixels. Example: 1280x720,
     * landscape, "96#54#480#270" gives scales of about 0.667, then left 64, top 36, width 320,
     * height 180.
     */
    public void initData(int width, int height,boolean hengping,String margins){
        if(hengping) {
            screenW = width > height ? width : height;
            screenH = width > height ? height : width;
            screenScaleX = (float) screenW / 1920;
            screenScaleY = (float) screenH / 1080;
        } else {
            screenW = width > height ? height :width;
            screenH = width > height ? width :height;
            screenScaleX = (float) screenW / 1080;
            screenScaleY = (float) screenH / 1920;
        }

        String[] marginStrs=getCommSplite(margins);
        leftMargin = (int)(Integer.valueOf(marginStrs[0]) * screenScaleX);
        topMargin  = (int)(Integer.valueOf(marginStrs[1]) * screenScaleY);
        viewWidth  = (int)(Integer.valueOf(marginStrs[2]) * screenScaleX);
        viewHeight = (int)(Integer.valueOf(marginStrs[3]) * screenScaleY);
        SPACEWITH  = (int)(SPACEWITH*screenScaleX);
    }


}
