/*
 * Runs one background worker that turns queued video file records into thumbnails and reports each
 * processed record to registered listeners. Producers call addJob or addJobs, which put an item on
 * two queues under a shared lock and signal a condition. The worker drains the thumbnail queue
 * first, then the other, and waits on the same condition when both are empty. Screen lock
 * messages, delivered after start registers for them, set a pause flag that holds the worker
 * before it handles the item it has just polled. stop raises the stop flag and interrupts the
 * thread to break it out of any wait.
 */
package com.bririrex.app.sdk.utils.thumb;

import android.content.Context;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.phone.model.ScreenLockEvent;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.storage.TempFileManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailerUtils implements MessageListener, Runnable {
    public final static String TAG = "Thumbnailerler";
    /**
     * The thread that run belongs to; a run loop whose thread is no longer this one exits at its
     * next pass.
     */
    protected volatile Thread mThread;
    /**
     * Items taken from here get a thumbnail extracted if they have none; this queue is drained
     * ahead of mLowItems.
     */
    private final Queue<CropFileInfo> mthumItems = new LinkedList<>();
    /**
     * Items taken from here are only passed to listeners, with no extraction.
     */
    private final Queue<CropFileInfo> mLowItems = new LinkedList<>();
    /**
     * Counts queue insertions, not items: a new item added to both queues adds 2. Guarded by lock;
     * the worker zeroes it when both queues are empty.
     */
    private int totalCount;
    public volatile boolean isStopping = false;
    /**
     * Set while the screen is locked; the worker waits on notEmpty until an unlock message clears
     * it.
     */
    private volatile boolean isPauseing = false;
    private final Context mContext;
    private final Lock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private List<IVideoInfoListener> videoListeners = new CopyOnWriteArrayList<>();

    /**
     * Create a new Thumbnailer
     *
     * @param context A context.
     */
    public ThumbnailerUtils(Context context) {
        mContext = context;
    }

    public void addJob(CropFileInfo item) {
        lock.lock();
        try {
            // contains compares with equals, so an item already queued is not added again, and
            // each queue is checked on its own.
            if(!mthumItems.contains(item)) {
                mthumItems.add(item);
                totalCount++;
            }
            if(!mLowItems.contains(item)) {
                mLowItems.add(item);
                totalCount++ ;
            }
            // One signal is enough, since only the single worker thread awaits notEmpty.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
        VLog.v(TAG, "Job added: " + item.filePath);
    }

    public void addJobs(Collection<CropFileInfo> items) {
        lock.lock();
        try {
            for (CropFileInfo item : items) {
                if(!mthumItems.contains(item)) {
                    mthumItems.add(item);
                    totalCount++;
                }
                if(!mLowItems.contains(item)) {
                    mLowItems.add(item);
                    totalCount++ ;
                }
            }
            // Signalled even when items is empty or all were duplicates; the worker then re-checks
            // the queues and waits again.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
        VLog.v(TAG, "Job added: " + items.size());
    }

    public void clearJobs() {
        lock.lock();
        try {
            mthumItems.clear();
            mLowItems.clear();
            totalCount=0 ;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hands out the queue itself; reads or changes through it do not take lock.
     */
    public Queue<CropFileInfo> getQueue() {
        return mLowItems;
    }

    @Override
    public boolean msgArrival(int msgId, Object arg) {
        // 131074: phone screen lock state changed
        if (msgId == 131074) {

            ScreenLockEvent event = (ScreenLockEvent) arg;
            if (!isStopping) {
                VLog.v(TAG, "PHONE_SCRREN_LOCK_CHANGE");
                // Only a change of state acts: an unlock while paused clears the flag and signals
                // so the worker resumes, and a lock while running sets the flag, which the worker
                // sees after its next poll.
                if(event.unlocked&&isPauseing) {
                    isPauseing = false ;
                    lock.lock();
                    try {
                        notEmpty.signal();
                    } finally {
                        lock.unlock();
                    }
                }else if(!event.unlocked&&!isPauseing) {
                    isPauseing = true ;
                }
            }
        }
        // Returns false for every message, including the one handled.
        return false;
    }

    public void pause() {
    }
    
    public void registerListener(IVideoInfoListener listener) {
        videoListeners.add(listener);
    }

    @Override
    public void run() {
        int progress = 0;
        // This local shadows the field and holds a snapshot taken under the lock, used only for
        // the progress log.
        int totalCount = 0 ;

        VLog.v(TAG, "Thumbnailer started");

        try {
            // The loop also ends when start has replaced mThread with a newer thread.
            while (!isStopping && mThread == Thread.currentThread()) {
                CropFileInfo item;
                lock.lock();
                totalCount = this.totalCount ;
                VLog.v(TAG, String.format("Thumbnailer works %s/%s ", progress, totalCount));
                boolean stopMe = false;

                // Progress and the shared count restart at zero each time the worker goes idle, so
                // the log counts per batch.
                while (mthumItems.size() == 0 && mLowItems.size() == 0) {
                    try {
                        progress = 0;
                        this.totalCount = 0 ;
                        notEmpty.await();
                    } catch (InterruptedException e) {
                        VLog.v(TAG, "interruption probably requested by stop()");
                        // Released here because the break below skips the unlock that follows
                        // polling.
                        lock.unlock();
                        stopMe = true;
                        break;
                    }
                }
                if (stopMe)
                    break;
                // Example: with one item in each queue, the first pass takes the thumbnail queue's
                // item with thumbItem true, the second takes mLowItems' item with thumbItem false.
                boolean thumbItem = false;
                if (mthumItems.size() > 0){
                    item = mthumItems.poll();
                    thumbItem = true;
                }
                else
                    item = mLowItems.poll();
                // The polled item is held while paused; await releases lock so producers and
                // msgArrival can still act. An interrupt here ends the worker.
                while(isPauseing) {
                    try {
                        notEmpty.await();
                    } catch (InterruptedException e) {
                        stopMe = true;
                        break;
                    }
                }
                lock.unlock();
                if (stopMe)
                    break;
                progress++;

                // A missing file still counts toward progress and gets no listener calls.
                if (!FileUtils.isFileExist(item.filePath)) {
                    VLog.v(TAG, "!FileUtils.isFileExist");
                    continue;
                }
                for (IVideoInfoListener listener : videoListeners) {
                    listener.videoMetaInfoUpdate(item);
                }
                // Tries are counted and stored before extraction, so a file that keeps failing
                // records its attempts; storing stops once the count reaches Integer.MAX_VALUE/2.
                if(item.getThumb() == null && thumbItem) {
                    ++item.thumbTryCount ;
                    if(item.thumbTryCount<Integer.MAX_VALUE/2) {
                        SdkManager.getInstance().resMgr.fileDao.updateThumbTryCount(item.filePath,item.thumbTryCount);
                    }
                    String thumbPath = item.getThumbPath(true);
                    // extract a 160x90 frame into a temp file, then shrink it into the thumbnail
                    TempFileManager.TempFile tempFile = TempFileManager.createTempFile(TempFileManager.TempFileType.thumb_temp_video, ".jpg");
                    // The frame file deletes itself; only the compressed copy at thumbPath is
                    // kept.
                    tempFile.setAutoDelete(true);

                    VideoFrameUtils.extractFrame(item, tempFile.path,
                            160 + "x" + 90, 0.0f,false);
                    // updateThumb runs only if the record is a video file and the frame file was
                    // written.
                    if(VideoFrameUtils.isVideoFile(item.filePath)&&new File(tempFile.path).exists()) {
                        ImgUtils.compressImageToMaxEdge(tempFile.path, thumbPath, Math.max(160, 90),
                                160 * 90);
                        item.updateThumb();
                    }

                   }
                // Called for every processed item, whether or not a thumbnail was made.
                for (IVideoInfoListener listener : videoListeners) {
                    listener.videoThumbUpdate(item);
                }
                // The finished message goes out when the thumbnail queue is empty after a
                // thumbnail item, even if mLowItems still holds work.
                if (mthumItems.size() == 0&&thumbItem) {
                    // 198657: thumbnail update finished
                    SdkManager.getInstance().resMgr.notifyMessage(198657, null);
                    if(isStopping)
                        break;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }

        VLog.v(TAG, "Thumbnailer stopped");
    }

    /**
     * Start the thumnailer. If it's already started nothing happen
     */
    public void start() {
        boolean wasStopping = isStopping;
        isStopping = false;
        // A new thread is made when none exists, the old one has terminated or stop() was called
        // before. The message registration still happens on every call.
        if (mThread == null || wasStopping || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(this, "ThumbnailerUtils");
            mThread.start();
        }
        SdkManager.getInstance().msgMgr.register(131074, this);
    }

    /**
     * Stop the thumbnailer
     */
    public void stop() {
        // The flag is set before the interrupt so the worker, woken from await, sees it and leaves
        // its loop.
        isStopping = true;
        if (mThread != null) {
            mThread.interrupt();
        }
        // Also stops the SDK's thumbMgr and drops this listener from message delivery.
        SdkManager.getInstance().thumbMgr.stop();
        SdkManager.getInstance().msgMgr.unregister(this);
    }
    
   
    public void unRegisterListener(IVideoInfoListener listener) {
        videoListeners.remove(listener);
    }
}
