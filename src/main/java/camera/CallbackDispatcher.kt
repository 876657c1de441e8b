/*
 * Each call sends jlCase.channelId through the client's sendIndexed, reading the channel id at
 * call time and not at construction.
 */
package camera

internal class CallbackDispatcher(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendIndexed(jlCase.channelId, cb)
    }
}
