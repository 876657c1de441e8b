/*
 * Groups one GPS reading with up to five decoded vehicle data parts, each nullable and null until
 * assigned.
 */
package app.camera

data class EdrRecord(
    var gpsInfoBean: GpsInfoBean? = null,
    var edrData1: EDRData1? = null,//车辆数据1
    var edrData2: EDRData2? = null,//车辆数据2
    var edrData3: EDRData3?= null,//车辆数据3
    var edrData4: EdrPedalData? = null,//车辆数据4
    var edrData5: VinData? = null//车辆数据5
) {

    override fun toString(): String {
        return "EDRDataBean(gpsInfoBean=$gpsInfoBean, edrData1=$edrData1, edrData2=$edrData2, edrData3=$edrData3, edrData4=$edrData4, edrData5=$edrData5)"
    }

}
