/*
 * Sends the SettingCmd fixed at construction through the client's sendSetting, along with the code
 * callback.
 */
package camera

import com.jieli.lib.dv.control.json.bean.SettingCmd

internal class SettingCallback(private val jlCase: JLCase, private val cmd: SettingCmd) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendSetting(cmd, cb)
    }
}
