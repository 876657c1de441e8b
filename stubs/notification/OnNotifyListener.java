/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package notification;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
