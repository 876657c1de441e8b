/*
 * Animates a level indicator on a line image: the image becomes a mutable bitmap used as the
 * view's background, its original pixels are snapshotted on an I/O thread, and then a 500 ms timer
 * recolors part of the bitmap and invalidates the view. Callers drive it through setIsDraw,
 * setProgress and setDirection; while drawing is on, the image is painted red up to the current
 * level, left-to-right or bottom-to-top, and when it turns off the snapshot restores the image
 * once.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.melvira.hdcardvr.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PreviewLineView extends AppCompatImageView {
    private static final String TAG = "RecordingView";
    Paint mPaint;
    Bitmap mBitmap;
    int mBitmapWidth = 0, mBitmapHeight = 0;
    /**
     * Original ARGB of every pixel, indexed [x][y]; filled by getBitmapPixel and read whenever
     * pixels are restored.
     */
    int[][] mArrayColorPiexl = null;
    long startTime = 0;
    /**
     * Level already painted, so each tick only touches the band between the old and new levels;
     * reset to 0 after a full restore.
     */
    int mBackVolume = 0;
    int mDirection = 0;
    boolean mSetDefault = false;
    int mCount = 0;

    public boolean mIsDraw = false;
    public Subscription mDrawSubscription = null;

    public PreviewLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewLineView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_record_line);
        // decodeResource can return an immutable bitmap; the mutable copy is what allows setPixel
        // later, and the same object backs the background drawable, so pixel edits show after
        // invalidate.
        mBitmap = mBitmap.copy(mBitmap.getConfig(), true);
        setBackground(new BitmapDrawable(context.getResources(), mBitmap));
        mBitmapWidth = mBitmap.getWidth();
        mBitmapHeight = mBitmap.getHeight();
        Log.d(TAG, "mBitmapWidth: " + mBitmapWidth);
        Log.d(TAG, "mBitmapHeight: " + mBitmapHeight);
        // The snapshot runs before startDraw inside one subscription, so the pixel array is filled
        // before any tick can read it.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                getBitmapPixel();
                subscriber.onNext(null);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                startDraw();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    public void getBitmapPixel() {
        mArrayColorPiexl = new int[mBitmapWidth][mBitmapHeight];

        for (int y = 0; y < mBitmapHeight; y++) {
            for (int x = 0; x < mBitmapWidth; x++) {
                int color = mBitmap.getPixel(x, y);
                mArrayColorPiexl[x][y] = color;
            }
        }
    }

    public void setIsDraw(boolean isDraw) {
        mIsDraw = isDraw;
    }

    public void setProgress(int i) {
        mCount = i;
    }

    public void setDirection(int direction){
        mDirection = direction;
    }

    protected void startDraw() {
        // The null check keeps a second timer from starting; ticks are observed on the main
        // thread, where the bitmap is changed and the view invalidated.
        if (mDrawSubscription == null) {
            mDrawSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<Long, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(Long aLong) {
                            if (mIsDraw) {
                                if (mDirection == 0) {
                                    setLeft2Right(mCount);
                                } else {
                                    setBottom2Top(mCount);
                                }

                                mSetDefault = false;
                            } else {
                                if (!mSetDefault) {
                                    setDefault();
                                    mBackVolume = 0;
                                    mSetDefault = true;
                                }
                            }
                            return Observable.just(null);
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            //实时画线
                            invalidate();
                        }
                    });
        }
    }

    protected void setDefault() {
        for (int x = 0; x < mBitmapWidth; x++) {
            for (int y = 0; y < mBitmapHeight; y++) {
                mBitmap.setPixel(x, y, mArrayColorPiexl[x][y]);
            }
        }
    }

    /**
     * Rows count from the bottom: getHeight turns a level into a row index, so a higher level
     * gives a smaller y. With height 100, going from 20 to 50 paints rows 50..79 red, and going
     * back from 50 to 20 restores those rows from the snapshot.
     */
    protected void setBottom2Top(int volume) {
        int from = 0, to = 0;
        boolean add = false;

        if (mBackVolume > volume) {
            from = getHeight(mBackVolume);
            to = getHeight(volume);
        } else {
            from = getHeight(volume);
            to = getHeight(mBackVolume);
            add = true;
        }

        for (int y = from; y < to; y++) {
            for (int x = 0; x < mBitmapWidth; x++) {
                if (add) {
                    // Only pixels whose ARGB is not 0 are recolored, so fully transparent parts of
                    // the line image stay transparent.
                    if (mBitmap.getPixel(x, y) != 0) {
                        mBitmap.setPixel(x, y, this.getResources().getColor(R.color.red));
                    }
                } else {
                    mBitmap.setPixel(x, y, mArrayColorPiexl[x][y]);
                }
            }
        }

        mBackVolume = volume;
    }

    /**
     * Same band logic along x: with width 200, a move from 30 to 50 paints columns 60..99 red, and
     * a move from 50 to 30 restores them. The level is expected in 0..100 so columns stay inside
     * the bitmap.
     */
    protected void setLeft2Right(int volume) {
        int begin = 0, end = 0;
        boolean add = false;
        if (mBackVolume > volume) {
            begin = getWidth(volume);
            end = getWidth(mBackVolume);
        } else {
            begin = getWidth(mBackVolume);
            end = getWidth(volume);
            add = true;
        }

        for (int x = begin; x < end; x++) {
            for (int y = 0; y < mBitmapHeight; y++) {
                if (add) {
                    if (mBitmap.getPixel(x, y) != 0) {
                        mBitmap.setPixel(x, y, this.getResources().getColor(R.color.red));
                    }
                } else {
                    mBitmap.setPixel(x, y, mArrayColorPiexl[x][y]);
                }
            }
        }
        mBackVolume = volume;
    }


    /**
     * Integer math, multiply before divide: height 150 at level 33 gives 150 - 4950/100 = 150 - 49
     * = 101.
     */
    protected int getHeight(int volume) {
        return mBitmapHeight - volume * mBitmapHeight / 100;
    }

    protected int getWidth(int volume) {
        return volume * mBitmapWidth / 100;
    }
}
