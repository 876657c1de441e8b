/*
 * Compares dotted version strings segment by segment as integers, plus two aspect-ratio helpers
 * for width and height.
 */
package app.utils

import kotlin.math.abs

object VersionChecker {
    /**
     * Returns null when either first part is missing or toInt throws, so callers must handle
     * three outcomes.
     */
    fun compareVersions(localVersion: String, onlineVersion: String): Boolean? {
        // Returns true only when online is numerically newer; equal or older gives false.
        try {
            val v1Parts = localVersion.split(".")
            val v2Parts = onlineVersion.split(".")
            
            val v1Major = v1Parts.firstOrNull()
            val v2Major = v2Parts.firstOrNull()
            
            if (v1Major == null || v2Major == null) return null
            
            for (i in 0 until maxOf(v1Parts.size, v2Parts.size)) {
                // Missing segments count as 0, so 1.2 vs 1.2.0 is false; 1.2.9 vs 1.10 stops at 2
                // vs 10 and gives true. A non-numeric segment throws and yields null.
                val v1Part = v1Parts.getOrNull(i)?.toInt() ?: 0
                val v2Part = v2Parts.getOrNull(i)?.toInt() ?: 0
                if (v1Part != v2Part) return v2Part > v1Part
            }
            return false
        } catch (e: Exception) {
            // 解析错误，返回null
            return null
        }
    }
    
    fun isVersionDifferent(localVersion: String, onlineVersion: String): Boolean {
        // A parsable pair returns the newer-than result directly, so an older online version gives
        // false.
        val result = compareVersions(localVersion, onlineVersion)
        if(result!=null)
            return result
        
        // 如果无法解析版本号，直接比较字符串
        return if (onlineVersion.contains(".")) {
            onlineVersion != localVersion
        } else {
            onlineVersion != localVersion.replace(".", "")
        }
    }
    
    fun isAspectRatio16x9(w: Int, h: Int): Boolean {
        // A zero side returns false at once.
        if (w == 0 || h == 0) return false
        
        try {
            val ratio = w.toDouble() / h.toDouble()
            val target = 16.0 / 9.0
            // Absolute tolerance on the ratio: 1920x1080 and 1366x768 (1.7786) pass, while
            // 1920x1200 (1.6) fails.
            val tolerance = 0.01
            
            return abs(ratio - target) <= tolerance
        } catch (e: Exception) {
            return false
        }
    }
    
    fun getAspectRatio(w: Int, h: Int): Double {
        // With h of 0 the double division gives Infinity, or NaN when w is also 0, rather than
        // throwing.
        return w.toDouble() / h.toDouble()
    }
}
