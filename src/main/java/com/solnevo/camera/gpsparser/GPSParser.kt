/*
 * Wraps a native MP4/TS GPS parser loaded from a bundled library. Callers can ask whether a file
 * has GPS data or parse it into a list of GpsInfo records. The native parse returns one string of
 * records separated by "|". The list is returned only if at least one record has status A. Any
 * exception from the native calls yields false or an empty list.
 */
package com.solnevo.camera.gpsparser

object GPSParser {
    /**
     * The native library loads when the object is first accessed, before any external function can
     * be called.
     */
    init {
        System.loadLibrary("mp4Parser-lib")
    }

    /**
     * 解析文件GPS 注意:该方法会阻塞线程,需释放在子线程执行
     * @param path 文件路径
     * @return  解析的结果
     */
    private external fun parserGPS(path: String): String?

    /**
     * 解析文件GPS,注意:该方法会阻塞线程,需释放在子线程执行
     * @param path 文件路径
     */
    private external fun parserGPS(path: String, type: Int): String?

    private external fun hasGPS(path: String): Int;

    private external fun hasGPS(path: String, type: Int): Int;





    fun hasGps(path: String): Boolean {
        return try {
            // Only a native result of exactly 1 means GPS data is present.
            hasGPS(path)==1
        }catch (e:Exception){
            false
        }

    }


    fun parse(path: String):List<GpsInfo>{
        val source:String?
        val type = if (path.endsWith("ts",true)) 1 else 2
        try {
            source = parserGPS(path,type)
        }catch (e:Exception){
            println("kasyfghuisakfghausf $e")
            e.printStackTrace()
            return emptyList()
        }

        println("========source $source")

        if (source.isNullOrEmpty()) return emptyList()
        // Each "|"-separated segment becomes one GpsInfo. For example, "a|b|c" yields three
        // records.
        val results = source.split(Regex("\\|"))

        if (results.isEmpty()) {
            return emptyList()
        }

        var hasValid=false;

        val gpsInfos=ArrayList<GpsInfo>()
        results.forEach {
            val info= GpsInfo(it)
            // Status 'A' or 'a' marks a valid fix. One is enough to keep the whole list, invalid
            // records included.
            if (!hasValid && (info.status=='A' || info.status=='a')){
                hasValid=true
            }
            gpsInfos.add(info)
        }

        if (!hasValid){ //如果都不是有效数据,默认为无数据
            return emptyList()
        }
        println("========gpsInfos $gpsInfos")
        return gpsInfos
    }

}
