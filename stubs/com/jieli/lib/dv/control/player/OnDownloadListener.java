/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package com.jieli.lib.dv.control.player;

public interface OnDownloadListener {
    void onDownload(String path, int progress);
}
