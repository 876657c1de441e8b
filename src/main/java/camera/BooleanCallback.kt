/*
 * Given a code callback, sends the boolean fixed at construction through the client's sendBoolean.
 */
package camera

internal class BooleanCallback(private val jlCase: JLCase, private val value: Boolean) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendBoolean(value, cb)
    }
}
