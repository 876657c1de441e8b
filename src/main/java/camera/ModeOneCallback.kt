/*
 * Calls the client's sendMode with the constant 1 and the code callback it is given.
 */
package camera

internal class ModeOneCallback(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendMode(1, cb)
    }
}
