/*
 * Calls the client's sendMode with the constant 0 and the code callback it is given.
 */
package camera

internal class ZeroModeCallback(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendMode(0, cb)
    }
}
