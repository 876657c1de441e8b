/*
 * Callbacks that FilePresenter invokes on the Android main thread. Each list method receives a
 * page together with the offset it was requested from, and the list is null on failure or after a
 * null device reply.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.device.file.FileFolder;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.support.mvp.MvpView;

import java.util.List;

public interface FileView extends MvpView{

    void getFileFolder(FileFolder mFileFolder);
    void getNormalFileList(List<VideoFile> mList, int from);
    void getEventFileList(List<VideoFile> mList, int from);
    void getParkingFileList(List<VideoFile> mList, int from);
    void getPhotoFileList(List<VideoFile> mList, int from);

    void getRearNormalFileList(List<VideoFile> mList, int from);
    void getRearEventFileList(List<VideoFile> mList, int from);
    void getRearParkingFileList(List<VideoFile> mList, int from);
    void getRearPhotoFileList(List<VideoFile> mList, int from);

    /**
     * Receives the value that was sent; it fires on error whatever the value, but on success only
     * for enter.
     */
    void setPlayBack(String type);

    void deleteFile(List<VideoFile> list);
    /**
     * Called once per refused reply and once on a stream error, so one batch can trigger it more
     * than once.
     */
    void deleteFailed();
}
