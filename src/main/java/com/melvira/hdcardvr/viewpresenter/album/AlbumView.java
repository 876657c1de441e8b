/*
 * Callback contract through which a presenter hands an album screen its date-grouped local files,
 * and the files it has deleted.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.support.mvp.MvpView;

import java.util.List;

public interface AlbumView extends MvpView {

    void localFilesLoaded(List<DateGroupedFiles> dateGroupedFiles);

    void localFilesDelete(List<LocalFile> localFiles);
}
