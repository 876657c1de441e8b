package app.preference

/** One settings-row type: the UI name used in the JSON and its numeric uiType. */
data class UiType(val input: String, val value: Int) {
    constructor(pair: Pair<String, Int>) : this(pair.first, pair.second)

    fun value(): Int = value
}

/**
 * The row types of UiTypes.kt as one object, under the property and the getX() forms that the
 * settings builders use.
 */
object UiTypes {
    @get:JvmName("header_") val header get() = UiType(app.preference.header)
    @get:JvmName("list_") val list get() = UiType(app.preference.list)
    @get:JvmName("input_") val input get() = UiType(app.preference.input)
    @get:JvmName("switch_") val switch get() = UiType(app.preference.switch)
    @get:JvmName("sdFormat_") val sdFormat get() = UiType(app.preference.sdFormat)
    @get:JvmName("action_") val action get() = UiType(app.preference.action)
    @get:JvmName("reset_") val reset get() = UiType(app.preference.reset)
    @get:JvmName("text_") val text get() = UiType(app.preference.text)
    @get:JvmName("wifiSetup_") val wifiSetup get() = UiType(app.preference.wifiSetup)
    @get:JvmName("wifiName_") val wifiName get() = UiType(app.preference.wifiName)
    @get:JvmName("wifiPsw_") val wifiPsw get() = UiType(app.preference.wifiPsw)
    @get:JvmName("wifiSet_") val wifiSet get() = UiType(app.preference.wifiSet)
    @get:JvmName("filePwdSet_") val filePwdSet get() = UiType(app.preference.filePwdSet)

    fun getHeader() = header
    fun getList() = list
    fun getInput() = input
    fun getSwitch() = switch
    fun getSdFormat() = sdFormat
    fun getAction() = action
    fun getReset() = reset
    fun getText() = text
    fun getWifiSetup() = wifiSetup
    fun getWifiName() = wifiName
    fun getWifiPsw() = wifiPsw
    fun getWifiSet() = wifiSet
    fun getFilePwdSet() = filePwdSet

    /** A firmware-version row is a text row (title and value). */
    fun firmwareVersion() = text
}
