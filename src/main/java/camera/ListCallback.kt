/*
 * Forwards the path list fixed at construction to the client's sendList, along with the code
 * callback.
 */
package camera

internal class ListCallback(private val jlCase: JLCase, private val paths: List<String>) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendList(paths, cb)
    }
}
