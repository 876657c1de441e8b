/*
 * Sends the index fixed at construction through the client's sendIndexed, along with the code
 * callback.
 */
package camera

internal class IndexedCallback(private val jlCase: JLCase, private val index: Int) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendIndexed(index, cb)
    }
}
