/*
 * Draws the label boxes of one page as banner bitmaps with names over an image. Pages come from a
 * PageLoader made by loadPages, and setPosition divides a position by rate to choose one. maxValue
 * from setMax divides every box coordinate to map it to view pixels, so setRate and setMax come
 * before positions and drawing. onDraw sizes each banner from the box height, picks the large,
 * medium or small bitmap, re-fits it using imageWidth and imageHeight from setImageSize, then
 * draws the name.
 */
package com.pribelio.alglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import lc.FirmwareSession;
import lc.LabelBox;

public class AlgView extends View {
    public Context context;
    public Paint textPaint;
    public Paint fillPaint;
    public Paint strokePaint;
    public Bitmap bitmapFirst;
    public Bitmap bitmapSecond;
    public Bitmap bitmapThird;
    public Bitmap bitmapFourth;
    public Bitmap bitmapLarge;
    public Bitmap bitmapMedium;
    public Bitmap bitmapSmall;
    public int imageWidth;
    public int imageHeight;
    public float maxValue;
    public int holdCount = 0;
    public float rate;
    public PageLoader pageSource;
    public FirmwareSession currentPage;

    public AlgView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public AlgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public void refresh(){
        // currentPage is the object held in the loader's pages list, so clear() also changes that
        // page for later setPosition calls.
        if(currentPage != null)
        currentPage.clear();
        postInvalidate();
    }

    private void initPaints() {
        /*文本*/
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#ffffff"));
        Typeface mFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        textPaint.setTypeface(mFont);
    }

    public void setBitmaps3(Bitmap small, Bitmap large, Bitmap medium){
        bitmapSmall = small;
        bitmapLarge = large;
        bitmapMedium = medium;
    }

    public void loadPages(String src, PageLoader.CountListener callback){
        if(pageSource != null)
            pageSource = null;
        // The PageLoader constructor starts loading at once on a background thread, so its pages
        // and count stay empty until its callback has run.
        pageSource = new PageLoader(src, callback);
    }

    public void setBitmaps4(Bitmap first, Bitmap second, Bitmap third, Bitmap fouth){
        bitmapFirst = first;
        bitmapSecond = second;
        bitmapThird = third;
        bitmapFourth = fouth;
    }

    public void setImageSize(int width, int height){
        imageHeight = height;
        imageWidth = width;
    }

