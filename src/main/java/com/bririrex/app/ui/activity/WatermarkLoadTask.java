/*
 * Fills the activity's watermark models on a background VTask, then attaches a WatermarkAdapter to
 * its list. doBackground uses the manager's resource list, falling back to the copy the activity
 * caches in onDestroy. If both are empty it adds only the default template and returns false;
 * otherwise it loads each enabled resource, keeps valid templates and removes invalid ones from
 * disk and from the manager.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.MemoryHelper;

import java.util.Collections;

class WatermarkLoadTask extends VTask {

    final ShareVideoFilterActivity activity;

    WatermarkLoadTask(ShareVideoFilterActivity cxt) {
        this.activity = cxt;
    }

    /**
     * Models are appended to the activity's list; the returned flag is false only when the default
     * template was used.
     */
    @Override
    protected Boolean doBackground(Object source) {
        // 获取列表
        if (activity.watermarkManager.watermarkResList == null || activity.watermarkManager.watermarkResList.size() <= 0) {// 列表为空时从缓存读取
            VLog.v("ShareVideoFilterActivity", "watermarkResList == null,  network fail");
            activity.watermarkManager.watermarkResList = MemoryHelper.cache.getObjectList("obj_watermark_list", WatermarkRes.class);
        }
        if (activity.watermarkManager.watermarkResList == null || activity.watermarkManager.watermarkResList.isEmpty()) {
            VLog.v("ShareVideoFilterActivity", "watermarkResList == null,  local fail");
            WatermarkModel model = activity.loadDefaultWatermark();
            if (model != null) {
                activity.watermarkModels.add(model);
            }
            return false;
        } else {
            VLog.v("ShareVideoFilterActivity", "watermarkResList size=" + activity.watermarkManager.watermarkResList.size());
            // Sorts the manager's own list in place by WatermarkRes's natural order, so the
            // adapter shows templates in that order; entries with status 0 are skipped.
            Collections.sort(activity.watermarkManager.watermarkResList);
            for (WatermarkRes w : activity.watermarkManager.watermarkResList) {
                if (w.status == 0) {
                    continue;
                }
                WatermarkModel model = activity.watermarkManager.loadWatermark(w.path, false);
                if (model != null) {
                    if (model.isTemplateValid()) {
                        activity.watermarkModels.add(model);
                    } else {
                        // An invalid template's folder is deleted and its path is removed from the
                        // manager.
                        FileUtils.DeleteFolder(model.localUrl, null);
                        SdkManager.getInstance().watermarkMgr.removeWatermark(w.path);
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void doPost(Object result) {
        applyWatermarks((Boolean) result);
    }

    /**
     * Runs after the background step and binds whatever models were collected, even when only the
     * default template or none was found.
     */
    protected void applyWatermarks(Boolean result) {
        activity.watermarkAdapter = new ShareVideoFilterActivity.WatermarkAdapter(activity, activity.watermarkModels);
        activity.watermarkList.setAdapter(activity.watermarkAdapter);
    }
}
