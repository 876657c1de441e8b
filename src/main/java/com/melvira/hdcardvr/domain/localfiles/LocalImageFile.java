/*
 * Represents a JPEG image in local storage whose thumbnail is built on demand and held through a
 * weak reference, so the garbage collector can reclaim it. getThumbObservable calls
 * getThumbInternal on each subscription. getThumbInternal returns the live cached bitmap or asks
 * LocalImageThumbGenerator for a new one, and marks the file not intact when none is produced.
 * Every read and write of the weak reference happens under the object's own monitor.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.graphics.Bitmap;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import rx.Observable;
import rx.Subscriber;

public class LocalImageFile extends LocalFile {

    /**
     * Read by LocalFilesScanner through reflection and matched regardless of case.
     */
    public final static String[] SUFFIXES = {".jpg", ".jpeg"};

    private WeakReference<Bitmap> mThumbWeakRef;

    public LocalImageFile(String name, String path, Long size, LocalStorage localStorage) {
        super(name, path, size, localStorage);
    }

    public LocalImageFile(Calendar calendar, String name, String path, Long size, LocalStorage localStorage) {
        super(calendar, name, path, size, localStorage);
    }

    @Override
    public String getRightPath() {
        // imageDir is joined directly to the name, so it must already end with a separator.
        return getLocalStorage().imageDir() + getName();
    }

    /**
     * Only checks the cache: returns null when no thumbnail has been built yet or it has been
     * collected, and never starts generation.
     */
    public Bitmap tryGetThumb() {
        synchronized (this) {
            return mThumbWeakRef != null ? mThumbWeakRef.get() : null;
        }
    }

    /**
     * Work happens on each subscription, on whatever thread the subscriber arranges. A null bitmap
     * is reported as FileError rather than emitted.
     */
    public Observable<Bitmap> getThumbObservable(final int screenWidth, final int pixelPerDp) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    Bitmap bitmap = getThumbInternal(screenWidth, pixelPerDp);
                    if (bitmap != null) {
                        subscriber.onNext(bitmap);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new FileError("unknown error"));
                    }
                } catch (Throwable throwable) {
                    subscriber.onError(throwable);
                }
            }
        });
    }

    private Bitmap getThumbInternal(int screenWidth, int pixelPerDp) throws FileError {
        // The lock is held through generation, so a second concurrent caller waits and then finds
        // the new bitmap through the weak reference.
        synchronized (this) {
            Bitmap bitmap = mThumbWeakRef != null ? mThumbWeakRef.get() : null;
            if(bitmap != null) {
                return bitmap;
            }

            bitmap = new LocalImageThumbGenerator(getPath(), getLocalStorage()).getThumb(screenWidth, pixelPerDp);
            if(bitmap != null) {
                mThumbWeakRef = new WeakReference<>(bitmap);
            } else {
                // A missing thumbnail marks the file as damaged.
                setIntact(false);
            }
            return bitmap;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            synchronized (this) {
                LocalImageFile clone = (LocalImageFile) super.clone();
                // The clone shares the same weak reference, so both copies see one cached bitmap
                // until it is collected.
                clone.mThumbWeakRef = mThumbWeakRef;
                return clone;
            }
        } catch (CloneNotSupportedException e) {
            // Can't happen
            throw new AssertionError(e);
        }

    }

}
