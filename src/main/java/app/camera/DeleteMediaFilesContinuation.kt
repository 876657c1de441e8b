/*
 * Deletes the file behind each given path, records each outcome under its path, and runs the
 * deletion follow-up once when any of them succeeded.
 */
package app.camera

import app.api.ApiResult

internal suspend fun MStarCaseStrategy.deleteMediaFilesInternal(mediaPaths: List<String>): ApiResult<Map<String, Boolean>> {
    val result = mutableMapOf<String, Boolean>()
    for (it in mediaPaths) {
        val code = getCase().file(it).delete()
        result[it] = code
    }
    // 只要有一个文件删除成功就执行后续处理
    if (result.values.any { it }) {
        onMediaFilesDeleted()
    }
    return ApiResult(0, data = result)
}
