/*
 * Holds a VIN decoded from a hex frame; parseHexVin fills VINCode in place and returns this
 * object.
 */
package app.camera

data class VinData(var VINCode: String = "") {

    /**
     * 解析 原始数据
     * @param data String
     * @return VinData
     */
    fun parseHexVin(data: String): VinData {

        try {
            // Characters 10–43 are 34 hex digits, or 17 bytes, which are then turned into text.
            VINCode = data.substring(10, 44)
            VINCode = HexUtils.hexToString(VINCode)
            println(" VINCode  hexStr2Str=${HexUtils.hexToString(VINCode)}")

        } catch (e: Exception) {
            // If only the conversion failed, VINCode is left holding the raw hex substring.
            e.printStackTrace()
        }
        return this
    }


    override fun toString(): String {
        return "EDRData5(VINCode=$VINCode)"
    }


}
