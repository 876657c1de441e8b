/*
 * Represents a video in local storage with two values computed on demand. One is its duration in
 * milliseconds, read from the container's metadata. The other is a thumbnail bitmap held through a
 * weak reference. Each is reached through an Observable that does the work on subscription, or
 * through a try-get method that returns only what is already known. Failing to read either one
 * marks the file not intact.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import rx.Observable;
import rx.Subscriber;

public class LocalVideoFile extends LocalFile {

    /**
     * Read by LocalFilesScanner through reflection and matched regardless of case.
     */
    public final static String[] SUFFIXES = {".mp4", ".mov", ".ts"};

    private WeakReference<Bitmap> mThumbWeakRef;
    /**
     * -1 means not yet read or unreadable, and getDurationInternal tries again while the value is
     * negative.
     */
    private long mDuration = -1;

    public LocalVideoFile(String name, String path, Long size, LocalStorage localStorage) {
        super(name, path, size, localStorage);
    }

    public LocalVideoFile(Calendar calendar, String name, String path, Long size, LocalStorage localStorage) {
        super(calendar, name, path, size, localStorage);
    }

    /**
     * Returns -1 until a duration observable has succeeded.
     */
    public long tryGetDuration() {
        return mDuration;
    }

    /**
     * A negative duration is reported as FileError instead of being emitted.
     */
    public Observable<Long> getDurationObservable() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                try {
                    if (getDurationInternal() >= 0) {
                        subscriber.onNext(getDurationInternal());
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

    private long getDurationInternal() throws FileError{
        if(mDuration < 0) { //优先取内存缓存
            File file = new File(getPath());
            // A missing file raises FileError before any retriever is created, and the cached
            // value stays -1.
            if (!file.exists()) {
                throw new FileError("file not exists");
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getPath());
                // extractMetadata may return null. Long.valueOf then throws NumberFormatException,
                // as it does for non-numeric text, so both cases store -1 and mark the file not
                // intact.
                String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    mDuration = Long.valueOf(sDuration);
                } catch (NumberFormatException e) {
                    mDuration = -1;
                    setIntact(false);
                }
            } finally {
                try {
                    // Release runs even when setDataSource throws, and its own failures are
                    // ignored so they cannot hide the result or the original exception.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return mDuration;
    }

    @Override
    public String getRightPath() {
        // videoDir is joined directly to the name, so it must already end with a separator.
        return getLocalStorage().videoDir() + getName();
    }

    /**
     * Only checks the cache and never starts generation, so it returns null until a thumbnail
     * exists and is still reachable.
     */
    public Bitmap tryGetThumb() {
        synchronized (this) {
            return mThumbWeakRef != null ? mThumbWeakRef.get() : null;
        }
    }

    /**
     * Each subscription runs getThumbInternal, and a null bitmap becomes FileError instead of an
     * emission.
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
        // The lock covers generation, so concurrent subscribers for one file do not build the
        // thumbnail twice.
        synchronized (this) {
            Bitmap bitmap = mThumbWeakRef != null ? mThumbWeakRef.get() : null;
            if (bitmap != null) {
                return bitmap;
            }

            // Throws FileError if the video file no longer exists.
            bitmap = new LocalVideoThumbGenerator(getPath(), getLocalStorage()).getThumb(screenWidth, pixelPerDp);
            if (bitmap != null) {
                mThumbWeakRef = new WeakReference<>(bitmap);
            } else {
                setIntact(false);
            }
            return bitmap;
        }
    }

}
