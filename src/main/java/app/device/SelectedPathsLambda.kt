/*
 * Deletes each selected path on the device through its host key, drops from the cache only the
 * paths whose deletion succeeded, and returns every path mapped to its outcome.
 */
package app.device

import app.api.ApiResult

class SelectedPathsLambda(
    private val selectedPaths: List<String>,
    private val caseRef: GkCase
) : Function0<ApiResult<Map<String, Boolean>>> {

    override fun invoke(): ApiResult<Map<String, Boolean>> {
        val deleted = selectedPaths.associateWith { path ->
            caseRef.device.deleteFile(caseRef.hostKeyOf(path))
        }
        deleted.filterValues { removed -> removed }.keys.forEach { path ->
            caseRef.removeFromCache(path)
        }
        return caseRef.wrapResultStatic(deleted)
    }
}
