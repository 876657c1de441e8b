/*
 * When called, calls the client's queryStatus with the code callback it is given and no other
 * arguments.
 */
package camera

internal class StatusQueryCallback(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.queryStatus(cb)
    }
}
