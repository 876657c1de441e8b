package device

import camera.CodeCallback
import com.jieli.lib.dv.control.json.bean.NotifyInfo
import notification.OnNotifyListener

/** A firmware upgrade run on a JieLi camera: its answer code and the notifications it sends meanwhile. */
abstract class FirmwareSession : CodeCallback, OnNotifyListener {
    abstract override fun onCode(code: Int?)
    abstract override fun onNotify(info: NotifyInfo?)
}
