/*
 * Callbacks reporting a check-update result, download progress for a named item, and removal
 * outcomes, each carrying descriptive text.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

public interface OfflineDownloadListener {
    /**
     * 检查地图更新版本
     */
    void onCheckUpdate(boolean result, String info);

    /**
     *
     * 更新下载进度
     */
    void onDownload(int status, int completeCode, String downName);

    void onRemove(boolean state, String info, String name);
}
