/*
 * Adapts the case's onDeviceMessage handler into a plain function taking a path string.
 */
package app.device

class DeviceMessageReference(private val caseRef: GkCase) : (String) -> Unit {

    override fun invoke(path: String) {
        caseRef.onDeviceMessage(path)
    }
}
