/*
 * Callbacks through which LYFilePresenter delivers file listings and deletion results to the UI.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.support.mvp.MvpView;

import java.util.List;

public interface LYFileView extends MvpView {
    /**
     * caseType echoes the value passed to the presenter. It is 4 when no front videos were found,
     * and -1 with a null list on failure.
     */
    void getAllRemoteFiles(List<LYRemoteFile> fileList, int caseType);

    void getRemoteVideoFileFront(List<LYRemoteFile> fileList, int caseType);

    void getRemoteVideoFileRear(List<LYRemoteFile> fileList, int caseType );

    void getRemoteVideoFileSingle(List<LYRemoteFile> fileList, int caseType );

    void getRemoteImageFileFront(List<LYRemoteFile> fileList, int caseType );

    void getRemoteImageFileRear(List<LYRemoteFile> fileList, int caseType );

    void getRemoteImageFileSingle(List<LYRemoteFile> fileList, int caseType );

    /**
     * Receives the same list that was given to deleteFileList, once every delete reply has
     * arrived.
     */
    void deleteRemoteFileList(List<LYRemoteFile> fileList);

    /**
     * Can fire more than once in a single deletion: once per rejected file, and again on an error.
     */
    void deleteFailed();

    void getRemoteVideoFileRoFront(List<LYRemoteFile> fileList, int caseType );

    void getRemoteVideoFileRoRear(List<LYRemoteFile> fileList, int caseType );

    void getRemoteVideoFileRoSingle(List<LYRemoteFile> fileList, int caseType );

}
