/*
 * When called, makes the client's requestAlbumList call with the code callback it is given.
 */
package camera

internal class SdCardSpaceCallback(private val jlCase: JLCase) : (CodeCallback) -> Unit {
    override fun invoke(cb: CodeCallback) {
        jlCase.client.requestAlbumList(cb)
    }
}
