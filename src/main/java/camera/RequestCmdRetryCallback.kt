/*
 * Sends the stored RequestCmd through the client's sendRequest with the code callback, in exactly
 * the same way as RequestCmdCallback.
 */
package camera

import com.jieli.lib.dv.control.json.bean.RequestCmd

internal class RequestCmdRetryCallback(private val jlCase: JLCase, private val cmd: RequestCmd) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendRequest(cmd, cb)
    }
}
