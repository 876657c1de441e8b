/*
 * Holds one device's sharing statistics (share time, viewer counts, traffic used and left, and the
 * viewer list) and turns them into display strings. Durations grow through the add methods and are
 * formatted by TimeUtils.generateTime. Traffic values are divided by 1024 and cut, not rounded, to
 * two decimals with an "MB" or "G" suffix. cleareLastState zeroes the counters between sessions
 * but leaves watchingNum and LocalScanTimeDura unchanged.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class VodDevShareInfo implements Serializable {
    private static final long serialVersionUID = 6088441482380727925L;
    public long shareTimeDuration;// 已分享时长
    public int watchedTotalNum;// 共被浏览
    public int watchingNum;// 正在浏览
    public long LocalScanTimeDura;
    public long currentUsed;// 已使用流量
    public long currentSpareDataFlow;// 剩余流量
    /**
     * The list is created once and only cleared, never replaced, so the reference returned by
     * getShareUserList stays valid.
     */
    private List<User> watchingUserList = new ArrayList<>();

    public void cleareLastState() {
        watchedTotalNum = 0;
        shareTimeDuration = 0;
        currentUsed = 0;
        currentSpareDataFlow = 0;
        watchingUserList.clear();
    }

    public String currentSpareDataFlowStr() {
        // Values below 1024*1024 are shown in MB, and larger ones in G after a second division by
        // 1024.
        if (currentSpareDataFlow < 1024 * 1024) {
            float mb = currentSpareDataFlow / 1024.0f;
            // BigDecimal.toPlainString keeps small floats out of exponent form: 1/1024 gives
            // "9.765625E-4" from String.valueOf but "0.0009765625" here, which is cut to "0.00MB".
            String mbStr = new BigDecimal(String.valueOf(mb)).toPlainString() + "000";
            // Appending "000" makes sure two digits follow the dot before cutting. For example,
            // 1536 gives 1.5, then "1.5000", then "1.50MB".
            mbStr = mbStr.subSequence(0, mbStr.indexOf(".") + 3) + "MB";
            return mbStr;
        }
        float g = currentSpareDataFlow / 1024.0f / 1024.0f;
        String gStr = String.valueOf(g) + "000";
        // The cut keeps the integer digits plus the dot and two decimals. For example, 3145728
        // gives 3.0, then "3.0000", then "3.00G".
        gStr = gStr.substring(0, String.valueOf((int) g).length() + 3) + "G";
        return gStr;
    }
    public String getCurUsedFlowStr(){
        // Same formatting as currentSpareDataFlowStr. Here the MB value is computed first and
        // reused for the G branch.
        float mb = currentUsed /  1024.0f;
        if (currentUsed < 1024 * 1024) {
            String mbStr = new BigDecimal(String.valueOf(mb)).toPlainString() + "000";
            mbStr = mbStr.subSequence(0, mbStr.indexOf(".") + 3) + "MB";
            return mbStr;
        }
        float g = mb / 1024.0f;
        String gStr = String.valueOf(g) + "000";
        gStr = gStr.substring(0, String.valueOf((int) g).length() + 3) + "G";
        return gStr;
    }

    public String getFlowUsedStr() {
       return getCurUsedFlowStr();
    }

    public String getLocalScanTimeDura(){
        return TimeUtils.generateTime(LocalScanTimeDura);
    }

    public void localDurationAdd(long duration) {
        LocalScanTimeDura += duration;
    }

    public void shareDurationAdd(long duration) {
        shareTimeDuration += duration;
    }

    public String getShareDurationStr() {
        return TimeUtils.generateTime(shareTimeDuration);
    }

    public List<User> getShareUserList() {
        return watchingUserList;
    }

    @Override
    public String toString() {
        return "VodDevShareInfo [" +
                ", shareTimeDuration=" + shareTimeDuration +
                ", watchedTotalNum=" + watchedTotalNum +
                ", currentUsed=" + currentUsed +
                "]";
    }
}
