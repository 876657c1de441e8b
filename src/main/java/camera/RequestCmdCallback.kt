/*
 * Sends the RequestCmd fixed at construction through the client's sendRequest, along with the code
 * callback.
 */
package camera

import com.jieli.lib.dv.control.json.bean.RequestCmd

internal class RequestCmdCallback(private val jlCase: JLCase, private val cmd: RequestCmd) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendRequest(cmd, cb)
    }
}
