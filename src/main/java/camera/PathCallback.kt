/*
 * Wraps one path in a single-element list and sends it through the client's sendList with the code
 * callback.
 */
package camera

internal class PathCallback(private val jlCase: JLCase, private val path: String) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendList(listOf(path), cb)
    }
}
