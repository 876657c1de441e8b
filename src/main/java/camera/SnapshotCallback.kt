/*
 * When called, calls the client's sendSnapshot with the code callback it is given and no other
 * arguments.
 */
package camera

internal class SnapshotCallback(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.sendSnapshot(cb)
    }
}
