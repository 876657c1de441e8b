/*
 * Holds the type codes that AlbumLoader passes around, plus the shared selection and sort clauses.
 * SELECTION_MEDIA takes one path-pattern argument and keeps only image and video rows.
 */
package app.media

import android.provider.MediaStore

object QueryConstants {

    const val TYPE_ALL = 1
    const val TYPE_VIDEO = 2
    const val TYPE_IMAGE = 3

    const val SELECTION_MEDIA = "${MediaStore.Files.FileColumns.DATA} like ? AND" +
            " (${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" +
            " OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"

    const val SORT_ORDER = "${MediaStore.Images.Media.DATE_ADDED } desc"

}