    public void resetPage(){
        currentPage = new FirmwareSession(0, 1);
        postInvalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing needs bitmapFirst or bitmapSmall to be set, but only the large, medium and small
        // bitmaps are drawn below.
        if(bitmapFirst == null && bitmapSmall == null)
            return;

        if(currentPage == null)
            return;

        for(int i = 0; i < currentPage.count; i++){
            LabelBox item = currentPage.boxes.get(i);

            /*X Y，宽，高*/
            int posX,posY, rectWidth;
            posX = (int)(item.x / maxValue);
            posY = (int)(item.y / maxValue);
            rectWidth = (int)(item.width / maxValue);
            int textHeight = (int)(item.height / maxValue);
            Bitmap bitmap;
            Rect mBound;
            // This is taken from the unclamped height, so the banner bottom sits a tenth of the
            // box's own scaled height below the box top, even when the height is clamped next.
            int strokeOffset = textHeight /10;
            if(item.height > 420){
                /*取上限*/
                bitmap = bitmapLarge;
                if(item.height > 520){
                    // Example with maxValue 2 and height 600: textHeight is 260, half 130, high
                    // 130*2*12/40 = 78 and strokeOffset 30, so a banner 260 wide and 78 tall is
                    // centred on the box and ends 30 below its top.
                    textHeight = (int)(520.0F / maxValue);
                }
                int half = textHeight / 2;
                int center = posX + rectWidth / 2;
                int high = half * 2 * 12 / 40;
                mBound = new Rect(center - half, posY + strokeOffset - high, center + half, posY + strokeOffset);
            }else if(item.height <= 420 && item.height > 280){
                bitmap = bitmapMedium;
                int half = textHeight / 2;
                int center = posX + rectWidth / 2;
                int high = half * 2 * 12 / 40;
                mBound = new Rect(center - half, posY + strokeOffset - high, center + half, posY + strokeOffset);
            }else {
                /*取下限*/
                bitmap = bitmapSmall;
                if(item.height < 220){
                    textHeight = (int)(220f / maxValue);
                }
                int half = textHeight / 2;
                int center = posX + rectWidth / 2;
                int high = half * 2 * 12 / 40;
                mBound = new Rect(center - half, posY + strokeOffset - high, center + half, posY + strokeOffset);
            }
            /*top 有出边界时 */
            if(mBound.top < 0){
                // Shifts the banner down by the overflow so it keeps its height.
                mBound.bottom += (0 - mBound.top);
                mBound.top = 0;
            }
            /*处理名称*/
            int index = item.name.indexOf(']');
            item.name = item.name.substring(index + 1);
            if(item.name.length() >= 6){
                Log.i("laoz-alg", "name:" + item.name + " index:" + index );
                int textMid = mBound.left + (mBound.right - mBound.left) / 2;
                // Example: a 1296x800 image gives max(2.0, 2.0) = 2, and with maxValue 2 the
                // factor maxValue/realImageScale is 1, which leaves the banner unchanged; a larger
                // factor enlarges it around textMid with the bottom fixed.
                float realImageScale = Math.max(2592F / (float)imageWidth,1600F / (float)imageHeight);
                rectWidth =  (int)((mBound.right - mBound.left)  * 1.0f);
                textHeight =  (int)((mBound.bottom - mBound.top)  * 1.0f);
                /*边界还原*/
                mBound.top =  mBound.bottom -  (int)(textHeight  * (maxValue / realImageScale));
                int halfWidth = (int)(rectWidth * (maxValue / realImageScale)) / 2;
                mBound.left =  textMid -  halfWidth;
                mBound.right =  textMid +  halfWidth;

                // Half the banner height becomes the text size. The right edge then widens so that
                // the measured name plus a margin of ratio/2 fits.
                float ratio =( mBound.bottom  - mBound.top ) * 1.0f/2;
                textPaint.setTextSize(ratio);
                textPaint.setStrokeWidth(6F);
                int textLenth = (int)(textPaint.measureText(item.name));
                mBound.right = Math.max(mBound.right, mBound.left + textLenth + (int) (ratio / 2));
                /*绘制*/
                if(bitmap != null)
                    canvas.drawBitmap(bitmap, null, mBound , null);
                // Seven-character names start a full ratio in from the left and others start half
                // of it in; the baseline sits 1.1 ratio below the banner top.
                if(item.name.length() == 7){
                    canvas.drawText(item.name, mBound.left + ratio , mBound.top  + ratio * 11F / 10F, textPaint);
                }else {
                    canvas.drawText(item.name, mBound.left + ratio /2 , mBound.top  + ratio* 11f / 10F, textPaint);
                }
            }
        }
    }

    public void setMax(float max){
        maxValue = max;
        textPaint.setTextSize(75.0F / max);
        postInvalidate();
    }

    public void setPosition(float pos){
        if(pageSource == null){
            return;
        }
        /*根据位置获取对应页面*/
        int index = (int)(pos / rate);
        if(index < pageSource.getCount()){
            currentPage = pageSource.pages.get(index);
            /**
             * 找不到点的时候不去掉点
             * 4个时间周期保持原样
             */
            if(currentPage.count == 0){
                // The empty page is already assigned, but redraws are skipped for four consecutive
                // calls and the fifth one redraws, so the last drawn boxes stay on screen
                // meanwhile.
                if (holdCount < 4){
                    holdCount++;
                    return;
                }
            }
            holdCount = 0;
        } else {
            if(currentPage != null){
                currentPage.clear();
            }
        }
        postInvalidate();
    }

    public void setRate(float rate){
        this.rate = rate;
    }
}
