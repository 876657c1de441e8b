/*
 * Deletes each given path on the camera in turn, records true or false per path in input order,
 * and calls flushDeleteResults once if at least one deletion succeeded.
 */
package app.parser

import app.api.ApiResult
import app.dvr.DvrLog
import kotlinx.coroutines.coroutineScope

suspend fun HaiSiCase.deleteMediaFiles(files: List<String>): ApiResult<Map<String, Boolean>> = coroutineScope {
    val map = LinkedHashMap<String, Boolean>()
    files.forEach {
        DvrLog.logd("deleteMediaFiles  it=$it")
        val commonProtocol = common
        val resp = if (mode == 2) commonProtocol.deleteFile(it, "") else commonProtocol.deleteFileByUrl(it, "")
        // The camera's <Status> tells whether the file went; a reply alone does not.
        map[it] = resp.isSuccess() && resp.data.isOk
    }
    if (map.values.any { it }) {
        flushDeleteResults()
    }
    // The result code is 0 even when every deletion failed, so callers must read the per-path map.
    ApiResult(resultCode = 0, data = map)
}
